package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the app's actions rest on: file names, trusted URLs and the detail page. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void fileNamesAreDecodedStrippedOfSeparatorsAndCutFromTheFront() {
        assertEquals("a_b.png", MainActivity.sanitizeFileName("a%2Fb.png"));
        assertEquals("100%.txt", MainActivity.sanitizeFileName("100%.txt"));
        assertEquals("x_y_z_.jpg", MainActivity.sanitizeFileName("  x\\y:z\u0007.jpg "));
        assertEquals("_", MainActivity.sanitizeFileName(" / "));
        assertTrue(MainActivity.sanitizeFileName(null).matches("SHOPAPP-\\d{8}-\\d{6}\\.bin"));
        String cut = MainActivity.sanitizeFileName("n".repeat(200) + ".pdf");
        assertEquals(120, cut.length());
        assertTrue(cut.endsWith("n.pdf"));
    }

    @Test
    public void onlyHttpsStorefrontAndSigninHostsAreTrusted() {
        for (String url : new String[] {"https://storefront.example/a", "https://M.Storefront.Example:443/",
            "https://signin.example"}) {
            assertTrue(url, MainActivity.isTrustedUrl(Uri.parse(url)));
        }
        for (String url : new String[] {"http://storefront.example/", "https://evilstorefront.example/",
            "https://user@storefront.example/", "https://storefront.example:8443/", "https://a.signin.example/",
            "storefront.example"}) {
            assertFalse(url, MainActivity.isTrustedUrl(Uri.parse(url)));
        }
        assertFalse(MainActivity.isTrustedUrl(null));
    }
}
