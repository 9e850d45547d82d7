/*
 * Ambient light type whose constructors set only the inherited color and, optionally, intensity.
 */
package com.pelmerio.bricks3dengine.lights;

public class AmbientLight extends Light {
    public AmbientLight(int color) {
        super();
        this.color = color;
    }

    public AmbientLight(int color, float intensity) {
        super();
        this.color = color;
        this.intensity = intensity;
    }
}
