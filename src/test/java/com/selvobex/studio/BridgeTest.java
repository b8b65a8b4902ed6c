/*
 * Drives page messages through the provider's listener for the SelvobexAndroid object and checks
 * what MainActivity does with each one: the URL it loads, the activity it starts, or the replies
 * left on the returned ReplyProxy. Each test builds a fresh App on the detail page. Membership
 * replies are produced by background work, so those tests call settle before reading replies.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.chromium.support_lib_glue.ReplyProxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Page messages through the WebView provider's listener to the app's actions. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    static final String LOGIN = "https://storefront.example/m/?app=android#/denglu";
    static final String OPEN_LOGIN = "{\"action\":\"openLogin\"}";

    /**
     * Builds a detailMembership message. id is spliced in as raw JSON, so callers pass it already
     * quoted: membership("\"m1\"") gives "id":"m1", and an unquoted argument would make a number
     * or broken JSON.
     */
    static String membership(String id) {
        return "{\"action\":\"detailMembership\",\"id\":" + id + ",\"websiteToken\":\"short\",\"userId\":\"u1\"}";
    }

    @Test
    public void pageMessagesReachTheAppAndMembershipRepliesComeBack() throws Exception {
        App app = new App().open(App.DETAIL);
        app.post(OPEN_LOGIN);
        assertEquals(LOGIN, app.loaded());

        // The page is reopened on the detail page first, because openLogin has just moved the last
        // load to LOGIN.
        ReplyProxy reply = app.open(App.DETAIL).post(membership("\"m1\""));
        app.settle();
        // With website token "short", the page gets exactly one failure reply that echoes the
        // request's id and carries AUTH_REQUIRED.
        assertEquals(Arrays.asList("{\"action\":\"detailMembership\",\"id\":\"m1\",\"ok\":false,\"code\":\"AUTH_REQUIRED\"}"),
            reply.replies);
    }

    @Test
    public void navigationActionsActOnlyOnTheDetailPage() throws Exception {
        App app = new App().open(App.DETAIL);
        app.post("{\"action\":\"openRecharge\"}");
        assertEquals("https://storefront.example/m/?app=android&lk_zhifu=1#/zhanghu", app.loaded());
        app.open(App.DETAIL).post("{\"action\":\"openAccount\"}");
        assertEquals("https://storefront.example/m/?app=android#/zhanghu", app.loaded());
        // From LOGIN, openAccount leaves the last loaded URL at LOGIN, which shows the action is
        // ignored away from the detail page.
        app.open(LOGIN).post("{\"action\":\"openAccount\"}");
        assertEquals(LOGIN, app.loaded());
    }

    @Test
    public void openExternalOpensListedSchemesOnly() throws Exception {
        App app = new App().open(App.DETAIL);
        // A javascript: URL starts no activity. tel: is opened by an ACTION_VIEW intent whose only
        // category is BROWSABLE.
        app.post("{\"action\":\"openExternal\",\"url\":\"javascript:alert(1)\"}");
        app.settle();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        app.post("{\"action\":\"openExternal\",\"url\":\"tel:10086\"}");
        app.settle();
        Intent opened = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("tel:10086", opened.getDataString());
        assertEquals(Collections.singleton(Intent.CATEGORY_BROWSABLE), opened.getCategories());
    }

    @Test
    public void messagesOutsideATrustedActiveMainFrameAreDropped() throws Exception {
        App app = new App().open(App.DETAIL);
        // Each of these is dropped: a subframe, a host that only starts with the storefront name,
        // plain http, a JSON array instead of an object, and a byte message. The detail page stays
        // the last load.
        app.post("https://storefront.example", false, OPEN_LOGIN);
        app.post("https://storefront.example.evil.test", true, OPEN_LOGIN);
        app.post("http://storefront.example", true, OPEN_LOGIN);
        app.post("[\"openLogin\"]");
        app.post("https://storefront.example", true, OPEN_LOGIN.getBytes());
        assertEquals(App.DETAIL, app.loaded());

        app.open("https://elsewhere.example/").open(App.DETAIL);
        // With the activity marked inactive, even a main-frame message from the storefront origin
        // is ignored.
        app.activity.active = false;
        app.post(OPEN_LOGIN);
        assertEquals(App.DETAIL, app.loaded());
    }

    @Test
    public void detailMembershipNeedsAnIdAndATrustedPage() throws Exception {
        App app = new App().open(App.DETAIL);
        ReplyProxy spaced = app.post(membership("\"m 1\""));
        ReplyProxy missing = app.post("{\"action\":\"detailMembership\",\"websiteToken\":\"short\",\"userId\":\"u1\"}");
        // Ids at the edge: an 80-character id gets one reply and an 81-character id gets none. An
        // id with a space and a missing id also get none, so a dropped request gets no error reply
        // either.
        ReplyProxy longest = app.post(membership("\"" + "a".repeat(80) + "\""));
        ReplyProxy tooLong = app.post(membership("\"" + "a".repeat(81) + "\""));
        // Loading another origin means the next membership request comes from a page off the
        // storefront origin.
        app.activity.webView.loadUrl("https://elsewhere.example/");
        ReplyProxy untrustedPage = app.post(membership("\"m2\""));
        app.settle();
        assertEquals(1, longest.replies.size());
        assertEquals(0, spaced.replies.size() + missing.replies.size() + tooLong.replies.size()
            + untrustedPage.replies.size());
    }
}
