/*
 * Drives MainActivity's WebView clients directly with hand-built requests to check several
 * behaviours: which URLs the detail route serves, where navigations go, the back button and the
 * bridge script on page loads, the load-error dialog, back handling, saved state and teardown.
 * Each test gets a fresh App opened on the detail page, because JUnit builds a new instance per
 * test. The route, navigate and Pages helpers feed requests to the client taken from the WebView's
 * shadow.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.chromium.support_lib_glue.ProviderFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The detail route, navigation, the page lifecycle, back, saved state, destroy. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /**
     * Prefix of the detail route; the tests append asset names to it.
     */
    static final String ROUTE = "https://storefront.example/__app_android_detail__/";
    final App app = new App().open(App.DETAIL);
    final WebView view = app.activity.webView;
    final WebViewClient client = shadowOf(view).getWebViewClient();

    /**
     * A host-lookup failure, which is the kind of load error that should raise the error dialog.
     */
    static final WebResourceError OFFLINE = new WebResourceError() {
        public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
        public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
    };

    /**
     * Sends a main-frame request to the client; null means the client leaves the load to the
     * network.
     */
    WebResourceResponse route(String url, String method) {
        return client.shouldInterceptRequest(view, Pages.request(url, method, true));
    }

    @Test
    public void theDetailRouteServesAppAssetsOnly() throws Exception {
        // The index page must carry no-store so it is never served from cache.
        WebResourceResponse page = route(ROUTE + "index.html", "GET");
        assertEquals("no-store", page.getResponseHeaders().get("Cache-Control"));
        WebResourceResponse script = route(ROUTE + "mobile-bridge.js", "GET");
        assertEquals(200, script.getStatusCode());
        assertEquals("text/javascript", script.getMimeType());
        assertTrue(new String(script.getData().readAllBytes()).contains("window.topideaMobile"));
        // A missing file, a parent-directory step, a doubled slash, an encoded space and the bare
        // prefix each get a 404 rather than falling through.
        for (String path : new String[] {"missing.html", "../mobile-bridge.js", "/index.html", "index%20.html", ""}) {
            assertEquals(path, 404, route(ROUTE + path, "GET").getStatusCode());
        }
        // The same path is left alone on another path, on http, on a subdomain, or with an
        // explicit :443, so only the exact prefix is served.
        for (String url : new String[] {"https://storefront.example/index.html", "http://storefront.example/__app_android_detail__/index.html",
            "https://cdn.storefront.example/__app_android_detail__/index.html", "https://storefront.example:443/__app_android_detail__/index.html"}) {
            assertNull(url, route(url, "GET"));
        }
        assertNull(route(ROUTE + "index.html", "POST"));
    }

    /**
     * True means the client took the load away from the WebView.
     */
    boolean navigate(String url, boolean mainFrame) {
        return client.shouldOverrideUrlLoading(view, Pages.request(url, "GET", mainFrame));
    }

    @Test
    public void navigationKeepsTrustedPagesOpensListedSchemesOutsideAndBlocksTheRest() {
        assertFalse(navigate("https://m.storefront.example/p/1", true));
        // Each of these leaves the WebView and starts an activity with the exact URL;
        // getNextStartedActivity consumes the intent, so each pass checks only its own.
        for (String url : new String[] {"https://other.example/", "http://storefront.example/", "tel:10086",
            "mailto:a@b.example", "weixin://dl", "alipays://platformapi", "market://details?id=x"}) {
            assertTrue(url, navigate(url, true));
            assertEquals(url, shadowOf(app.activity).getNextStartedActivity().getDataString());
        }
        // intent: and file: URLs are swallowed, and no activity is started for either.
        assertTrue(navigate("intent://x#Intent;end", true));
        assertTrue(navigate("file:///sdcard/a.html", true));
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        // Subframes load in place for https and about:blank; only plain http is stopped.
        assertFalse(navigate("https://ads.example/frame", false));
        assertFalse(navigate("about:blank", false));
        assertTrue(navigate("http://ads.example/frame", false));
    }

    @Test
    public void pagesSetActiveTheBackButtonAndGetTheScriptWhenTrusted() {
        // Opening the detail page sets active, hides the back button and evaluates the bridge
        // script.
        assertTrue(app.activity.active);
        assertEquals(View.GONE, app.activity.detailBackButton.getVisibility());
        assertEquals(app.activity.bridgeScript, shadowOf(view).getLastEvaluatedJavascript());
        // A non-storefront page clears active and shows the back button; a storefront page sets
        // active again, but the button stays visible because it is not the detail page.
        app.open("https://elsewhere.example/");
        assertFalse(app.activity.active);
        assertEquals(View.VISIBLE, app.activity.detailBackButton.getVisibility());
        app.open("https://storefront.example/m/");
        assertTrue(app.activity.active);
        assertEquals(View.VISIBLE, app.activity.detailBackButton.getVisibility());
        // isDetailPage needs an exact match: a trailing character, a port or user info each fail.
        assertTrue(MainActivity.isDetailPage(App.DETAIL));
        assertFalse(MainActivity.isDetailPage(App.DETAIL + "x"));
        assertFalse(MainActivity.isDetailPage("https://storefront.example:8443/__app_android_detail__/index.html"));
        assertFalse(MainActivity.isDetailPage("https://u@storefront.example/__app_android_detail__/index.html"));
    }

    @Test
    public void loadErrorsShowOneDialogThatReopensOrGoesBack() throws Exception {
        // The first four errors come from another host, a subframe, a POST and an HTTP 404, and
        // none of them may open a dialog.
        String failed = "https://storefront.example/m/";
        client.onReceivedError(view, Pages.request("https://other.example/", "GET", true), OFFLINE);
        client.onReceivedError(view, Pages.request(failed, "GET", false), OFFLINE);
        client.onReceivedError(view, Pages.request(failed, "POST", true), OFFLINE);
        client.onReceivedHttpError(view, Pages.get(failed), new WebResourceResponse("text/html", null, 404, "Not Found", null, null));
        assertNull(app.activity.errorDialog);
        client.onReceivedError(view, Pages.get(failed), OFFLINE);
        AlertDialog dialog = app.activity.errorDialog;
        // A second error while the dialog is up keeps the same dialog, so only one is ever shown.
        client.onReceivedHttpError(view, Pages.get(failed), new WebResourceResponse("text/html", null, 503, "Busy", null, null));
        assertEquals(dialog, app.activity.errorDialog);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        // The positive button reloads the URL that failed and clears the dialog field.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.settle();
        assertEquals(failed, app.loaded());
        assertNull(app.activity.errorDialog);

        app.open("https://storefront.example/m/next");
        client.onReceivedError(view, Pages.get(failed), OFFLINE);
        // The negative button goes back, which lands on the detail page.
        app.activity.errorDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.settle();
        assertEquals(App.DETAIL, view.getUrl());
    }

    @Test
    public void backButtonReturnsToTheNearestDetailPageOrItsEntry() {
        // The history becomes detail, m/a, detail, m/b, m/c at indexes 0 to 4, so going back from
        // m/c should stop on the detail entry at index 2.
        app.open("https://storefront.example/m/a").open(App.DETAIL).open("https://storefront.example/m/b")
            .open("https://storefront.example/m/c");
        app.activity.detailBackButton.performClick();
        assertEquals(App.DETAIL, view.getUrl());
        assertEquals(2, view.copyBackForwardList().getCurrentIndex());

        // With no detail entry behind m/a, the button is expected to load the detail page itself.
        App fresh = new App().open("https://storefront.example/m/a");
        fresh.activity.detailBackButton.performClick();
        assertEquals(App.DETAIL, fresh.loaded());
    }

    @Test
    public void systemBackWalksHistoryOffTheDetailPageAndStateIsRestored() {
        app.open("https://storefront.example/m/a");
        // System back walks the history back to the detail page, and back on the detail page
        // finishes the activity.
        app.activity.onBackPressed();
        assertEquals(App.DETAIL, view.getUrl());
        app.activity.onBackPressed();
        assertTrue(app.activity.isFinishing());

        // A second activity built from the saved Bundle must come back on the pushed URL.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(first.get().webView).pushEntryToHistory("https://storefront.example/m/saved");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals("https://storefront.example/m/saved", again.webView.getUrl());
    }

    @Test
    public void destroyAnswersTheChooserRemovesTheListenerAndStops() {
        // Starts as a non-null marker, so a null afterwards proves that destroy answered the
        // pending chooser with null.
        Object[] answer = {"none"};
        shadowOf(view).getWebChromeClient().onShowFileChooser(view, value -> answer[0] = value,
            Pages.params(false, 0));
        app.activity.onDestroy();
        assertNull(answer[0]);
        // Destroy must also unregister the SelvobexAndroid listener, destroy the WebView and shut
        // down the executor.
        assertFalse(ProviderFactory.provider(view).listeners.containsKey("SelvobexAndroid"));
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertTrue(app.activity.executor.isShutdown());
    }
}
