/*
 * Stores a screen rectangle in four short fields, filled from ints by set or from another viewport
 * by copy, and read by aspect and equals.
 */
package com.pelmerio.bricks3dengine.core;

public class Viewport {
    public short x;
    public short y;
    public short width;
    public short height;

    /**
     * Uses float division, so a zero height gives infinity or NaN instead of throwing.
     */
    public float aspect() {
        return (float) width / (float) height;
    }

    /**
     * Each int is cast to short, so values above 32767 wrap; 40000 becomes -25536.
     */
    public Viewport set(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
        return this;
    }

    public Viewport copy(Viewport viewport) {
        this.x = viewport.x;
        this.y = viewport.y;
        this.width = viewport.width;
        this.height = viewport.height;
        return this;
    }

    public boolean equals(Viewport obj) {
        return this.x == obj.x && this.y == obj.y && this.width == obj.width && this.height == obj.height;
    }
}
