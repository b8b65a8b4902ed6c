/*
 * Exercises MainActivity's WebChromeClient for file inputs and page permission requests. A chooser
 * either asks for the camera permission under request code 6102 and then starts the camera, or
 * starts a picker wrapped in a chooser intent. The result comes back to the page's callback
 * through onActivityResult under code 6101. Each test gets a new App on the detail page, and
 * answer records what that callback last received.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** File input by camera or picker, page permission requests, the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class FileInputTest {
    final App app = new App().open(App.DETAIL);
    final WebChromeClient chrome = shadowOf(app.activity.webView).getWebChromeClient();
    /**
     * Uri.EMPTY works as a sentinel that differs from null, so a test can tell a callback that was
     * never called apart from one called with null.
     */
    Uri[] answer = {Uri.EMPTY};

    void choose(WebChromeClient.FileChooserParams params) {
        answer = new Uri[] {Uri.EMPTY};
        // The lambda plays the page's ValueCallback and stores whatever array it is handed.
        chrome.onShowFileChooser(app.activity.webView, value -> answer = (Uri[]) value, params);
    }

    void result(int code, Intent data) {
        app.activity.onActivityResult(6101, code, data);
    }

    Intent picker() {
        // The picker is started inside a chooser, so its own intent is read from the chooser's
        // EXTRA_INTENT.
        return shadowOf(app.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void captureOpensTheCameraOnceCameraIsGranted() {
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "Camera";
        // Registering an activity for ACTION_IMAGE_CAPTURE gives the capture intent an activity to
        // resolve to.
        shadowOf(app.activity.getPackageManager()).addResolveInfoForIntent(capture, camera);
        // With the first params argument true, choosing asks for the camera permission before
        // anything is started.
        choose(Pages.params(true, 0, "image/*"));
        assertEquals(6102, shadowOf(app.activity).getLastRequestedPermission().requestCode);

        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission is granted in the shadow application before the result is delivered under
        // 6102. After that, the capture intent is started with an EXTRA_OUTPUT content URI under
        // the app's pictures root.
        app.activity.onRequestPermissionsResult(6102, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        Uri output = started.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.getAction());
        assertTrue(output.toString().matches("content://com\\.selvobex\\.studio\\.files/pictures/SHOPAPP-.*\\.jpg"));
        // RESULT_OK with no data answers the page with the camera's output URI and clears the
        // stored callback.
        result(Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] {output}, answer);
        assertNull(app.activity.filePathCallback);
    }

    @Test
    public void deniedCameraFallsBackToThePicker() {
        choose(Pages.params(true, 0));
        // A denial (grant result -1) shows a toast and starts the ACTION_OPEN_DOCUMENT picker
        // instead of the camera.
        app.activity.onRequestPermissionsResult(6102, new String[] {Manifest.permission.CAMERA}, new int[] {-1});
        assertEquals("没有相机权限，可以从手机选择图片", ShadowToast.getTextOfLatestToast());
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker().getAction());
    }

    @Test
    public void pickerTypesFollowTheAcceptList() {
        choose(Pages.params(false, WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, .PDF", "IMAGE/JPEG"));
        Intent picker = picker();
        assertEquals("image/*", picker.getType());
        assertArrayEquals(new String[] {"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Each chooser is cancelled before the next one is opened.
        result(Activity.RESULT_CANCELED, null);

        choose(Pages.params(false, 0, "image/png", "application/pdf"));
        assertEquals("*/*", picker().getType());
        result(Activity.RESULT_CANCELED, null);
        // A single type becomes the picker type itself with no EXTRA_MIME_TYPES list, and mode 0
        // leaves multiple selection off.
        choose(Pages.params(false, 0, "video/mp4"));
        picker = picker();
        assertEquals("video/mp4", picker.getType());
        assertFalse(picker.hasExtra(Intent.EXTRA_MIME_TYPES));
        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertEquals(Arrays.asList("*/*"), MainActivity.parseAcceptTypes(new String[] {null, ".zip"}));
    }

    @Test
    public void resultsComeFromClipDataThenDataThenCameraElseNull() {
        choose(Pages.params(false, 0));
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://x/0"));
        for (int i = 1; i < 25; i++) clip.addItem(new ClipData.Item(Uri.parse("content://x/" + i)));
        Intent both = new Intent().setData(Uri.parse("content://x/data"));
        both.setClipData(clip);
        app.activity.cameraImageUri = Uri.parse("content://x/camera");
        result(Activity.RESULT_OK, both);
        assertEquals(20, answer.length);
        assertEquals(Uri.parse("content://x/19"), answer[19]);

        choose(Pages.params(false, 0));
        app.activity.cameraImageUri = Uri.parse("content://x/camera");
        // With no clip data, the intent's data wins over the camera URI.
        result(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://x/data")));
        assertArrayEquals(new Uri[] {Uri.parse("content://x/data")}, answer);

        choose(Pages.params(false, 0));
        app.activity.cameraImageUri = Uri.parse("content://x/camera");
        // A cancelled result answers null even though data is present, and it also forgets the
        // camera URI.
        result(Activity.RESULT_CANCELED, new Intent().setData(Uri.parse("content://x/data")));
        assertNull(answer);
        assertNull(app.activity.cameraImageUri);
    }

    /**
     * A PermissionRequest stub that records its answer. "none" means neither grant nor deny was
     * called.
     */
    static final class Request extends PermissionRequest {
        final Uri origin;
        final String[] resources;
        String answer = "none";

        Request(String origin, String... resources) {
            this.origin = Uri.parse(origin);
            this.resources = resources;
        }

        public Uri getOrigin() { return origin; }
        public String[] getResources() { return resources; }
        public void grant(String[] granted) { answer = "granted " + Arrays.toString(granted); }
        public void deny() { answer = "denied"; }
    }

    String ask(Request request) {
        chrome.onPermissionRequest(request);
        return request.answer;
    }

    @Test
    public void pagesGetTheCameraOnlyFromTrustedOriginsWithTheAppsPermission() {
        // Without the app's camera permission the page is denied, and the app asks for that
        // permission under 6102.
        assertEquals("denied", ask(new Request("https://storefront.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
        assertEquals(6102, shadowOf(app.activity).getLastRequestedPermission().requestCode);
        shadowOf(app.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Once the permission is granted, a subdomain of the storefront origin gets exactly the
        // video capture resource.
        assertEquals("granted [" + PermissionRequest.RESOURCE_VIDEO_CAPTURE + "]",
            ask(new Request("https://shop.storefront.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
        // Still denied when audio is asked along with video, when the origin carries an explicit
        // port, and when no resource is asked.
        assertEquals("denied", ask(new Request("https://storefront.example",
            PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)));
        assertEquals("denied", ask(new Request("https://storefront.example:8443", PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
        assertEquals("denied", ask(new Request("https://storefront.example")));
    }
}
