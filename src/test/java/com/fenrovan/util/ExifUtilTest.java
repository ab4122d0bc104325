/*
 * Checks ExifUtil.rotateBitmap against JPEG files written with each EXIF orientation. Every
 * orientation other than normal must give a new bitmap, with width and height swapped for exactly
 * the four that turn by a quarter. Orientation 0, or a path with no file, must give back the very
 * same bitmap.
 */
package com.fenrovan.util;

import static com.fenrovan.spot.TestSupport.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ExifUtilTest {

    @Test
    public void turnsByEachOrientation() throws Exception {
        // orientation, then the width and height that a 40x20 bitmap gets
        int[][] cases = {
                {ExifInterface.ORIENTATION_FLIP_HORIZONTAL, 40, 20},
                {ExifInterface.ORIENTATION_ROTATE_180, 40, 20},
                {ExifInterface.ORIENTATION_FLIP_VERTICAL, 40, 20},
                {ExifInterface.ORIENTATION_TRANSPOSE, 20, 40},
                {ExifInterface.ORIENTATION_ROTATE_90, 20, 40},
                {ExifInterface.ORIENTATION_TRANSVERSE, 20, 40},
                {ExifInterface.ORIENTATION_ROTATE_270, 20, 40},
        };
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        for (int[] c : cases) {
            // The file name carries the orientation value, for example o6.jpg for ROTATE_90, so
            // the cases never overwrite one another in the shared cache directory.
            File file = jpeg(new File(dir, "o" + c[0] + ".jpg"), 40, 20, c[0]);
            Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

            Bitmap turned = ExifUtil.rotateBitmap(file.getPath(), bitmap);

            // Flips and the 180 turn keep 40x20, so this check is what shows they were still
            // applied.
            assertNotSame(bitmap, turned);
            assertEquals("orientation " + c[0], c[1], turned.getWidth());
            assertEquals("orientation " + c[0], c[2], turned.getHeight());
        }
    }

    @Test
    public void keepsTheBitmapWithoutOrientationOrFile() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);

        // Orientation 0 goes through the same jpeg helper as the turning cases, so only the
        // orientation differs from them.
        assertSame(bitmap, ExifUtil.rotateBitmap(jpeg(new File(dir, "plain.jpg"), 40, 20, 0).getPath(), bitmap));
        // This file is never written, so reading its EXIF must not throw and must leave the bitmap
        // as given.
        assertSame(bitmap, ExifUtil.rotateBitmap(new File(dir, "missing.jpg").getPath(), bitmap));
    }
}
