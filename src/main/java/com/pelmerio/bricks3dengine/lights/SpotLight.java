package com.pelmerio.bricks3dengine.lights;

/**
 * A light shining from its position towards the origin in a cone, fading out to nothing at its distance.
 */
public class SpotLight extends Light {
    /**
     * Fixed at construction, with no setters.
     */
    private final float distance;
    private final float angle;
    private final float penumbra;

    /**
     * @param distance Distance at which the light has faded out.
     * @param angle    Angle in radians between the axis and the edge of the cone.
     * @param penumbra Part of the cone, from 0 to 1, over which the light fades out towards the edge.
     */
    public SpotLight(int color, float intensity, float distance, float angle, float penumbra) {
        this.color = color;
        this.intensity = intensity;
        this.distance = distance;
        this.angle = angle;
        this.penumbra = penumbra;
        // Starts above the origin so it shines straight down. At the origin its direction would be
        // a zero vector.
        position.set(0, 1, 0);
    }

    public float getDistance() {
        return distance;
    }

    public float getAngle() {
        return angle;
    }

    public float getPenumbra() {
        return penumbra;
    }
}
