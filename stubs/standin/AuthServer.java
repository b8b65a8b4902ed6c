/*
 * STAND-IN for the authorization server (sign-in and membership, https://auth.novapp.example),
 * which can't be had here: HTTPS on 127.0.0.1, with a key that the JDK's keytool makes for it.
 * A run registers accounts (website token to user id); POST /api/auth/exchange issues a session
 * for a registered token and GET /api/auth/me answers for a live session, both in the shape that
 * AuthClient reads, and errors come as {"error":{"code":...}}. Nobody has paid here: membership is
 * never active.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthServer implements AutoCloseable {
    static final long SESSION_MS = 3_600_000L;
    /** Website token to user id. */
    public final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** Session token to its user id and expiry. */
    public final Map<String, Object[]> sessions = new ConcurrentHashMap<>();
    /** What was asked, in order: "exchange " and the login id, or "me". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Trusts this server's key, for the clients of a run. */
    public final SSLContext clientContext;
    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();

    public AuthServer() throws Exception {
        char[] password = "stand-in".toCharArray();
        File store = File.createTempFile("auth-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "auth", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
            "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", "stand-in").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(store)) {
            keys.load(input, password);
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/api/auth/", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String userId = null;
            if ("POST /api/auth/exchange".equals(route)) {
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                requests.add("exchange " + request.optString("loginId"));
                userId = request.optString("loginId").isEmpty() ? null : accounts.get(request.optString("websiteToken"));
                if (userId != null) {
                    String token = newToken();
                    long expiresAt = System.currentTimeMillis() + SESSION_MS;
                    sessions.put(token, new Object[] {userId, expiresAt});
                    reply.put("token", token).put("expiresAt", expiresAt);
                }
            } else if ("GET /api/auth/me".equals(route)) {
                requests.add("me");
                String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
                Object[] session = bearer.startsWith("Bearer ") ? sessions.get(bearer.substring(7)) : null;
                if (session != null && (Long) session[1] > System.currentTimeMillis()) userId = (String) session[0];
            } else {
                status = 404;
            }
            if (status == 404) {
                reply.put("error", new JSONObject().put("code", "NOT_FOUND"));
            } else if (userId == null) {
                status = 401;
                reply.put("error", new JSONObject().put("code", "AUTH_REQUIRED"));
            } else {
                reply.put("service", "NOVAPP-website-authorization").put("authenticated", true)
                    .put("user", new JSONObject().put("id", userId))
                    .put("authorization", authorization(userId)).put("membership", membership(userId));
            }
        } catch (JSONException badRequest) {
            status = 400;
            reply = null;
        }
        byte[] body = (reply == null ? "{\"error\":{\"code\":\"BAD_REQUEST\"}}" : reply.toString())
            .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /** A session token: 43 characters of [A-Za-z0-9_-]. */
    protected String newToken() {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** A user's authorization: enabled, with no end. */
    protected JSONObject authorization(String userId) throws JSONException {
        return new JSONObject().put("enabled", true).put("expiresAt", JSONObject.NULL);
    }

    /** A user's membership: none has been paid for here. */
    protected JSONObject membership(String userId) throws JSONException {
        return new JSONObject().put("status", "none").put("expiresAt", JSONObject.NULL);
    }
}
