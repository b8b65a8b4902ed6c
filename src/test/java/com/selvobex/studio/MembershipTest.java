/*
 * Runs AuthClient against the test AuthServer, whose replies each test shapes through
 * membershipEnd, authorizationEnd and sessionToken, fields that PaidServer reads. code turns
 * authorize's outcome into "OK" or the AuthException code. server.requests records each call the
 * server gets, so tests can check when a cached session is reused or renewed. Membership checks
 * made through the bridge are also followed to the reply the page receives.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.webview.AuthClient;
import app.webview.AuthException;

import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.chromium.support_lib_glue.ReplyProxy;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AuthServer;

/** The membership check against the authorization server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MembershipTest {
    static final String TOKEN = "website-token-1";
    final Context context = RuntimeEnvironment.getApplication();
    AuthServer server;
    long membershipEnd;
    long authorizationEnd;
    String sessionToken;

    /** The server as a test sets it: the membership paid until membershipEnd (0: unpaid). */
    class PaidServer extends AuthServer {
        PaidServer() throws Exception { }

        /**
         * With membershipEnd at 0 the server's own membership is used, and the bridge test expects
         * that to be refused with MEMBERSHIP_EXPIRED.
         */
        @Override protected JSONObject membership(String userId) throws JSONException {
            return membershipEnd == 0 ? super.membership(userId)
                : new JSONObject().put("status", "active").put("expiresAt", membershipEnd);
        }

        @Override protected JSONObject authorization(String userId) throws JSONException {
            return authorizationEnd == 0 ? super.authorization(userId)
                : new JSONObject().put("enabled", true).put("expiresAt", authorizationEnd);
        }

        /**
         * A set sessionToken replaces the token the server issues, so a test can hand the client a
         * token of a chosen form.
         */
        @Override protected String newToken() {
            return sessionToken == null ? super.newToken() : sessionToken;
        }
    }

    @Before
    public void startServer() throws Exception {
        // AuthClient keeps its server address and cached session in static fields, which outlive a
        // test. Each test therefore points them at a new server and clears the cache, so no
        // earlier session is reused. Setting the default SSL socket factory makes
        // HttpsURLConnection use the server's client context.
        server = new PaidServer();
        server.accounts.put(TOKEN, "u1");
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext.getSocketFactory());
        AuthClient.server = server.url();
        AuthClient.cachedKey = "";
        AuthClient.cachedToken = "";
        AuthClient.tokenExpiry = 0;
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Returns "OK" when authorize completes, or the error's code when it throws AuthException.
     */
    String code(String token, String userId) throws Exception {
        try {
            AuthClient.authorize(context, token, userId);
            return "OK";
        } catch (AuthException error) {
            return error.code;
        }
    }

    @Test
    public void detailMembershipRepliesThroughTheBridge() throws Exception {
        App app = new App().open(App.DETAIL);
        String ask = "{\"action\":\"detailMembership\",\"id\":\"m1\",\"websiteToken\":\"" + TOKEN + "\",\"userId\":\"u1\"}";
        ReplyProxy unpaid = app.post(ask);
        app.settle();
        assertEquals(Arrays.asList("{\"action\":\"detailMembership\",\"id\":\"m1\",\"ok\":false,\"code\":\"MEMBERSHIP_EXPIRED\"}"),
            unpaid.replies);

        // With membership paid for a minute, both requests get ok replies and the two replies are
        // identical. The server sees three requests in all, and the third is a "me" session check.
        membershipEnd = System.currentTimeMillis() + 60_000;
        ReplyProxy paid = app.post(ask);
        ReplyProxy again = app.post(ask);
        app.settle();
        JSONObject reply = new JSONObject(paid.replies.get(0));
        assertTrue(reply.getBoolean("ok"));
        assertEquals("m1", reply.getString("id"));
        assertEquals("active", reply.getJSONObject("membership").getString("status"));
        assertEquals(paid.replies, again.replies);
        assertEquals("me", server.requests.get(2));
        assertEquals(3, server.requests.size());
    }

    @Test
    public void identityAndReachabilityErrors() throws Exception {
        // An unknown website token and a known token with the wrong user id both give
        // AUTH_REQUIRED.
        assertEquals("AUTH_REQUIRED", code("unknown-token", "u1"));
        assertEquals("AUTH_REQUIRED", code(TOKEN, "u2"));
        // Port 1 on the loopback address serves as a server that is not reached, and the page gets
        // NETWORK_ERROR with its id.
        AuthClient.server = "https://127.0.0.1:1";
        App app = new App().open(App.DETAIL);
        ReplyProxy unreachable = app.post("{\"action\":\"detailMembership\",\"id\":\"m2\",\"websiteToken\":\"" + TOKEN
            + "\",\"userId\":\"u1\"}");
        app.settle();
        assertEquals(Arrays.asList("{\"action\":\"detailMembership\",\"id\":\"m2\",\"ok\":false,\"code\":\"NETWORK_ERROR\"}"),
            unreachable.replies);
    }

    @Test
    public void cachedSessionIsReusedAndRenewedWhenTheServerForgetsIt() throws Exception {
        membershipEnd = System.currentTimeMillis() + 60_000;
        // Trace: the first call logs in (requests[0]), and the second reuses the cached session
        // with one "me" check. After the server forgets its sessions, the third call's "me" check
        // fails and it logs in again. That gives [login, me, me, login].
        assertEquals("OK", code(TOKEN, "u1"));
        assertEquals("OK", code(TOKEN, "u1"));
        server.sessions.clear();
        assertEquals("OK", code(TOKEN, "u1"));
        String loginId = server.requests.get(0);
        assertEquals(Arrays.asList(loginId, "me", "me", loginId), server.requests);
        server.accounts.put("website-token-2", "u2");
        // A second account's login request differs from the first account's login entry.
        assertEquals("OK", code("website-token-2", "u2"));
        assertNotEquals(loginId, server.requests.get(4));
    }

    @Test
    public void expiredAuthorizationOrMembershipAndBadTokensAreRefused() throws Exception {
        membershipEnd = System.currentTimeMillis() - 1;
        authorizationEnd = System.currentTimeMillis() + 60_000;
        // A valid authorization with a past membership gives MEMBERSHIP_EXPIRED. Once
        // authorization is past as well, AUTHORIZATION_DISABLED is the code returned.
        assertEquals("MEMBERSHIP_EXPIRED", code(TOKEN, "u1"));
        authorizationEnd = System.currentTimeMillis() - 1;
        assertEquals("AUTHORIZATION_DISABLED", code(TOKEN, "u1"));
        authorizationEnd = 0;
        membershipEnd = System.currentTimeMillis() + 60_000;
        // A session token "short-token" from the server is refused with AUTH_REQUIRED and must not
        // be left in AuthClient's cache.
        sessionToken = "short-token";
        assertEquals("AUTH_REQUIRED", code(TOKEN, "u1"));
        if (!AuthClient.cachedToken.isEmpty()) fail("a malformed session token was cached");
    }
}
