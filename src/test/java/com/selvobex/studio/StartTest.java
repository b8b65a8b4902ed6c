/*
 * Creates MainActivity once through Robolectric, collects what the start shows and prints it, then
 * asserts each item: the detail page loaded, the back button hidden, the user-agent suffix, the
 * origin rules of the SelvobexAndroid listener, the bridge script, and the detail route serving
 * index.html as HTML. The provider is looked up per WebView through ProviderFactory, so the
 * listener seen here is the one the activity registered.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import java.util.Arrays;

import org.chromium.support_lib_glue.ProviderFactory;
import org.chromium.support_lib_glue.Provider;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, as Robolectric creates MainActivity; prints what the start shows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsTheDetailPage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String loaded = shadowOf(activity.webView).getLastLoadedUrl();
        Provider provider = ProviderFactory.provider(activity.webView);
        // Passes the request straight to the client, as the WebView would, to check that the route
        // answers with a body.
        WebResourceResponse page = activity.webView.getWebViewClient().shouldInterceptRequest(activity.webView,
            Pages.get("https://storefront.example/__app_android_detail__/index.html"));
        System.out.println("loaded URL: " + loaded);
        System.out.println("back button visible: " + (activity.detailBackButton.getVisibility() == View.VISIBLE));
        System.out.println("SelvobexAndroid listener registered: " + provider.listeners.containsKey("SelvobexAndroid")
            + " for " + Arrays.toString(provider.originRules.get("SelvobexAndroid")));
        System.out.println("detail route index.html: " + page.getStatusCode() + " " + page.getMimeType());
        System.out.println("user agent: " + activity.webView.getSettings().getUserAgentString());

        assertEquals("https://storefront.example/__app_android_detail__/index.html", loaded);
        assertEquals(View.GONE, activity.detailBackButton.getVisibility());
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith(" SHOPAPP-Android/0.8.41"));
        // Sorted before comparing, so the order in which the activity lists the origins does not
        // matter.
        String[] origins = provider.originRules.get("SelvobexAndroid");
        Arrays.sort(origins);
        assertArrayEquals(new String[] {"https://*.storefront.example", "https://signin.example",
            "https://storefront.example"}, origins);
        assertTrue(activity.bridgeScript.contains("window.topideaMobile"));
        assertEquals(200, page.getStatusCode());
        assertEquals("text/html", page.getMimeType());
        assertNotNull(page.getData());
    }
}
