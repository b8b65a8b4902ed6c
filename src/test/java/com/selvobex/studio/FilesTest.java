/*
 * Checks how page files leave the app. Downloads from the WebView's DownloadListener go to
 * DownloadManager, with headers and a destination folder chosen by type, while blob URLs go back
 * to the page as a fetch script. saveBase64 and shareBase64 messages are decoded and written
 * through MediaStore or the cache directory. On SDK 28, downloads and saves are queued until the
 * storage permission result arrives under request code 6103. Toast texts tell each outcome apart.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import support.WebViewCallbackAdapter;

/** Page downloads, saving, sharing, and the storage permission's result. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    final App app = new App().open(App.DETAIL);
    final DownloadListener downloads = shadowOf(app.activity.webView).getDownloadListener();
    final ShadowDownloadManager manager =
        shadowOf((DownloadManager) app.activity.getSystemService(Context.DOWNLOAD_SERVICE));

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    ShadowDownloadManager.ShadowRequest download(int id) {
        return shadowOf(manager.getRequest(id));
    }

    /**
     * Returns the value of the first header with that name, or null when the request has none.
     */
    static String header(ShadowDownloadManager.ShadowRequest request, String name) {
        for (Pair<String, String> header : request.getRequestHeaders()) if (header.first.equals(name)) return header.second;
        return null;
    }

    @Test
    public void pageDownloadsGoToDownloadManagerOrThroughTheBridgeScript() {
        // Cookies are set for both hosts, but only the storefront download is expected to carry
        // its cookie.
        CookieManager.getInstance().setCookie("https://storefront.example", "sid=1");
        CookieManager.getInstance().setCookie("https://cdn.example", "track=1");
        // The Content-Disposition file name "a:b.png" is kept as the title, while the destination
        // replaces the colon. It becomes a_b.png under Pictures/SHOPAPP, the folder chosen from
        // the image/png type.
        downloads.onDownloadStart("https://storefront.example/f/photo.png", "UA/1",
            "attachment; filename=\"a:b.png\"", "image/png", 10);
        downloads.onDownloadStart("https://cdn.example/manual.pdf", "UA/1", null, "application/pdf", 10);
        assertEquals("a:b.png", download(0).getTitle().toString());
        assertTrue(download(0).getDestination().getPath().endsWith("/Pictures/SHOPAPP/a_b.png"));
        assertEquals("UA/1", header(download(0), "User-Agent"));
        assertEquals("sid=1", header(download(0), "Cookie"));
        // The PDF goes under Download/SHOPAPP and is sent with no Cookie header, even though
        // cdn.example has a cookie set.
        assertTrue(download(1).getDestination().getPath().endsWith("/Download/SHOPAPP/manual.pdf"));
        assertEquals(null, header(download(1), "Cookie"));
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast());

        // A blob: URL is not handed to DownloadManager. Instead the page gets a script that
        // fetches the blob, with its slashes JSON-escaped, and passes the result to
        // window.topideaMobile.saveFile. The request count stays at 2.
        downloads.onDownloadStart("blob:https://storefront.example/1f2e", "UA/1", null, "image/jpeg", 10);
        String script = shadowOf(app.activity.webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("fetch(\"blob:https:\\/\\/storefront.example\\/1f2e\")"));
        assertTrue(script.contains("window.topideaMobile.saveFile(b,"));
        assertEquals(2, manager.getRequestCount());
    }

    @Test
    public void saveBase64WritesThroughMediaStore() throws Exception {
        // The base64 value contains an escaped line break, and the save still succeeds into the
        // Downloads collection.
        app.post("{\"action\":\"saveBase64\",\"fileName\":\"notes.txt\",\"mimeType\":\"text/plain\",\"value\":\"aGVs\\nbG8=\"}");
        app.settle();
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        // An empty file name with image/png gets a generated name: SHOPAPP-, eight digits, a dash,
        // six digits and .png. That file goes to the images collection.
        app.post("{\"action\":\"saveBase64\",\"fileName\":\"\",\"mimeType\":\"image/png\",\"value\":\"iVBORw0K\"}");
        app.settle();
        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        ShadowContentResolver resolver = shadowOf(app.activity.getContentResolver());
        List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
        ContentValues text = inserts.get(0).getContentValues();
        assertEquals(MediaStore.Downloads.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("notes.txt", text.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download/SHOPAPP", text.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        ContentValues image = inserts.get(1).getContentValues();
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(1).getUri());
        assertTrue(image.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("SHOPAPP-\\d{8}-\\d{6}\\.png"));
        // Each successful save is one insert followed by one update, so two saves give two of
        // each.
        assertEquals(2, resolver.getUpdateStatements().size());

        // A value that is not base64 fails with a toast. A value of 140,000,001 characters passed
        // straight to saveFile is refused as too large. Neither adds an insert, so the count stays
        // at 2.
        app.post("{\"action\":\"saveBase64\",\"fileName\":\"x.bin\",\"value\":\"%%%\"}");
        app.settle();
        assertEquals("文件保存失败", ShadowToast.getTextOfLatestToast());
        new WebViewCallbackAdapter(app.activity).saveFile("big.bin", "", "A".repeat(140_000_001));
        app.settle();
        assertEquals("文件过大，请使用下载功能保存", ShadowToast.getTextOfLatestToast());
        assertEquals(2, resolver.getInsertStatements().size());
    }

    @Test
    public void sharingOpensTheChooser() throws Exception {
        // shareText puts text and url on separate lines in EXTRA_TEXT, with title as the subject.
        app.post("{\"action\":\"shareText\",\"text\":\"看看这个\",\"url\":\"https://storefront.example/p/1\",\"title\":\"好物\"}");
        app.settle();
        Intent text = shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("看看这个\nhttps://storefront.example/p/1", text.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("好物", text.getStringExtra(Intent.EXTRA_SUBJECT));

        // The slash in "a/b.txt" becomes an underscore, and the empty MIME type falls back to
        // application/octet-stream. The decoded bytes are written to shared/a_b.txt in the cache
        // directory and shared as a FileProvider URI with read permission.
        app.post("{\"action\":\"shareBase64\",\"fileName\":\"a/b.txt\",\"mimeType\":\"\",\"value\":\"aGVsbG8=\"}");
        app.settle();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        Intent file = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SHOPAPP", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/octet-stream", file.getType());
        assertEquals(Uri.parse("content://com.selvobex.studio.files/shared/a_b.txt"), file.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("hello", Files.readString(new File(app.activity.getCacheDir(), "shared/a_b.txt").toPath()));
    }

    @Test
    public void onAndroid9DownloadsAndSavesWaitForStoragePermission() throws Exception {
        // At SDK 28 a listener download, a bridge download and a save all wait on the storage
        // permission. There is one request under 6103, two queued downloads, and nothing started
        // yet.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        downloads.onDownloadStart("https://storefront.example/f/a.zip", "UA/1", null, "application/zip", 10);
        app.post("{\"action\":\"download\",\"url\":\"https://storefront.example/f/b.zip\",\"fileName\":\"b.zip\"}");
        app.post("{\"action\":\"saveBase64\",\"fileName\":\"c.txt\",\"mimeType\":\"text/plain\",\"value\":\"aGk=\"}");
        app.settle();
        assertEquals(6103, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        assertEquals(2, app.activity.pendingDownloads.size());
        assertEquals(0, manager.getRequestCount());

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the grant the result releases the queue: both downloads start, the save completes,
        // and the pending flag is cleared.
        app.activity.onRequestPermissionsResult(6103, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {0});
        app.settle();
        assertEquals(2, manager.getRequestCount());
        assertEquals("已保存到下载目录", ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.storagePermissionPending);

        shadowOf(app.activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A new download queues again. The denial then shows a toast and empties the queue without
        // starting anything, so the request count stays at 2.
        downloads.onDownloadStart("https://storefront.example/f/d.zip", "UA/1", null, "application/zip", 10);
        app.activity.onRequestPermissionsResult(6103, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {-1});
        app.settle();
        assertEquals("未获得保存权限", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.activity.pendingDownloads.size());
        assertEquals(2, manager.getRequestCount());
    }
}
