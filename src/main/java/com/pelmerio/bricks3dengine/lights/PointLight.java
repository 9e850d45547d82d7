package com.pelmerio.bricks3dengine.lights;

/**
 * A light shining from its position in all directions, fading out to nothing at its distance.
 */
public class PointLight extends Light {
    /**
     * Default reach of 1000 units, changeable at any time with setDistance.
     */
    private float distance = 1000f;

    public PointLight(int color, float intensity) {
        this.color = color;
        this.intensity = intensity;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
