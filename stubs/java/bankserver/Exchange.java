package bankserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the bank server stand-in: its service path, query and form parameters, JSON body,
 * headers and the app session (cookie SDCSESSION, made on first use), plus the replies the app's
 * AbstractService reads: JSON with 200, 400 with a map of messages, 401/403/408 with {"msg"},
 * and 207 with X-SDC-ACTION-CODE.
 */
public final class Exchange {
    static final String SESSION_COOKIE = "SDCSESSION";
    public final BankServer server;
    public final String method;
    public final String servicePath;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final byte[] rawBody;
    private final HttpExchange http;
    private BankServer.Session session;

    private Exchange(BankServer server, HttpExchange http, String servicePath, byte[] body) {
        this.server = server;
        this.http = http;
        this.method = http.getRequestMethod();
        this.servicePath = servicePath;
        this.rawBody = body;
        parse(http.getRequestURI().getRawQuery());
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void parse(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.ISO_8859_1), URLDecoder.decode(value, StandardCharsets.ISO_8859_1));
        }
    }

    static void dispatch(BankServer server, HttpExchange http) throws IOException {
        try {
            String path = http.getRequestURI().getPath();
            // {root}/{bank id}/{service path}; the root is "/restapi"
            String rest = path.startsWith("/restapi/") ? path.substring("/restapi/".length()) : path.substring(1);
            int slash = rest.indexOf('/');
            String servicePath = slash < 0 ? rest : rest.substring(slash + 1);
            Exchange exchange = new Exchange(server, http, servicePath, readAll(http.getRequestBody()));
            BankServer.Route route = server.route(exchange.method, servicePath);
            if (route == null) {
                route = server.route(exchange.method, "*");
            }
            Reply reply;
            if (route == null) {
                BankServer.log("no route: " + exchange.method + " " + servicePath);
                reply = Reply.status(404, null);
            } else {
                reply = route.handle(exchange);
            }
            BankServer.log(exchange.method + " " + servicePath + " -> " + reply.status);
            exchange.send(reply);
        } catch (Exception e) {
            e.printStackTrace();
            Reply reply = Reply.status(500, null).header("X-SDC-ERROR-MESSAGE-ENCODED",
                Base64.getEncoder().encodeToString(String.valueOf(e).getBytes(StandardCharsets.UTF_8)));
            reply.headers.forEach((name, values) -> values.forEach(value -> http.getResponseHeaders().add(name, value)));
            http.sendResponseHeaders(reply.status, -1);
            http.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private void send(Reply reply) throws IOException {
        if (session != null) {
            http.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session.id + "; Path=/");
        }
        reply.headers.forEach((name, values) -> values.forEach(value -> http.getResponseHeaders().add(name, value)));
        byte[] body = reply.body == null ? new byte[0] : reply.body instanceof byte[] ? (byte[]) reply.body
            : reply.body instanceof String ? ((String) reply.body).getBytes(StandardCharsets.UTF_8)
            : BankServer.JSON.writeValueAsBytes(reply.body);
        if (!http.getResponseHeaders().containsKey("Content-Type")) {
            http.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        }
        http.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = http.getResponseBody()) {
                os.write(body);
            }
        }
        http.close();
    }

    public String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    public String param(String name) {
        return params.get(name);
    }

    /** The JSON body (an empty object when there is none). */
    public JsonNode json() throws IOException {
        return rawBody.length == 0 ? BankServer.JSON.createObjectNode() : BankServer.JSON.readTree(rawBody);
    }

    /** The app session of this request, made when there is none yet. */
    public BankServer.Session session() {
        if (session == null) {
            session = server.session(cookie(SESSION_COOKIE), true);
        }
        return session;
    }

    /** The app session only if one was made before (e.g. by login), else null. */
    public BankServer.Session existingSession() {
        return server.session(cookie(SESSION_COOKIE), false);
    }

    public void endSession() {
        BankServer.Session current = existingSession();
        if (current != null) {
            server.endSession(current);
        }
    }

    private String cookie(String name) {
        List<String> cookies = http.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    public ObjectNode object() {
        return BankServer.JSON.createObjectNode();
    }

    /** A reply; the body is a Jackson tree, any object Jackson writes, a String or bytes. */
    public static final class Reply {
        public final int status;
        public final Object body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        private Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }

        public static Reply ok(Object body) {
            return new Reply(200, body);
        }

        public static Reply status(int status, Object body) {
            return new Reply(status, body);
        }

        /** 400 with a map of field messages, which the app joins into one error text. */
        public static Reply badRequest(String field, String message) {
            ObjectNode map = BankServer.JSON.createObjectNode();
            map.putArray(field).add(message);
            return new Reply(400, map);
        }

        /** 401, 403 or 408 with {"msg"}; the app shows the message. */
        public static Reply error(int status, String message) {
            ObjectNode body = BankServer.JSON.createObjectNode();
            body.put("msg", message);
            return new Reply(status, body);
        }

        /** 207 with X-SDC-ACTION-CODE (e.g. SIGNING_NEEDED), an optional transaction id and body. */
        public static Reply action(String actionCode, String transId, Object body) {
            Reply reply = new Reply(207, body).header("X-SDC-ACTION-CODE", actionCode);
            return transId == null ? reply : reply.header("X-SDC-TRANS-ID", transId);
        }

        public Reply header(String name, String value) {
            headers.computeIfAbsent(name, k -> new java.util.ArrayList<>()).add(value);
            return this;
        }
    }
}
