package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bank server stand-in's paths for the core part: the bank's banking days, its settings for
 * the app (site information), the overview counters, a shared session for the bank's web pages and
 * the invalidation of session caches.
 *
 * <p>Seed data under "core" (stubs/bank-data.json):
 * <ul>
 * <li>"siteInformation": the bank's settings for the app, as the app's AppConfigurationModel reads
 * them (maxPaymentLimit as an Amount, enableBiometricLogon, enableGooglePay, updateLinkAndroid,
 * disabledWidgets, phoneNets, country.isoCountryCode, bankConfiguration.telephone, signUpUrl,
 * enableThirdPartyMenu, enableDisplayClearingChoice, requiredMinVersionAndroid, bankMarketing);
 * "signUpPath" is the service path of the web sign-up, answered as the signUpUrl on this server.</li>
 * <li>"bankHolidays": the days besides Saturdays and Sundays on which the bank does not book:
 * "fixed" dates as "MM-dd" and "easterOffsets", days counted from Easter Sunday.</li>
 * <li>"bankingDaysAhead": how many days after today miscellaneous/bankingdays covers when no "to"
 * is given.</li>
 * <li>"webPages": the bank's web pages by service path (the path of their URL after its first
 * segment), each {"title", "text", "personal"}.</li>
 * </ul>
 * The overview counts what the other parts keep: a part registers a counter for its field of the
 * app's Overview with {@link #overviewCounter} when it registers its paths; a field without one
 * counts 0.
 */
final class CoreHandler implements BankServer.Handler {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, OverviewCounter> OVERVIEW_COUNTERS = new ConcurrentHashMap<>();
    /** The session attribute prefix of cached answers, dropped by cache/invalidate. */
    static final String CACHE_PREFIX = "cache:";
    /** The cookie that carries the shared session key to the bank's web pages. */
    static final String SHARED_SESSION_COOKIE = "SDCSHAREDSESSION";
    /** Shared session key -> the app session it joins. */
    private static final Map<String, String> SHARED_SESSIONS = new ConcurrentHashMap<>();

    /** Counts one field of the overview for an agreement. */
    interface OverviewCounter {
        int count(BankServer server, String agreementId);
    }

    /**
     * Lets a part count a field of the app's Overview (outBoxCount, eCardCount,
     * investmentActiveOrderCount, activeMeetingCount) from its data.
     */
    static void overviewCounter(String field, OverviewCounter counter) {
        OVERVIEW_COUNTERS.put(field, counter);
    }

    @Override
    public void register(BankServer server) {
        server.on("GET", "miscellaneous/bankingdays", CoreHandler::bankingDays);
        server.on("GET", "miscellaneous/siteInformation", CoreHandler::siteInformation);
        server.on("GET", "miscellaneous/overview", CoreHandler::overview);
        server.on("POST", "customcontent/sharedsession", CoreHandler::sharedSession);
        server.on("POST", "cache/invalidate", CoreHandler::invalidateCache);
        for (Iterator<String> pages = core(server).path("webPages").fieldNames(); pages.hasNext(); ) {
            server.on("GET", pages.next(), CoreHandler::webPage);
        }
        overviewCounter("enrollableAccountsCount", AccountHandler::enrollableCount);
        overviewCounter("eCardCount", (s, agreementId) -> s.data.withArray("epayments").size());
    }

    private static JsonNode core(BankServer server) {
        return server.data.path("core");
    }

    /** The bank's settings for the app, with the sign-up page's address on this server. */
    private static Exchange.Reply siteInformation(Exchange ex) {
        ObjectNode siteInformation = core(ex.server).path("siteInformation").deepCopy();
        String signUpPath = siteInformation.path("signUpPath").asText(null);
        siteInformation.remove("signUpPath");
        if (signUpPath != null) {
            siteInformation.put("signUpUrl", "http://" + ex.header("Host") + "/restapi/web/" + signUpPath);
        }
        return Exchange.Reply.ok(siteInformation);
    }

    // ---------------------------------------------------------------- banking days

