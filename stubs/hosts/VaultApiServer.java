// Stand-in for the VaultApi server that utils/VaultApi.kt calls at https://backend.example/vault_api/...
// (the run maps backend.example to 127.0.0.1 with a JVM hosts file; this server listens there on port 443):
// users are kept for real in memory (GET, POST, PUT VaultUsers); the trial check (getValidTrail) and the
// purchase check (CheckIfPurchaseActive) always refuse with the body "false". Every call needs an access token
// that the sign-in stand-in (OpenIdProvider) issued.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class VaultApiServer {

    private static final String BASE = "/vault_api/";
    private static final String JSON = "application/json";

    private final String host;
    private final int port;
    private final OpenIdProvider signIn;
    /** user id -> the user's record (member name -> raw JSON value), in the members' order as sent. */
    private final Map<String, LinkedHashMap<String, String>> users =
            new ConcurrentHashMap<String, LinkedHashMap<String, String>>();
    private HttpsServer server;

    public VaultApiServer(String host, int port, OpenIdProvider signIn) {
        this.host = host;
        this.port = port;
        this.signIn = signIn;
    }

    public synchronized void start(SSLContext tls) throws IOException {
        if (server != null) return;
        server = StandInServers.serve(host, port, tls, "vault-api", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (IllegalArgumentException e) {
                    OpenIdProvider.send(exchange, 400, "text/plain", "bad JSON: " + e.getMessage());
                }
            }
        });
    }

    public synchronized void stop() {
        if (server == null) return;
        StandInServers.stop(server);
        server = null;
    }

    /** The stored record of a user as JSON text, or null when there is none. */
    public String user(String id) {
        LinkedHashMap<String, String> record = users.get(id);
        return record == null ? null : Json.writeObject(record);
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (!path.startsWith(BASE)) {
            OpenIdProvider.send(exchange, 404, "text/plain", "not found");
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")
                || !signIn.isValidAccessToken(authorization.substring(7))) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            OpenIdProvider.send(exchange, 401, JSON, "{\"error\":\"invalid_token\"}");
            return;
        }
        String rest = path.substring(BASE.length());
        String[] parts = rest.split("/", -1);
        if (parts.length == 1 && parts[0].equals("VaultUsers") && method.equals("POST")) {
            createUser(exchange);
        } else if (parts.length == 2 && parts[0].equals("VaultUsers") && !parts[1].isEmpty()) {
            if (method.equals("GET")) {
                // A user who does not exist is a success with an empty body: VaultApi.checkIfUserExists
                // reads that as "not found" and fails on any unsuccessful status.
                String record = user(parts[1]);
                OpenIdProvider.send(exchange, 200, JSON, record == null ? "" : record);
            } else if (method.equals("PUT")) {
                updateUser(exchange, parts[1]);
            } else {
                OpenIdProvider.send(exchange, 405, "text/plain", "method not allowed");
            }
        } else if (parts.length == 2 && (parts[0].equals("getValidTrail") || parts[0].equals("CheckIfPurchaseActive"))
                && !parts[1].isEmpty() && method.equals("GET")) {
            // No trial and no active purchase, for every user.
            OpenIdProvider.send(exchange, 200, JSON, "false");
        } else {
            OpenIdProvider.send(exchange, 404, "text/plain", "not found");
        }
    }

    private void createUser(HttpExchange exchange) throws IOException {
        LinkedHashMap<String, String> record = Json.parseObject(body(exchange));
        String id = Json.unquote(record.get("id"));
        if (id == null || id.isEmpty()) {
            OpenIdProvider.send(exchange, 400, "text/plain", "the user needs a string id");
            return;
        }
        // A new user has bought nothing: the purchase members are there, as JSON null.
        if (!record.containsKey("androidPurchaseToken")) record.put("androidPurchaseToken", "null");
        if (!record.containsKey("androidPurchaseDate")) record.put("androidPurchaseDate", "null");
        if (users.putIfAbsent(id, record) != null) {
            OpenIdProvider.send(exchange, 409, "text/plain", "user " + id + " exists");
            return;
        }
        OpenIdProvider.send(exchange, 201, JSON, Json.writeObject(record));
    }

    private void updateUser(HttpExchange exchange, String id) throws IOException {
        LinkedHashMap<String, String> record = Json.parseObject(body(exchange));
        if (!id.equals(Json.unquote(record.get("id")))) {
            OpenIdProvider.send(exchange, 400, "text/plain", "the body's id differs from the path");
            return;
        }
        if (users.replace(id, record) == null) {
            OpenIdProvider.send(exchange, 404, "text/plain", "no user " + id);
            return;
        }
        OpenIdProvider.send(exchange, 200, JSON, Json.writeObject(record));
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(OpenIdProvider.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }
}
