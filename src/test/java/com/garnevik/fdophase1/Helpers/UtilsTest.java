/*
 * Checks Utils.decodeBitmap on a 9 by 2 bitmap, where each row needs (9 + 7) / 8 = 2 bytes and the
 * second byte holds only one dot.
 */
package com.garnevik.fdophase1.Helpers;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void decodeBitmapIsRasterCommandWithRowsPaddedToBytesLeftmostDotHighest() {
        Bitmap bmp = Bitmap.createBitmap(9, 2, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.WHITE);
        bmp.setPixel(0, 0, Color.BLACK);
        bmp.setPixel(8, 0, Color.BLACK);
        // DKGRAY, gray 68, is under 128 and sets 0x40 in row 1; LTGRAY, 204, stays blank.
        bmp.setPixel(1, 1, Color.DKGRAY);
        bmp.setPixel(2, 1, Color.LTGRAY);
        assertArrayEquals(new byte[]{0x1d, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, (byte) 0x80, 0x40, 0},
                Utils.decodeBitmap(bmp));
    }
}
