package com.pelmerio.bricks3dengine.extras.shape;

/**
 * Interpolation of one coordinate between control values, at t in [0, 1].
 */
public class Interpolations {

    /**
     * Catmull-Rom spline through p1 (t = 0) and p2 (t = 1), p0 and p3 shaping the tangents.
     */
    public static float catmullRom(float t, float p0, float p1, float p2, float p3) {
        // Tangents at p1 and p2: half the difference of their neighbours.
        float v0 = (p2 - p0) * 0.5f;
        float v1 = (p3 - p1) * 0.5f;
        float t2 = t * t;
        float t3 = t * t2;
        // Hermite cubic: gives p1 at t = 0, p2 at t = 1, with slopes v0 and v1 there.
        return (2 * p1 - 2 * p2 + v0 + v1) * t3 + (-3 * p1 + 3 * p2 - 2 * v0 - v1) * t2 + v0 * t + p1;
    }

    /**
     * Quadratic Bezier from p0 to p2 with control value p1.
     */
    public static float quadraticBezier(float t, float p0, float p1, float p2) {
        // The weights k², 2kt and t² add up to 1 for every t.
        float k = 1 - t;
        return k * k * p0 + 2 * k * t * p1 + t * t * p2;
    }

    /**
     * Cubic Bezier from p0 to p3 with control values p1 and p2.
     */
    public static float cubicBezier(float t, float p0, float p1, float p2, float p3) {
        float k = 1 - t;
        return k * k * k * p0 + 3 * k * k * t * p1 + 3 * k * t * t * p2 + t * t * t * p3;
    }
}
