/*
 * Light carrying separate upper and lower colors, with getters and setters, in place of a single
 * color; both constructors place it at (0, 1, 0).
 */
package com.pelmerio.bricks3dengine.lights;

public class HemisphereLight extends Light {
    private int upperColor;
    private int lowerColor;

    public HemisphereLight(int upperColor, int lowerColor) {
        super();
        this.upperColor = upperColor;
        this.lowerColor = lowerColor;
        position.set(0, 1, 0);
        // Refreshes the inherited matrix right after moving the position so the two agree; the
        // color setters below leave the matrix alone.
        updateMatrix();
    }

    public HemisphereLight(int upperColor, int lowerColor, float intensity) {
        super();
        this.upperColor = upperColor;
        this.lowerColor = lowerColor;
        this.intensity = intensity;
        position.set(0, 1, 0);
        updateMatrix();
    }

    public int getUpperColor() {
        return upperColor;
    }

    public void setUpperColor(int upperColor) {
        this.upperColor = upperColor;
    }

    public int getLowerColor() {
        return lowerColor;
    }

    public void setLowerColor(int lowerColor) {
        this.lowerColor = lowerColor;
    }

}
