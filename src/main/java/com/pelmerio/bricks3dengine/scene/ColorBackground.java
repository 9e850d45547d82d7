package com.pelmerio.bricks3dengine.scene;

/**
 * A plain color background: the renderer clears the frame with its color.
 */
public class ColorBackground extends Background {
    private final int color;

    /**
     * The value is stored as given; the color is not checked here.
     */
    public ColorBackground(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }
}
