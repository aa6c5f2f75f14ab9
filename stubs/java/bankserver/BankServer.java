package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Stand-in for the bank's REST server (the real one can't be had): a small HTTP server on this
 * machine that answers the paths the app's services call. Its state lives in memory, seeded from
 * stubs/bank-data.json; each part of the app has its own handler file, registered in HANDLERS.
 * Requests arrive as {root}/{bank id}/{service path}; the service path picks the route.
 */
public final class BankServer {
    /** One handler per part; each registers the service paths that part's app code calls. */
    private static final Handler[] HANDLERS = {
        new CoreHandler(), new SigningHandler(), new LoginHandler(), new DashboardHandler(), new AccountHandler(),
        new TransferHandler(), new PaymentHandler(), new PaymentAgreementHandler(), new InvestmentHandler(),
        new MessageHandler(), new FindUsWalletHandler()
    };
    public static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer http;
    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Supplier<Object>> pendingSignings = new ConcurrentHashMap<>();
    /** The whole in-memory state, seeded from the data file; handlers read and change it. */
    public final ObjectNode data;

    public interface Handler {
        void register(BankServer server);
    }

    public interface Route {
        Exchange.Reply handle(Exchange exchange) throws Exception;
    }

    private BankServer(int port, ObjectNode data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        for (Handler handler : HANDLERS) {
            handler.register(this);
        }
        http.createContext("/", ex -> Exchange.dispatch(this, ex));
    }

    /** Starts the stand-in on the given port (0 = a free one), seeded from the data file. */
    public static BankServer start(int port) throws IOException {
        BankServer server = new BankServer(port, (ObjectNode) JSON.readTree(seedData()));
        server.http.start();
        log("listening on " + server.rootUrl());
        return server;
    }

    private static InputStream seedData() throws IOException {
        File file = new File(System.getProperty("bankserver.data", "stubs/bank-data.json"));
        if (file.isFile()) {
            return new java.io.FileInputStream(file);
        }
        InputStream in = BankServer.class.getResourceAsStream("/bank-data.json");
        if (in == null) {
            throw new IOException("no seed data: " + file.getAbsolutePath());
        }
        return in;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9997);
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The root URL that the app's environment setting must point at. */
    public String rootUrl() {
        return "http://localhost:" + port() + "/restapi";
    }

    /** Registers a route: method (GET, POST, PUT, DELETE) and service path, e.g. "accounts/list". */
    public void on(String method, String servicePath, Route route) {
        routes.put(method + " " + servicePath, route);
    }

    /**
     * The route for a service path: an exact one, else one whose "{...}" segments stand for any one
     * segment (e.g. "miscellaneous/creditor/{no}"); handlers read the segments from servicePath.
     */
    Route route(String method, String servicePath) {
        Route exact = routes.get(method + " " + servicePath);
        if (exact != null) {
            return exact;
        }
        String[] path = servicePath.split("/", -1);
        for (Map.Entry<String, Route> entry : routes.entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(method + " ")) {
                continue;
            }
            String[] pattern = key.substring(method.length() + 1).split("/", -1);
            boolean match = pattern.length == path.length;
            for (int i = 0; match && i < pattern.length; i++) {
                match = pattern[i].startsWith("{") || pattern[i].equals(path[i]);
            }
            if (match) {
                return entry.getValue();
            }
        }
        return null;
    }

    Session session(String id, boolean create) {
        if (id != null && sessions.containsKey(id)) {
            return sessions.get(id);
        }
        if (!create) {
            return null;
        }
        Session session = new Session(UUID.randomUUID().toString());
        sessions.put(session.id, session);
        return session;
    }

    void endSession(Session session) {
        sessions.remove(session.id);
    }

    /**
     * Keeps an action that needs signing; it runs when the signing handler calls {@link #sign}.
     * Returns the transaction id that goes to the app in X-SDC-TRANS-ID.
     */
    public String awaitSigning(Supplier<Object> action) {
        String transId = String.valueOf(100000 + RANDOM.nextInt(900000));
        pendingSignings.put(transId, action);
        return transId;
    }

    /** Runs and forgets the action kept for the transaction id; null when there is none. */
    public Object sign(String transId) {
        Supplier<Object> action = transId == null ? null : pendingSignings.remove(transId);
        return action == null ? null : action.get();
    }

    public boolean isAwaitingSigning(String transId) {
        return transId != null && pendingSignings.containsKey(transId);
    }

    private static volatile String lastOneTimeCode;

    /** A new one-time code, printed to the log as the SMS a customer would get. */
    public static String oneTimeCode(String purpose) {
        return oneTimeCode(purpose, 6);
    }

    /** A new one-time code of the given number of digits, printed to the log as an SMS. */
    public static String oneTimeCode(String purpose, int digits) {
        String code = String.format("%0" + digits + "d", RANDOM.nextInt((int) Math.pow(10, digits)));
        lastOneTimeCode = code;
        log("one-time code for " + purpose + ": " + code);
        return code;
    }

    /** The last one-time code sent (the SMS the customer reads). */
    public static String lastOneTimeCode() {
        return lastOneTimeCode;
    }

    public static void log(String line) {
        System.out.println("[bank server] " + line);
        System.out.flush();
    }

    /** Server-side state of one app session (cookie SDCSESSION). */
    public static final class Session {
        public final String id;
        public final Map<String, Object> attributes = new ConcurrentHashMap<>();

        Session(String id) {
            this.id = id;
        }

        @SuppressWarnings("unchecked")
        public <T> T get(String key) {
            return (T) attributes.get(key);
        }

        public void put(String key, Object value) {
            if (value == null) {
                attributes.remove(key);
            } else {
                attributes.put(key, value);
            }
        }
    }

    /** The first element of the array under key whose field has the value, or null. */
    public JsonNode find(String key, String field, String value) {
        for (JsonNode node : data.withArray(key)) {
            if (value != null && value.equals(node.path(field).asText(null))) {
                return node;
            }
        }
        return null;
    }
}
