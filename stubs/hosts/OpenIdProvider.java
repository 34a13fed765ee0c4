// Stand-in for the sign-in service (the OpenID Connect provider that res/raw/auth_config.json names), served
// over HTTPS on this machine at https://localhost:8443: the discovery document, an authorization endpoint that
// signs in the account of its own configuration (no login page) and redirects back with a code, a token
// endpoint (authorization_code with PKCE, refresh_token) answering an access token and an RS256-signed
// id_token, the userinfo endpoint and the key set. Tokens live in memory for the life of the server.
package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

public final class OpenIdProvider {

    /** The account this provider signs in. */
    public static final class Account {
        public final String sub;
        public final String uid;
        public final String givenName;
        public final String familyName;
        public final String email;

        public Account(String sub, String uid, String givenName, String familyName, String email) {
            this.sub = sub;
            this.uid = uid;
            this.givenName = givenName;
            this.familyName = familyName;
            this.email = email;
        }
    }

    /** The provider's own configuration: where it listens, the one client it knows, the one account. */
    public static final class Config {
        public String host = "127.0.0.1";
        public int port = 8443;
        public String issuer = "https://localhost:8443";
        public String clientId = "caldaza-vault";
        public String redirectUri = "com.caldaza.vault:/oauth2redirect";
        public long accessTokenSeconds = 3600;
        public long idTokenSeconds = 3600;
        public Account account = new Account(
                "5f0c2a8e-3b1d-4c6e-9a7f-2d8b1e4c6a90", "100001", "Ada", "Lovelace", "ada.lovelace@example.org");
    }

    private static final long CODE_SECONDS = 600;
    private static final String KEY_ID = "standin-1";

    private final Config config;
    private final SecureRandom random = new SecureRandom();
    private final KeyPair signingKey;
    private final Map<String, Grant> codes = new ConcurrentHashMap<String, Grant>();
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<String, Long>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
    private HttpsServer server;

    /** What an authorization code was issued for. */
    private static final class Grant {
        String redirectUri, scope, nonce, codeChallenge, codeChallengeMethod;
        long expiresAt;
    }

