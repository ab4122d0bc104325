/*
 * Helpers shared by the Robolectric tests: polling the main looper until a condition holds,
 * writing JPEG fixtures with a chosen EXIF orientation, and finding a local port with no listener.
 */
package com.fenrovan.spot;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

public class TestSupport {

    /**
     * Runs the main looper, where background tasks post their results, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Deadline of 20 seconds; past it, fail throws AssertionError and ends the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The short sleep lets worker threads make progress before the next drain of the main
            // looper.
            Thread.sleep(10);
        }
    }

    /**
     * Writes a JPEG of that size, with that EXIF orientation unless it is 0.
     */
    public static File jpeg(File file, int width, int height, int orientation) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Compresses a blank ARGB_8888 bitmap at quality 90. The stream closes before EXIF is
            // touched, so the whole image is on disk before ExifInterface reads it and
            // saveAttributes rewrites it.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    /**
     * The address of a local port that nothing listens on.
     */
    public static String closedServerUrl() throws IOException {
        // Port 0 binds any free port; closing the socket straight away leaves that port with no
        // listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
