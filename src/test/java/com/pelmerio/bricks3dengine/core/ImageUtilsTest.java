/*
 * Runs ImageUtils on small ARGB bitmaps under Robolectric. getFloodFillCorners traces the turning
 * points of a connected white region and marks the pixels it visits in a used grid. flipY mirrors
 * the rows, and createScaledBitmap works out a zero dimension from the aspect ratio.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Test
    public void floodFillCornersGoAroundTheWhiteRegion() {
        // An L of white pixels on black: columns 1..3 of rows 1..5, and columns 4..6 of rows 4..5.
        Bitmap image = Bitmap.createBitmap(8, 7, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLACK);
        for (int y = 1; y <= 5; y++) {
            for (int x = 1; x <= (y >= 4 ? 6 : 3); x++) image.setPixel(x, y, Color.WHITE);
        }
        // A lone white pixel that does not touch the L, so the first fill must not reach it.
        image.setPixel(7, 0, Color.WHITE);

        // used is indexed [x][y], matching the 8 x 7 bitmap.
        boolean[][] used = new boolean[8][7];
        ArrayList<int[]> corners = new ArrayList<>();
        ImageUtils.getFloodFillCorners(image, 1, 1, used, corners);

        // Corner pixels in order around the L, starting at the top-right of the upper arm, (3, 1),
        // and ending at the start pixel (1, 1).
        int[][] expected = {{3, 1}, {3, 4}, {6, 4}, {6, 5}, {1, 5}, {1, 1}};
        assertEquals(expected.length, corners.size());
        for (int i = 0; i < expected.length; i++) assertArrayEquals(expected[i], corners.get(i));
        assertTrue(used[6][5] && used[2][3]);
        // (4, 3) is black, just right of the upper arm, and (7, 0) is not connected to the L, so
        // neither is marked.
        assertTrue(!used[4][3] && !used[7][0]);

        corners.clear();
        // The same used grid is passed again. A fill from the lone pixel gives a single corner.
        ImageUtils.getFloodFillCorners(image, 7, 0, used, corners);
        assertEquals(1, corners.size());
    }

    @Test
    public void flipYAndScaleKeepingAspect() {
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        image.setPixel(1, 0, Color.RED);
        image.setPixel(2, 2, Color.BLUE);
        ImageUtils.flipY(image);
        assertEquals(Color.RED, image.getPixel(1, 2));
        assertEquals(Color.BLUE, image.getPixel(2, 0));

        // A height of 0 is derived from the width: scaling 4 to 8 doubles the height of 3 to 6.
        Bitmap scaled = ImageUtils.createScaledBitmap(image, 8, 0);
        assertEquals(6, scaled.getHeight());
        assertEquals(8, scaled.getWidth());
    }
}
