package com.pelmerio.bricks3dengine.math;

/**
 * 2D affine transforms stored as float[6] {a, b, c, d, e, f}: x' = a * x + c * y + e, y' = b * x + d * y + f.
 * translate, rotate and scale apply their operation after the transform already held.
 */
public abstract class XForm {

    public static float[] getInstance() {
        return identity(new float[6]);
    }

    public static float[] identity(float[] t) {
        return set(t, 0, 0, 1, 1);
    }

    // Scale by (width, height), then translation by (x, y)
    public static float[] set(float[] t, float x, float y, float width, float height) {
        t[0] = width;
        t[1] = 0;
        t[2] = 0;
        t[3] = height;
        t[4] = x;
        t[5] = y;
        return t;
    }

    // out = a, then b
    public static float[] multiply(float[] out, float[] a, float[] b) {
        // A point goes through a first, then b. All six results are kept in locals before writing,
        // so out may be a or b.
        float t0 = a[0] * b[0] + a[1] * b[2];
        float t1 = a[0] * b[1] + a[1] * b[3];
        float t2 = a[2] * b[0] + a[3] * b[2];
        float t3 = a[2] * b[1] + a[3] * b[3];
        float t4 = a[4] * b[0] + a[5] * b[2] + b[4];
        float t5 = a[4] * b[1] + a[5] * b[3] + b[5];
        out[0] = t0;
        out[1] = t1;
        out[2] = t2;
        out[3] = t3;
        out[4] = t4;
        out[5] = t5;
        return out;
    }

    public static float[] translate(float[] t, float x, float y) {
        // Only e and f change, so the offset applies after the held transform. Example: identity,
        // translate(3, 4), then scale(2, 2) gives e = 6, f = 8.
        t[4] += x;
        t[5] += y;
        return t;
    }

    public static float[] scale(float[] t, float x, float y) {
        t[0] *= x;
        t[1] *= y;
        t[2] *= x;
        t[3] *= y;
        t[4] *= x;
        t[5] *= y;
        return t;
    }

    public static float[] rotate(float[] t, float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // Each pair (a, b), (c, d), (e, f) is rotated as a vector. This turns the whole transform
        // about the origin.
        for (int i = 0; i < 6; i += 2) {
            float x = t[i], y = t[i + 1];
            t[i] = x * c - y * s;
            t[i + 1] = x * s + y * c;
        }
        return t;
    }
}
