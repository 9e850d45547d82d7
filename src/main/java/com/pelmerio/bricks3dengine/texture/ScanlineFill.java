package com.pelmerio.bricks3dengine.texture;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.math.Mathf;

/**
 * Stack-based scanline flood fill on a DataTexture. The hits map is never cleared, so texels
 * filled by an earlier fill() on the same instance stop any later fill.
 */
class ScanlineFill {
    /**
     * The texture to be used.
     */
    private final DataTexture texture;

    /**
     * Texture hits map.
     */
    private final boolean[][] hits;

    /**
     * Cache for the currently compared color and the source color.
     */
    private final short[] currColor = new short[4];
    private final short[] srcColor = new short[4];

    /**
     * Color comparison tolerance.
     */
    private int tolerance = 5;

    /**
     * Construct a new instance of a fill object.
     *
     * @param texture The texture to be used.
     */
    ScanlineFill(DataTexture texture) {
        this.texture = texture;
        short width = texture.getWidth();
        short height = texture.getHeight();
        hits = new boolean[width][height];
    }

    /**
     * @param x X.
     * @param y Y.
     * @return Returns true if the compared colors are close enough.
     */
    private boolean testColor(int x, int y) {
        // Filled texels fail the test, which ends the fill even when the new color is within
        // tolerance of the source color.
        if (hits[x][y]) return false;
        texture.getRGBA(x, y, currColor);
        // Only red, green and blue are compared, each with Mathf.isAlmostEquals against the
        // tolerance. Alpha is ignored.
        return Mathf.isAlmostEquals(srcColor[0], currColor[0], tolerance)
                && Mathf.isAlmostEquals(srcColor[1], currColor[1], tolerance)
                && Mathf.isAlmostEquals(srcColor[2], currColor[2], tolerance);
    }

    /**
     * @param x         X.
     * @param y         Y.
     * @param color     The color.
     * @param tolerance The color comparison tolerance.
     */
    public void fill(int x, int y, int color, int tolerance) {
        this.tolerance = tolerance;
        short width = texture.getWidth();
        short height = texture.getHeight();
        short x1 = (short) x;
        // The row is flipped. With a height of 256, y = 0 becomes row 255.
        short y1 = (short) (height - 1 - y);
        Stack<short[]> stack = new Stack<>();
        stack.push(new short[]{x1, y1});
        // The source color is read once, before any texel is written, so later writes do not
        // change what counts as a match.
        texture.getRGBA(x1, y1, srcColor);
        short red = (short) Color.red(color);
        short green = (short) Color.green(color);
        short blue = (short) Color.blue(color);
        while (!stack.isEmpty()) {
            short[] point = stack.pop();
            short xp = point[0];
            short yp = point[1];
            while (xp >= 0 && testColor(xp, yp)) xp--;
            // The left walk stops one texel past the start of the span, or at -1.
            xp++;
            boolean spanAbove = false;
            boolean spanBelow = false;
            while (xp < width && testColor(xp, yp)) {
                // Alpha is taken from the seed texel, not from the fill color.
                texture.setRGBA(xp, yp, red, green, blue, srcColor[3], false);
                hits[xp][yp] = true;
                // Only one seed is pushed for each run of matching texels in the neighbouring row.
                // The flag is reset when the run breaks, so the next run gets its own seed.
                if (!spanAbove && yp > 0 && testColor(xp, yp - 1)) {
                    stack.push(new short[]{xp, (short) (yp - 1)});
                    spanAbove = true;
                } else if (spanAbove && yp > 0 && !testColor(xp, yp - 1)) {
                    spanAbove = false;
                }
                if (!spanBelow && yp < height - 1 && testColor(xp, yp + 1)) {
                    stack.push(new short[]{xp, (short) (yp + 1)});
                    spanBelow = true;
                } else if (spanBelow && yp < height - 1 && !testColor(xp, yp + 1)) {
                    spanBelow = false;
                }
                xp++;
            }
        }
    }
}
