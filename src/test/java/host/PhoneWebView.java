/*
 * Shadows each WebView so that run can load pages. run finds shown WebViews under a root and loads
 * any whose url changed to an http one. load sends the request to localhost:port with the app's
 * headers, cookies and any form body, and follows up to ten redirects itself. Non-HTML answers go
 * to the DownloadListener; HTML is scanned with regexes into a title, plain text, forms and links.
 * describe renders that state, type edits a form field, and tap submits a form or follows a link.
 * type and tap work on the last parsed page, and tap goes back through load as a navigation.
 */
package host;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The phone's web browser engine for the app's WebViews (Robolectric's WebView loads nothing): it
 * fetches the page the app loads (with the app's extra headers and the cookie jar), tells the app's
 * WebViewClient and WebChromeClient what a browser would (page started and finished, title, HTTP
 * errors, redirects and links offered to shouldOverrideUrlLoading), hands other content to the
 * DownloadListener, and lets the user fill in and send the page's forms and follow its links. No
 * script runs. Web hosts other than this machine are served by the bank server stand-in (as if the
 * phone's name service pointed them here).
 */
@Implements(WebView.class)
public class PhoneWebView extends ShadowWebView {
    /**
     * Group 1 is "/" for a closing tag, group 2 the tag name and group 3 the raw attribute text.
     * Only these eight tags are seen; all other markup only reaches the page text.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(form|input|button|a|textarea|select|option|title)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
    /**
     * The value is in group 3 when double-quoted, group 4 when single-quoted and group 5 when
     * unquoted. Attributes without "=", such as a bare "disabled", never match.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z-]+)\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");
    /**
     * The url last loaded into this view. run compares it with getUrl so each page loads only once
     * per url change.
     */
    private String shown;
    private String title = "";
    /**
     * The page's visible text with tags stripped, for describe.
     */
    private String text = "";
    /** Forms: action, method, inputs (name -> value), submit buttons. */
    private final List<Form> forms = new ArrayList<>();
    /**
     * Maps link text to its resolved target in page order. A repeated text keeps its first
     * position but takes the later target.
     */
    private final Map<String, String> links = new LinkedHashMap<>();

    /**
     * fields and types are keyed by input name. Each buttons entry is {label, name or null}.
     */
    static final class Form {
        String action;
        String method;
        final Map<String, String> fields = new LinkedHashMap<>();
        final Map<String, String> types = new HashMap<>();
        final List<String[]> buttons = new ArrayList<>();
    }

    @Implementation
    protected String getTitle() {
        // Returns "" until a page with a title has been parsed.
        return title;
    }

    /** Loads the page the app asked for (or went back to); true when there was one. */
    static boolean run(View root, int port) {
        boolean any = false;
        for (WebView view : webViews(root, new ArrayList<>())) {
            PhoneWebView shadow = Shadow.extract(view);
            String url = view.getUrl();
            // startsWith("http") admits both http and https urls.
            if (url != null && !url.equals(shadow.shown) && url.startsWith("http")) {
                shadow.shown = url;
                // The app's extra headers are sent only when the view's url is exactly the one
                // last given to loadUrl. After going back to an earlier url, none are sent.
                Map<String, String> headers = url.equals(shadow.getLastLoadedUrl()) ? shadow.getLastAdditionalHttpHeaders() : null;
                // The app asked for this load itself, so navigation is false:
                // shouldOverrideUrlLoading is not asked and nothing is pushed to history.
                shadow.load(view, url, "GET", null, headers, port, false);
                any = true;
            }
        }
        return any;
    }

    static List<WebView> webViews(View view, List<WebView> found) {
        // isShown also needs every ancestor to be visible, so WebViews inside hidden containers
        // are skipped.
        if (view instanceof WebView && view.isShown()) {
            found.add((WebView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                webViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private void load(WebView view, String url, String method, byte[] body, Map<String, String> extraHeaders, int port, boolean navigation) {
        WebViewClient client = getWebViewClient();
        WebChromeClient chrome = getWebChromeClient();
        // At most ten hops. After ten redirects in a row the loop ends with no finish callbacks.
        for (int hop = 0; hop < 10; hop++) {
            // Asked at every navigating hop, redirect targets included, because a redirect sets
            // navigation to true; returning true stops the load.
            if (navigation && client != null && client.shouldOverrideUrlLoading(view, request(url, method))) {
                return;
            }
            // Non-http targets, such as tel: links, stop here once the client has not taken them.
            if (!url.startsWith("http")) {
                return;
            }
            if (navigation) {
                pushEntryToHistory(url);
                // Only navigations push history and set shown; for the app's own loads, run has
                // already set shown.
                shown = url;
            }
            if (client != null) {
                client.onPageStarted(view, url, null);
            }
            try {
                Uri uri = Uri.parse(url);
                String local = "localhost".equals(uri.getHost()) && uri.getPort() == port ? url
                    : "http://localhost:" + port + uri.getEncodedPath() + (uri.getEncodedQuery() != null ? "?" + uri.getEncodedQuery() : "");
                HttpURLConnection connection = (HttpURLConnection) new URL(local).openConnection();
                // Redirects are followed by the loop, so cookies are stored and the client is
                // asked at each hop.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod(method);
                connection.setRequestProperty("User-Agent", view.getSettings().getUserAgentString());
                if (extraHeaders != null) {
                    extraHeaders.forEach(connection::setRequestProperty);
                }
                // Cookies are read and stored under the app-visible url, not the localhost one.
                String cookie = CookieManager.getInstance().getCookie(url);
                if (cookie != null) {
                    connection.setRequestProperty("Cookie", cookie);
                }
                // Only form POSTs from tap carry a body, always url-encoded.
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream os = connection.getOutputStream()) {
                        os.write(body);
                    }
                }
                // This sends the request. A 401 answer to a POST still yields its code and body
                // here, because PhoneNetwork buffers request bodies.
                int code = connection.getResponseCode();
                // Cookies are stored before redirect handling, so a Set-Cookie on a 302 is sent on
                // the next hop.
                List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
                if (setCookies != null) {
                    for (String set : setCookies) {
                        CookieManager.getInstance().setCookie(url, set);
                    }
                }
                String location = connection.getHeaderField("Location");
                // A 3xx answer without Location is treated as a normal page.
                if (code >= 300 && code < 400 && location != null) {
                    url = resolve(url, location);
                    // Every redirect continues as a bodiless GET. For example, a POST login
                    // answered with 303 leads to a GET of its Location.
                    method = "GET";
                    body = null;
                    navigation = true;
                    connection.disconnect();
                    continue;
                }
                // getErrorStream may be null; the body is then empty.
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (in != null) {
                    in.transferTo(bytes);
                }
                // A missing Content-Type counts as HTML.
                String type = connection.getContentType() == null ? "text/html" : connection.getContentType();
                if (!type.startsWith("text/html")) {
                    if (getDownloadListener() != null) {
                        // The length passed is the size of the body already read. The method
                        // returns before parse and before onPageFinished, so the previous page's
                        // forms and links stay.
                        getDownloadListener().onDownloadStart(url, view.getSettings().getUserAgentString(),
                            connection.getHeaderField("Content-Disposition"), type.split(";")[0], bytes.size());
                    }
                    return;
                }
                // An error page is reported and then still parsed, so its forms and links can be
                // used.
                if (code >= 400 && client != null) {
                    client.onReceivedHttpError(view, request(url, method), new WebResourceResponse("text/html", "UTF-8", code,
                        connection.getResponseMessage() == null ? "Error" : connection.getResponseMessage(), new HashMap<>(),
                        new ByteArrayInputStream(bytes.toByteArray())));
                }
                parse(url, new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                if (client != null) {
                    // Every exception, including one from parse, is reported as ERROR_CONNECT with
                    // the exception's text; the title and finish callbacks below still run.
                    client.onReceivedError(view, WebViewClient.ERROR_CONNECT, String.valueOf(e), url);
                }
            }
            if (chrome != null) {
                chrome.onReceivedTitle(view, title);
                chrome.onProgressChanged(view, 100);
            }
            if (client != null) {
                client.onPageFinished(view, url);
            }
            return;
        }
    }

    private static WebResourceRequest request(String url, String method) {
        // Always reports a main-frame request with a gesture and no headers.
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return true;
            }

            @Override
            public String getMethod() {
                return method;
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return new HashMap<>();
            }
        };
    }

    /**
     * Works in one pass over the matched tags. Inputs and buttons count only between <form> and
     * </form>, so those outside any form are ignored.
     */
    private void parse(String url, String html) throws Exception {
        forms.clear();
        links.clear();
        title = "";
        Form form = null;
        String linkHref = null;
        int linkStart = 0;
        Matcher tag = TAG.matcher(html);
        while (tag.find()) {
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            Map<String, String> attrs = attributes(tag.group(3));
            if ("title".equals(name) && !closing) {
                // With no </title> the title is empty.
                int end = html.toLowerCase(Locale.ROOT).indexOf("</title>", tag.end());
                title = plain(html.substring(tag.end(), end < 0 ? tag.end() : end));
            } else if ("form".equals(name)) {
                if (!closing) {
                    form = new Form();
                    // With no action attribute the form posts to the page itself; the method
                    // defaults to GET.
                    form.action = resolve(url, attrs.getOrDefault("action", url));
                    form.method = attrs.getOrDefault("method", "get").toUpperCase(Locale.ROOT);
                    forms.add(form);
                } else {
                    form = null;
                }
            } else if (form != null && ("input".equals(name) || "textarea".equals(name) || "select".equals(name)) && !closing) {
                // A textarea gets type "textarea" and its value from a value attribute only, not
                // its content. A select gets "text".
                String type = attrs.getOrDefault("type", "textarea".equals(name) ? "textarea" : "text").toLowerCase(Locale.ROOT);
                if ("submit".equals(type)) {
                    // An input of type submit becomes a button labelled by its value, or "Submit"
                    // if it has none.
                    form.buttons.add(new String[] {attrs.getOrDefault("value", "Submit"), attrs.get("name")});
                } else if (attrs.containsKey("name")) {
                    // Unnamed fields are dropped. For a repeated name, such as a radio group, the
                    // last value wins.
                    form.fields.put(attrs.get("name"), attrs.getOrDefault("value", ""));
                    form.types.put(attrs.get("name"), type);
                }
            } else if (form != null && "button".equals(name) && !closing) {
                // Every <button> inside a form counts as a submit button, whatever its type. Its
                // label is its text up to </button>.
                int end = html.toLowerCase(Locale.ROOT).indexOf("</button>", tag.end());
                form.buttons.add(new String[] {plain(html.substring(tag.end(), end < 0 ? tag.end() : end)), attrs.get("name")});
            } else if ("a".equals(name)) {
                // Anchors without href are ignored. The link text is everything between the
                // opening tag and </a>, with tags stripped.
                if (!closing && attrs.containsKey("href")) {
                    linkHref = resolve(url, attrs.get("href"));
                    linkStart = tag.end();
                } else if (closing && linkHref != null) {
                    links.put(plain(html.substring(linkStart, tag.start())), linkHref);
                    linkHref = null;
                }
            }
        }
        // (?is) makes the match case-insensitive and lets "." cross newlines. \1 makes each block
        // end at the matching closing tag.
        text = plain(html.replaceAll("(?is)<(script|style|title)\\b.*?</\\1>", " "));
    }

    /** A link's target: as written when it has a scheme (sdc:, tel:, ...), else relative to the page. */
    private static String resolve(String page, String link) throws java.net.MalformedURLException {
        // A scheme is a letter followed by letters, digits, "+", "." or "-" and then ":". So
        // "tel:123" stays as written, while "/login" is resolved against the page.
        return link.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*") ? link : new URL(new URL(page), link).toString();
    }

    private static Map<String, String> attributes(String source) {
        Map<String, String> attrs = new HashMap<>();
        Matcher m = ATTR.matcher(source);
        while (m.find()) {
            String value = m.group(3) != null ? m.group(3) : m.group(4) != null ? m.group(4) : m.group(5);
            // Attribute names are lowercased. Only &amp; is decoded in values.
            attrs.put(m.group(1).toLowerCase(Locale.ROOT), value.replace("&amp;", "&"));
        }
        return attrs;
    }

    private static String plain(String html) {
        // Tags become spaces, a few entities are decoded, and runs of whitespace collapse to one
        // space before trimming.
        return html.replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replaceAll("\\s+", " ").trim();
    }

    /** The page as `screen` shows it under its WebView. */
    String describe(String indent) {
        if (shown == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(indent).append("page ").append(shown).append(title.isEmpty() ? "" : " \"" + title + "\"").append('\n');
        if (!text.isEmpty()) {
            // The text is cut at 400 characters, with an ellipsis marking the cut.
            sb.append(indent).append("  text \"").append(text.length() > 400 ? text.substring(0, 400) + "…" : text).append("\"\n");
        }
        for (Form form : forms) {
            for (Map.Entry<String, String> field : form.fields.entrySet()) {
                // Hidden fields are not listed but are still submitted by tap.
                if (!"hidden".equals(form.types.get(field.getKey()))) {
                    sb.append(indent).append("  input ").append(field.getKey()).append(" (").append(form.types.get(field.getKey()))
                        .append(") \"").append(field.getValue()).append("\"\n");
                }
            }
            for (String[] button : form.buttons) {
                sb.append(indent).append("  button \"").append(button[0]).append("\"\n");
            }
        }
        for (Map.Entry<String, String> link : links.entrySet()) {
            sb.append(indent).append("  link \"").append(link.getKey()).append("\" -> ").append(link.getValue()).append('\n');
        }
        return sb.toString();
    }

    /** Fills a form field of the page; false when the page has none of that name. */
    boolean type(String name, String value) {
        // The first form with a field of that name wins. Types are not checked, so hidden fields
        // can be set too.
        for (Form form : forms) {
            if (form.fields.containsKey(name)) {
                form.fields.put(name, value);
                return true;
            }
        }
        return false;
    }

    /** Sends the form of a button, or follows a link, with that text; false when there is none. */
    boolean tap(WebView view, String what, int port) throws Exception {
        for (Form form : forms) {
            for (String[] button : form.buttons) {
                // Labels match case-insensitively. Buttons are searched before links, so a button
                // wins over a link with the same text.
                if (button[0].equalsIgnoreCase(what)) {
                    StringBuilder query = new StringBuilder();
                    Map<String, String> values = new LinkedHashMap<>(form.fields);
                    if (button[1] != null) {
                        // A named button adds its own pair. Fields user=a and a button named go
                        // labelled "Sign in" give "user=a&go=Sign+in".
                        values.put(button[1], button[0]);
                    }
                    for (Map.Entry<String, String> field : values.entrySet()) {
                        query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(field.getValue(), "UTF-8"));
                    }
                    // Any method other than POST is sent as GET.
                    if ("POST".equals(form.method)) {
                        load(view, form.action, "POST", query.toString().getBytes(StandardCharsets.UTF_8), null, port, true);
                    } else {
                        // An existing query in the action is replaced by the form's values.
                        load(view, form.action.replaceAll("\\?.*", "") + "?" + query, "GET", null, null, port, true);
                    }
                    return true;
                }
            }
        }
        for (Map.Entry<String, String> link : links.entrySet()) {
            if (link.getKey().equalsIgnoreCase(what)) {
                // The target may be a non-http link; load then only asks shouldOverrideUrlLoading
                // and stops.
                load(view, link.getValue(), "GET", null, null, port, true);
                return true;
            }
        }
        return false;
    }
}
