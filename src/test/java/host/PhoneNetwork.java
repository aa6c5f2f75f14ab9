/*
 * Routes every http URL opened in this JVM through Buffered. Buffered wraps a connection made by
 * the JDK's own http handler and forwards each overridden call to it, except the three
 * streaming-mode setters, which do nothing. install registers the handler factory once for the
 * process. Each openConnection rebuilds the URL against jdkContext so the work is done by the JDK
 * handler rather than by this one again.
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * The phone's HTTP stack, as far as it differs from the JVM's: Android's HttpURLConnection reads a
 * 401 answer to a streamed request body like any other error, where the JDK's throws
 * HttpRetryException and drops the body. Here request bodies are buffered (streaming-mode calls are
 * ignored), so the app gets the server's 401 answer as it would on a phone.
 */
final class PhoneNetwork extends URLStreamHandler {
    /**
     * URL.setURLStreamHandlerFactory may be called only once per JVM; a second call throws an
     * Error, so this flag guards it. The method is synchronized so two threads cannot both pass
     * the check.
     */
    private static boolean installed;
    /** A URL made with the JDK's own http handler, which the phone's connections use underneath. */
    private static URL jdkContext;

    static synchronized void install() {
        if (!installed) {
            try {
                // Made before the factory is set, so this URL is bound to the JDK's default http
                // handler and not to PhoneNetwork.
                jdkContext = new URL("http://localhost/");
            } catch (java.net.MalformedURLException e) {
                throw new IllegalStateException(e);
            }
            // Only "http" is taken over. Returning null for other protocols leaves them, https
            // included, to the JDK's default handlers.
            URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) ? new PhoneNetwork() : null);
            installed = true;
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        // When the spec has the same protocol as the context URL, the new URL takes the context's
        // handler, so this opens a plain JDK connection. Buffered keeps the caller's url for
        // getURL.
        return new Buffered(url, (HttpURLConnection) new URL(jdkContext, url.toString()).openConnection());
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // Same as above, but the JDK connection uses the given proxy.
        return new Buffered(url, (HttpURLConnection) new URL(jdkContext, url.toString()).openConnection(proxy));
    }

    /** The JDK's connection without streaming mode. */
    private static final class Buffered extends HttpURLConnection {
        /**
         * Holds all real state: method, headers, timeouts and the response. The same-named fields
         * Buffered inherits are not used by the forwarded methods.
         */
        private final HttpURLConnection jdk;

        Buffered(URL url, HttpURLConnection jdk) {
            super(url);
            this.jdk = jdk;
        }

        /**
         * Ignored, so the JDK connection keeps buffering the whole body before sending.
         */
        @Override
        public void setFixedLengthStreamingMode(int contentLength) {
        }

        @Override
        public void setFixedLengthStreamingMode(long contentLength) {
        }

        @Override
        public void setChunkedStreamingMode(int chunklen) {
        }

        @Override
        public void connect() throws IOException {
            // Buffered's own inherited connected flag is never set; the JDK connection tracks
            // whether it is connected.
            jdk.connect();
        }

        @Override
        public void disconnect() {
            jdk.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return jdk.usingProxy();
        }

        @Override
        public void setRequestMethod(String method) throws java.net.ProtocolException {
            jdk.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return jdk.getRequestMethod();
        }

        @Override
        public int getResponseCode() throws IOException {
            // The first call sends the request, including a body written to getOutputStream.
            return jdk.getResponseCode();
        }

        @Override
        public String getResponseMessage() throws IOException {
            return jdk.getResponseMessage();
        }

        @Override
        public InputStream getErrorStream() {
            return jdk.getErrorStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // For a 4xx or 5xx answer the JDK throws IOException here; callers read getErrorStream
            // instead, as PhoneWebView.load does.
            return jdk.getInputStream();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            // With streaming mode off, the JDK holds what is written here in memory until the
            // response is asked for.
            return jdk.getOutputStream();
        }

        @Override
        public String getHeaderField(String name) {
            return jdk.getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return jdk.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return jdk.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return jdk.getHeaderFields();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            // Like any JDK connection, this throws IllegalStateException once the request has been
            // sent.
            jdk.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            jdk.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return jdk.getRequestProperty(key);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return jdk.getRequestProperties();
        }

        @Override
        public boolean getDoOutput() {
            return jdk.getDoOutput();
        }

        @Override
        public boolean getDoInput() {
            return jdk.getDoInput();
        }

        @Override
        public boolean getUseCaches() {
            return jdk.getUseCaches();
        }

        @Override
        public int getConnectTimeout() {
            return jdk.getConnectTimeout();
        }

        @Override
        public int getReadTimeout() {
            return jdk.getReadTimeout();
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return jdk.getInstanceFollowRedirects();
        }

        @Override
        public void setDoInput(boolean doinput) {
            jdk.setDoInput(doinput);
        }

        @Override
        public void setDoOutput(boolean dooutput) {
            jdk.setDoOutput(dooutput);
        }

        @Override
        public void setUseCaches(boolean usecaches) {
            jdk.setUseCaches(usecaches);
        }

        @Override
        public void setConnectTimeout(int timeout) {
            jdk.setConnectTimeout(timeout);
        }

        @Override
        public void setReadTimeout(int timeout) {
            jdk.setReadTimeout(timeout);
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            // PhoneWebView turns this off so it can see each 3xx answer itself.
            jdk.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public String getContentType() {
            return jdk.getContentType();
        }

        @Override
        public int getContentLength() {
            return jdk.getContentLength();
        }

        @Override
        public String getContentEncoding() {
            return jdk.getContentEncoding();
        }
    }
}