    /**
     * The banking days and the other days from "from" (default today) to "to" (default
     * bankingDaysAhead days later), both yyyy-MM-dd, and the first banking day from today.
     */
    private static Exchange.Reply bankingDays(Exchange ex) {
        LocalDate today = LocalDate.now();
        LocalDate from = ex.param("from") == null ? today : LocalDate.parse(ex.param("from"));
        LocalDate to = ex.param("to") == null ? today.plusDays(core(ex.server).path("bankingDaysAhead").asInt(365))
            : LocalDate.parse(ex.param("to"));
        if (to.isBefore(from)) {
            return Exchange.Reply.badRequest("to", "The end date is before the start date");
        }
        ObjectNode result = ex.object();
        ArrayNode bankingDays = result.putArray("bankingDays");
        ArrayNode noneBankingDays = result.putArray("noneBankingDays");
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            (isBankingDay(ex.server, day) ? bankingDays : noneBankingDays).add(day.toString());
        }
        LocalDate first = today;
        while (!isBankingDay(ex.server, first)) {
            first = first.plusDays(1);
        }
        result.put("firstAvailableBankingDay", first.toString());
        return Exchange.Reply.ok(result);
    }

    static boolean isBankingDay(BankServer server, LocalDate day) {
        if (day.getDayOfWeek() == DayOfWeek.SATURDAY || day.getDayOfWeek() == DayOfWeek.SUNDAY) {
            return false;
        }
        return !holidays(server, day.getYear()).contains(day);
    }

    private static Set<LocalDate> holidays(BankServer server, int year) {
        JsonNode holidays = core(server).path("bankHolidays");
        Set<LocalDate> days = new HashSet<>();
        for (JsonNode fixed : holidays.path("fixed")) {
            days.add(LocalDate.parse(year + "-" + fixed.asText()));
        }
        LocalDate easter = easterSunday(year);
        for (JsonNode offset : holidays.path("easterOffsets")) {
            days.add(easter.plusDays(offset.asInt()));
        }
        return days;
    }

    /** Easter Sunday of the Gregorian calendar (the anonymous Gregorian algorithm). */
    private static LocalDate easterSunday(int year) {
        int a = year % 19;
        int b = year / 100;
        int c = year % 100;
        int d = b / 4;
        int e = b % 4;
        int f = (b + 8) / 25;
        int g = (b - f + 1) / 3;
        int h = (19 * a + b - d - g + 15) % 30;
        int i = c / 4;
        int k = c % 4;
        int l = (32 + 2 * e + 2 * i - h - k) % 7;
        int m = (a + 11 * h + 22 * l) / 451;
        int month = (h + l - 7 * m + 114) / 31;
        int day = ((h + l - 7 * m + 114) % 31) + 1;
        return LocalDate.of(year, month, day);
    }

    // ---------------------------------------------------------------- logged-in paths

    /** The agreement the session's customer has chosen, or null when not logged in. */
    private static String agreementId(Exchange ex) {
        BankServer.Session session = ex.existingSession();
        return session == null || session.get("customer") == null ? null : AccountHandler.agreementId(ex);
    }

    private static Exchange.Reply notLoggedIn() {
        return Exchange.Reply.error(401, "You are not logged in");
    }

    /** The counters of the chosen agreement, as the app's Overview reads them. */
    private static Exchange.Reply overview(Exchange ex) {
        String agreementId = agreementId(ex);
        if (agreementId == null) {
            return notLoggedIn();
        }
        ObjectNode overview = ex.object();
        for (String field : new String[] {"outBoxCount", "eCardCount", "enrollableAccountsCount",
            "investmentActiveOrderCount", "activeMeetingCount"}) {
            OverviewCounter counter = OVERVIEW_COUNTERS.get(field);
            overview.put(field, counter == null ? 0 : counter.count(ex.server, agreementId));
        }
        return Exchange.Reply.ok(overview);
    }

    /**
     * A key that lets the bank's web pages join this session, as the cookie the app sets for them
     * ("SDCSHAREDSESSION=<key>"); it is kept with the session until the session ends.
     */
    private static Exchange.Reply sharedSession(Exchange ex) {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        BankServer.Session session = ex.existingSession();
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder key = new StringBuilder();
        for (byte b : bytes) {
            key.append(String.format("%02x", b));
        }
        session.put("sharedSessionKey", key.toString());
        SHARED_SESSIONS.put(key.toString(), session.id);
        ObjectNode result = ex.object();
        result.put("sharedSessionKey", SHARED_SESSION_COOKIE + "=" + key);
        return Exchange.Reply.ok(result);
    }

    /** The customer of the session that the request's shared session cookie names, or null. */
    static JsonNode sharedSessionCustomer(Exchange ex) {
        String cookies = ex.header("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SHARED_SESSION_COOKIE)) {
                String sessionId = SHARED_SESSIONS.get(pair[1]);
                BankServer.Session session = sessionId == null ? null : ex.server.session(sessionId, false);
                if (session != null && pair[1].equals(session.get("sharedSessionKey"))) {
                    return session.get("customer");
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the bank's web pages

    /**
     * The bank's web pages that the app shows (the dashboard's web widgets and the pages they link
     * to): seed "core"."webPages" by path, each {"title", "text" (HTML)}; a page with "personal"
     * greets the customer of the shared session and is refused (401) without one; one with "pdf"
     * is answered as a PDF document.
     */
    private static Exchange.Reply webPage(Exchange ex) {
        JsonNode page = core(ex.server).path("webPages").path(ex.servicePath);
        if (page.path("pdf").asBoolean()) {
            return Exchange.Reply.ok(pdf(page.path("title").asText() + ": " + page.path("text").asText()))
                .header("Content-Type", "application/pdf");
        }
        String text = page.path("text").asText();
        if (page.path("personal").asBoolean()) {
            JsonNode customer = sharedSessionCustomer(ex);
            if (customer == null) {
                return Exchange.Reply.status(401, "<html><head><title>Log in</title></head><body>Please log in</body></html>")
                    .header("Content-Type", "text/html; charset=UTF-8");
            }
            text = "Hello " + customer.path("firstName").asText() + ". " + text;
        }
        return Exchange.Reply.ok("<html><head><title>" + page.path("title").asText() + "</title></head><body><p>"
            + text + "</p></body></html>").header("Content-Type", "text/html; charset=UTF-8");
    }

    /** A one-page PDF document that shows the line of text. */
    private static byte[] pdf(String line) {
        String content = "BT /F1 12 Tf 50 750 Td (" + line.replaceAll("[()\\\\]", "") + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
            .append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /**
     * Drops the session's cached answers whose path starts with one of the names in the body
     * (e.g. ["accounts"]); answers with no body.
     */
    private static Exchange.Reply invalidateCache(Exchange ex) throws Exception {
        if (agreementId(ex) == null) {
            return notLoggedIn();
        }
        BankServer.Session session = ex.existingSession();
        int dropped = 0;
        for (JsonNode prefix : ex.json()) {
            Iterator<String> keys = session.attributes.keySet().iterator();
            while (keys.hasNext()) {
                if (keys.next().startsWith(CACHE_PREFIX + prefix.asText())) {
                    keys.remove();
                    dropped++;
                }
            }
        }
        BankServer.log("cache/invalidate dropped " + dropped + " cached answers");
        return Exchange.Reply.ok(null);
    }
}
