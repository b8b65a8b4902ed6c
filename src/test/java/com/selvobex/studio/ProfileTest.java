/*
 * Checks three things: the profile file is written in the background after a delay once the
 * activity starts, install result codes and errors pass through ResultDispatcher to the broadcast
 * result and the ProfileInstaller log, and FileHeader round-trips a fixed 24-byte record.
 * broadcast registers a Receiver, sends it an ordered broadcast and idles the main looper so a
 * final receiver can read the result code.
 */
package com.selvobex.studio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.util.Log;

import androidx.profileinstaller.ProfileInstallReceiver;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import support.FileHeader;
import support.ResultDispatcher;
import support.ResultOwner;
import support.WebViewCallbackAdapter;

/** The profile write after the first frame, result codes, and FileHeader's record. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void theProfileIsWrittenInTheBackgroundAfterTheFirstFrame() throws Exception {
        App app = new App();
        File written = new File(app.activity.getFilesDir(), "profileInstalled");
        // After 4.9 s of main-looper time the file must still be missing; after another 1.2 s the
        // write has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(written.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        // The write runs on another thread, so this polls up to 100 × 50 ms, which is 5 s, before
        // the assertion.
        for (int wait = 0; wait < 100 && !written.exists(); wait++) Thread.sleep(50);
        assertTrue(written.exists());
        assertEquals("Installing profile for com.selvobex.studio", ShadowLog.getLogsForTag("ProfileInstaller").get(0).msg);
    }

    /** A ProfileInstallReceiver whose broadcast hands code and data to the app's callback. */
    static final class Receiver extends ProfileInstallReceiver {
        /**
         * The code and data that each onReceive hands to ResultDispatcher; tests set them before
         * each broadcast.
         */
        int code;
        Serializable data;

        @Override
        public void onReceive(Context context, Intent intent) {
            new ResultDispatcher(new ResultOwner(new WebViewCallbackAdapter(this)), code, data).run();
        }
    }

    int broadcast(Receiver receiver) {
        Context context = RuntimeEnvironment.getApplication();
        context.registerReceiver(receiver, new IntentFilter("profile.test"), Context.RECEIVER_NOT_EXPORTED);
        // Keeps -1 unless the final receiver runs, so a broadcast that was never delivered cannot
        // pass as code 2 or 7.
        int[] result = {-1};
        context.sendOrderedBroadcast(new Intent("profile.test").setPackage(context.getPackageName()), null,
            new BroadcastReceiver() {
                @Override public void onReceive(Context c, Intent i) { result[0] = getResultCode(); }
            }, null, 0, null, null);
        // Ordered broadcasts are delivered on the main looper, which must be idled before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    @Test
    public void resultsReachTheReceiverAndTheLog() {
        Receiver receiver = new Receiver();
        receiver.code = 2;
        assertEquals(2, broadcast(receiver));
        receiver.code = 7;
        receiver.data = new IOException("disk");
        assertEquals(7, broadcast(receiver));
        // The IOException run must add an ERROR entry at index 1 of the ProfileInstaller log that
        // carries that same exception.
        ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ProfileInstaller").get(1);
        assertEquals(Log.ERROR, logged.type);
        assertEquals("RESULT_IO_EXCEPTION", logged.msg);
        assertEquals(receiver.data, logged.throwable);
    }

    @Test
    public void fileHeaderIsA24ByteRecord() throws Exception {
        File file = File.createTempFile("header", ".dat");
        FileHeader header = new FileHeader(3, 1, 1_797_000_000_000L, 4096L);
        header.write(file);
        assertEquals(24, file.length());
        assertEquals(header, FileHeader.read(file));
        // Twenty zero bytes are shorter than the record, so read must fail with EOFException.
        Files.write(file.toPath(), new byte[20]);
        try {
            FileHeader.read(file);
            throw new AssertionError("a short file was read");
        } catch (EOFException expected) {
        }
    }
}