    public OpenIdProvider(Config config) throws GeneralSecurityException {
        this.config = config;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "SunRsaSign");
        generator.initialize(2048, random);
        this.signingKey = generator.generateKeyPair();
    }

    public Config config() {
        return config;
    }

    public synchronized void start(SSLContext tls) throws IOException {
        if (server != null) return;
        server = StandInServers.serve(config.host, config.port, tls, "openid-provider", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                route(exchange);
            }
        });
    }

    public synchronized void stop() {
        if (server == null) return;
        StandInServers.stop(server);
        server = null;
    }

    /** True when the token is an access token this provider issued and it has not expired. */
    public boolean isValidAccessToken(String token) {
        Long expiresAt = token == null ? null : accessTokens.get(token);
        return expiresAt != null && expiresAt > now();
    }

    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/.well-known/openid-configuration") && method.equals("GET")) {
            send(exchange, 200, "application/json", discovery());
        } else if (path.equals("/authorize") && method.equals("GET")) {
            authorize(exchange, form(exchange.getRequestURI().getRawQuery()));
        } else if (path.equals("/token") && method.equals("POST")) {
            token(exchange, form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        } else if (path.equals("/userinfo") && (method.equals("GET") || method.equals("POST"))) {
            userInfo(exchange);
        } else if (path.equals("/jwks") && method.equals("GET")) {
            send(exchange, 200, "application/json", jwks());
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private String discovery() {
        String base = config.issuer;
        return "{\"issuer\":" + Json.quote(base)
                + ",\"authorization_endpoint\":" + Json.quote(base + "/authorize")
                + ",\"token_endpoint\":" + Json.quote(base + "/token")
                + ",\"userinfo_endpoint\":" + Json.quote(base + "/userinfo")
                + ",\"jwks_uri\":" + Json.quote(base + "/jwks")
                + ",\"scopes_supported\":[\"openid\",\"profile\",\"email\"]"
                + ",\"response_types_supported\":[\"code\"]"
                + ",\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"]"
                + ",\"subject_types_supported\":[\"public\"]"
                + ",\"id_token_signing_alg_values_supported\":[\"RS256\"]"
                + ",\"token_endpoint_auth_methods_supported\":[\"none\"]"
                + ",\"code_challenge_methods_supported\":[\"S256\",\"plain\"]"
                + ",\"claims_supported\":[\"iss\",\"sub\",\"aud\",\"exp\",\"iat\",\"nonce\",\"uid\",\"given_name\","
                + "\"family_name\",\"email\"]}";
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirectUri = params.get("redirect_uri");
        if (!config.clientId.equals(params.get("client_id")) || !config.redirectUri.equals(redirectUri)) {
            send(exchange, 400, "text/plain", "unknown client_id or redirect_uri");
            return;
        }
        String state = params.get("state");
        if (!"code".equals(params.get("response_type"))) {
            redirect(exchange, redirectUri, "error", "unsupported_response_type", state);
            return;
        }
        // The account of the configuration is signed in at once: there is no login page to fill in.
        Grant grant = new Grant();
        grant.redirectUri = redirectUri;
        grant.scope = params.containsKey("scope") ? params.get("scope") : "openid";
        grant.nonce = params.get("nonce");
        grant.codeChallenge = params.get("code_challenge");
        grant.codeChallengeMethod = params.containsKey("code_challenge_method")
                ? params.get("code_challenge_method") : "plain";
        grant.expiresAt = now() + CODE_SECONDS * 1000;
        String code = randomToken();
        codes.put(code, grant);
        redirect(exchange, redirectUri, "code", code, state);
    }

    private void token(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!config.clientId.equals(params.get("client_id"))) {
            tokenError(exchange, 401, "invalid_client", "unknown client_id");
            return;
        }
        String grantType = params.get("grant_type");
        if ("authorization_code".equals(grantType)) {
            String code = params.get("code");
            // A code that is presented a second time is only refused here; the OAuth standard also
            // has the provider revoke, where it can, the tokens already issued from that code,
            // which this stub never does.
            Grant grant = code == null ? null : codes.remove(code);
            if (grant == null || grant.expiresAt < now()) {
                tokenError(exchange, 400, "invalid_grant", "unknown, used or expired code");
            } else if (!grant.redirectUri.equals(params.get("redirect_uri"))) {
                tokenError(exchange, 400, "invalid_grant", "redirect_uri differs from the authorization request");
            } else if (grant.codeChallenge != null && !verifierMatches(grant, params.get("code_verifier"))) {
                tokenError(exchange, 400, "invalid_grant", "code_verifier does not match the code_challenge");
            } else {
                String refreshToken = randomToken();
                refreshTokens.put(refreshToken, grant.scope);
                sendTokens(exchange, grant.scope, grant.nonce, refreshToken);
            }
        } else if ("refresh_token".equals(grantType)) {
            String refreshToken = params.get("refresh_token");
            String scope = refreshToken == null ? null : refreshTokens.get(refreshToken);
            if (scope == null) {
                tokenError(exchange, 400, "invalid_grant", "unknown refresh_token");
            } else {
                sendTokens(exchange, scope, null, refreshToken);
            }
        } else {
            tokenError(exchange, 400, "unsupported_grant_type", String.valueOf(grantType));
        }
    }

    private void sendTokens(HttpExchange exchange, String scope, String nonce, String refreshToken)
            throws IOException {
        String accessToken = randomToken();
        accessTokens.put(accessToken, now() + config.accessTokenSeconds * 1000);
        StringBuilder body = new StringBuilder("{\"access_token\":").append(Json.quote(accessToken))
                .append(",\"token_type\":\"Bearer\",\"expires_in\":").append(config.accessTokenSeconds)
                .append(",\"refresh_token\":").append(Json.quote(refreshToken))
                .append(",\"scope\":").append(Json.quote(scope));
        if ((" " + scope + " ").contains(" openid ")) {
            body.append(",\"id_token\":").append(Json.quote(idToken(nonce)));
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        send(exchange, 200, "application/json", body.append('}').toString());
    }

    private void userInfo(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization != null && authorization.startsWith("Bearer ")
                ? authorization.substring(7) : null;
        if (!isValidAccessToken(token)) {
            exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, "application/json", "{\"error\":\"invalid_token\"}");
            return;
        }
        // Every account claim is answered, whatever scope the access token was issued for, whereas
        // an OpenID Connect provider releases the profile and email claims only when those scopes
        // were granted.
        send(exchange, 200, "application/json", "{" + accountClaims() + "}");
    }

    private String jwks() {
        RSAPublicKey key = (RSAPublicKey) signingKey.getPublic();
        return "{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"alg\":\"RS256\",\"kid\":\"" + KEY_ID + "\""
                + ",\"n\":\"" + base64Url(unsigned(key.getModulus())) + "\""
                + ",\"e\":\"" + base64Url(unsigned(key.getPublicExponent())) + "\"}]}";
    }

    /** The id_token: a JWT signed with RS256, whose claims carry the account and what AppAuth checks. */
    private String idToken(String nonce) {
        long issuedAt = now() / 1000;
        StringBuilder claims = new StringBuilder("{\"iss\":").append(Json.quote(config.issuer))
                .append(",\"aud\":").append(Json.quote(config.clientId))
                .append(",\"exp\":").append(issuedAt + config.idTokenSeconds)
                .append(",\"iat\":").append(issuedAt)
                .append(",\"auth_time\":").append(issuedAt);
        if (nonce != null) claims.append(",\"nonce\":").append(Json.quote(nonce));
        // The id_token likewise always carries every account claim, with no regard to the granted
        // scope.
        claims.append(',').append(accountClaims()).append('}');
        String header = "{\"alg\":\"RS256\",\"typ\":\"JWT\",\"kid\":\"" + KEY_ID + "\"}";
        String signingInput = base64Url(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        try {
            Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
            signature.initSign(signingKey.getPrivate());
            signature.update(signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + base64Url(signature.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private String accountClaims() {
        Account a = config.account;
        return "\"sub\":" + Json.quote(a.sub) + ",\"uid\":" + Json.quote(a.uid)
                + ",\"given_name\":" + Json.quote(a.givenName) + ",\"family_name\":" + Json.quote(a.familyName)
                + ",\"name\":" + Json.quote(a.givenName + " " + a.familyName)
                + ",\"email\":" + Json.quote(a.email) + ",\"email_verified\":true";
    }

    private static boolean verifierMatches(Grant grant, String verifier) {
        if (verifier == null) return false;
        if ("S256".equals(grant.codeChallengeMethod)) {
            try {
                byte[] digest = MessageDigest.getInstance("SHA-256", "SUN")
                        .digest(verifier.getBytes(StandardCharsets.US_ASCII));
                return base64Url(digest).equals(grant.codeChallenge);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
        // Any code_challenge_method other than S256 is compared as plain here, even one the
        // provider does not know. Under PKCE, a provider refuses an unsupported method at the
        // authorization endpoint with invalid_request instead.
        return verifier.equals(grant.codeChallenge);
    }

    private static void redirect(HttpExchange exchange, String redirectUri, String name, String value,
            String state) throws IOException {
        String location = redirectUri + (redirectUri.contains("?") ? "&" : "?") + name + "=" + encode(value)
                + (state != null ? "&state=" + encode(state) : "");
        exchange.getResponseHeaders().set("Location", location);
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.sendResponseHeaders(302, -1);
    }

    private static void tokenError(HttpExchange exchange, int status, String error, String description)
            throws IOException {
        send(exchange, status, "application/json",
                "{\"error\":" + Json.quote(error) + ",\"error_description\":" + Json.quote(description) + "}");
    }

    static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Decodes an application/x-www-form-urlencoded text (a query or a form body). */
    static Map<String, String> form(String text) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private static byte[] unsigned(BigInteger value) {
        byte[] bytes = value.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] trimmed = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, trimmed, 0, trimmed.length);
            return trimmed;
        }
        return bytes;
    }

    static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() {
        return System.currentTimeMillis();
    }
}
