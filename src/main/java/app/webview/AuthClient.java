/*
 * Talks to the authorization server over HTTPS. callApi sends one JSON request and returns the
 * parsed body or throws AuthException. authorize uses it to reuse a cached session or exchange the
 * website token, then checks identity, authorization and membership. A per-account login id
 * persists in SharedPreferences, while the session token, its key and its expiry are static fields
 * shared by all callers.
 */
package app.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// 授权服务的 HTTP 通信
public abstract class AuthClient {
    /**
     * One worker thread, so submitted tasks run one at a time.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bodies over 64 KiB are rejected as NETWORK_ERROR.
     */
    private static final int MAX_DOWNLOAD_SIZE = 65536;
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 20000;
    /**
     * A cached token is reused only if it stays valid at least this long past now.
     */
    private static final int TOKEN_CLOCK_SKEW_MS = 5000;

    /**
     * cachedKey ties the cached session to one login key; tokenExpiry is compared with
     * System.currentTimeMillis.
     */
    public static String cachedKey = "", cachedToken = "";
    /**
     * The authorization server's address, from the setting "auth.server" when one is given.
     */
    public static String server = System.getProperty("auth.server", "https://auth.novapp.example");
    public static long tokenExpiry;

    // 执行 HTTP 请求，处理 POST 与 GET，限制响应大小，防止内存溢出
    public static JSONObject callApi(String path, JSONObject body, String bearerToken)
            throws IOException, JSONException, AuthException {
        HttpsURLConnection connection = null;
        try {
            URL url = new URL(server + path);
            connection = (HttpsURLConnection) url.openConnection();
            // Redirects are not followed, so a 3xx is a failure read from the error stream.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (bearerToken != null)
                connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            // A non-null body makes this a POST; otherwise it stays GET.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int statusCode = connection.getResponseCode();
            boolean isSuccess = statusCode >= 200 && statusCode < 300;
            // Error responses are still read because their JSON carries the error code and
            // membership data.
            InputStream input = isSuccess ? connection.getInputStream() : connection.getErrorStream();

            try (InputStream inputStream = input) {
                // getErrorStream can be null when there is no body.
                if (inputStream == null) {
                    throw new AuthException("NETWORK_ERROR", null, null);
                }
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = inputStream.read(chunk)) != -1) {
                    // Checked before each write. For example, with 63,000 bytes buffered, a
                    // further 4,096-byte chunk would pass 65,536 and abort.
                    if (buffer.size() + read > MAX_DOWNLOAD_SIZE)
                        throw new AuthException("NETWORK_ERROR", null, null);
                    buffer.write(chunk, 0, read);
                }
                JSONObject response = new JSONObject(buffer.toString("UTF-8"));
                if (!isSuccess) {
                    JSONObject error = response.optJSONObject("error");
                    throw new AuthException(
                            error != null ? error.optString("code", "NETWORK_ERROR") : "NETWORK_ERROR",
                            response.optJSONObject("membership"),
                            response.optJSONObject("membershipOffer"));
                }
                return response;
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // 授权流程：优先复用缓存的会话 token，否则用 websiteToken 换取新会话，并校验账号、授权与会员状态
    public static JSONObject authorize(Context context, String websiteToken, String userId)
            throws AuthException, JSONException, NoSuchAlgorithmException, IOException {
        // URL-safe Base64 of a SHA-256 over userId, a NUL separator and the token, so the raw
        // token is not used as a preference key. The separator makes "ab"+"c" and "a"+"bc" hash
        // differently.
        String loginKey = Base64.encodeToString(
                MessageDigest.getInstance("SHA-256")
                        .digest((userId + "\0" + websiteToken).getBytes(StandardCharsets.UTF_8)),
                Base64.NO_WRAP | Base64.URL_SAFE);
        SharedPreferences preferences = context.getSharedPreferences("detail-membership-logins", Context.MODE_PRIVATE);
        // 每个账号与 websiteToken 组合对应一个持久化的 loginId
        String loginId = preferences.getString(loginKey, null);
        if (loginId == null) {
            loginId = UUID.randomUUID().toString();
            // commit writes synchronously and reports failure, so an unsaved login id is never
            // sent.
            if (!preferences.edit().putString(loginKey, loginId).commit()) {
                throw new AuthException("LOGIN_STORAGE_FAILED", null, null);
            }
        }
        JSONObject response = null;
        // Reused only for the same key, a non-empty token and more than 5 seconds of validity
        // left. For example, an expiry 3 seconds away forces a new exchange.
        if (loginKey.equals(cachedKey) && !cachedToken.isEmpty()
                && tokenExpiry > System.currentTimeMillis() + TOKEN_CLOCK_SKEW_MS) {
            try {
                response = callApi("/api/auth/me", null, cachedToken);
            } catch (AuthException error) {
                // Only AUTH_REQUIRED falls back to a fresh exchange; any other error code
                // propagates.
                if (!"AUTH_REQUIRED".equals(error.code)) throw error;
                response = null;
            }
        }
        if (response == null) {
            JSONObject exchangeBody = new JSONObject().put("websiteToken", websiteToken).put("loginId", loginId);
            response = callApi("/api/auth/exchange", exchangeBody, null);
        }
        // 验证服务标识及用户身份
        if (!"NOVAPP-website-authorization".equals(response.optString("service"))
                || !response.optBoolean("authenticated") || !userId.equals(response.getJSONObject("user").optString("id"))) {
            throw new AuthException("AUTH_REQUIRED", null, null);
        }
        JSONObject authorization = response.getJSONObject("authorization");
        JSONObject membership = response.getJSONObject("membership");
        // A null expiresAt means no limit; otherwise it must lie after now in milliseconds.
        if (!authorization.optBoolean("enabled")
                || (!authorization.isNull("expiresAt")
                && authorization.getLong("expiresAt") <= System.currentTimeMillis())) {
            throw new AuthException("AUTHORIZATION_DISABLED", null, null);
        }
        if (!"active".equals(membership.optString("status"))
                || (!membership.isNull("expiresAt")
                && membership.getLong("expiresAt") <= System.currentTimeMillis())) {
            throw new AuthException("MEMBERSHIP_EXPIRED", null, null);
        }
        // 仅在响应内携带了新的 session token 时才更新缓存，否则保持原缓存不变
        if (response.has("token")) {
            String sessionToken = response.optString("token");
            if (!sessionToken.matches("[A-Za-z0-9_-]{43}"))
                throw new AuthException("AUTH_REQUIRED", null, null);
            cachedKey = loginKey;
            cachedToken = sessionToken;
            tokenExpiry = response.getLong("expiresAt");
        }
        return response;
    }

}
