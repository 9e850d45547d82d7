package com.pelmerio.bricks3dengine.particle;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Particle system utilities.
 */
public class ParticleUtils {
    /**
     * Shared scratch objects. Only the synchronized methods use them, so concurrent calls cannot
     * overwrite each other's intermediate values.
     */
    private final static Vector3 tmpVector = new Vector3();
    private final static Quaternion tmpQuaternion = new Quaternion();

    /**
     * Generates a random Vector3 from an origin and an axis spread.
     * 
     * @param origin base vector.
     * @param spread distribution vector.
     * @param result out vector.
     * @return The random vector.
     */
    public static Vector3 randomVector3(Vector3 origin, Vector3 spread, Vector3 result) {
        result.copy(origin);

        // Each axis gets a uniform offset in [-spread/2, spread/2). Example: origin x 10 with
        // spread x 4 gives x in [8, 12). A zero spread returns a copy of origin without drawing
        // any random numbers.
        if (!spread.isZero()) {
            result.x = (float) (result.x + ((Math.random() * spread.x) - (spread.x * 0.5f)));
            result.y = (float) (result.y + ((Math.random() * spread.y) - (spread.y * 0.5f)));
            result.z = (float) (result.z + ((Math.random() * spread.z) - (spread.z * 0.5f)));
        }

        return result;
    }

    /**
     * Generates a random vector in a sphere.
     *
     * @param center center of the sphere.
     * @param base base radius of the sphere.
     * @param spread spread radius of the sphere.
     * @param result out vector.
     * @return The vector.
     */
    public static Vector3 randomVector3OnSphere(Vector3 center, float base, float spread, Vector3 result) {
        // u is the cosine of the polar angle, drawn uniformly in [-1, 1], and t is the azimuth.
        // Together with f, the sine of that angle, this spreads directions evenly over the sphere
        // surface. Points land on a shell of radius r rather than inside it, and a negative r
        // lands on the opposite side.
        float u = (float) (Math.random() * 2 - 1);
        float t = (float) (Math.random() * (float) (Math.PI * 2));
        float f = (float) Math.sqrt(1 - (u * u));
        float r = randomFloat(base, spread);
        float x = (float) (f * Math.cos(t) * r);
        float y = (float) (f * Math.sin(t) * r);
        float z = u * r;
        return result.set(center.x + x, center.y + y, center.z + z);
    }

    /**
     * Generates a random vector in a disc.
     * 
     * @param center center of the disc.
     * @param normal normal of the disc.
     * @param base base radius of the disc.
     * @param spread spread radius of the disc.
     * @param result out vector.
     * @return The vector.
     */
    public synchronized static Vector3 randomVector3OnDisc(Vector3 center, Vector3 normal, float base, float spread, Vector3 result) {
        // This method is synchronized because it uses the shared scratch objects.
        Vector3 vector3 = tmpVector;
        Quaternion quaternion = tmpQuaternion;

        quaternion.lookAt(normal);

        float r = (float) (Math.random() * (float) (Math.PI * 2));
        // abs keeps the radius non-negative when the spread pushes base below zero.
        float d = Math.abs(randomFloat(base, spread));
        float x = (float) (Math.cos(r) * d);
        float y = (float) (Math.sin(r) * d);

        // The point is built in the local z = 0 plane and then rotated so that plane faces normal.
        vector3.set(x, y, 0);
        return vector3.transform(center, quaternion, result);
    }

    /**
     * Generates a random vector in a circle
     * 
     * @param radius circle radius.
     * @param result out vector.
     * @return The vector.
     */
    public static Vector2 randomVector2OnDisc(float radius, Vector2 result) {
        float r = (float) (Math.random() * (float) (Math.PI * 2));
        // A zero radius falls back to 1. The result always lies on the circle's edge, never inside
        // it.
        float d = radius == 0 ? 1 : radius;

        float x = (float) (Math.cos(r) * d);
        float y = (float) (Math.sin(r) * d);

        return result.set(x, y);
    }

    /**
     * Generates a random direction Vector3 from a position, another vector and an
     * axis spread.
     *
     * @param px  first position of the segment.
     * @param py  first position of the segment.
     * @param pz  first position of the segment.
     * @param vector direction of the segment.
     * @param speed direction speed.
     * @param spread direction spread.
     * @param result out vector.
     */
    public static Vector3 randomDirectionVector3OnSphere(float px, float py, float pz, Vector3 vector, float speed, float spread, Vector3 result) {
        // This is the direction from (px, py, pz) to vector, normalized and scaled by the negated
        // random speed, so it points back toward the position.
        result.copy(vector);
        result.x = result.x - px;
        result.y = result.y - py;
        result.z = result.z - pz;
        return result.normalize().multiply(-randomFloat(speed, spread));
    }

    public static Vector3 randomDirectionVector3OnDisc(float px, float py, float pz, Vector3 vector, Vector3 normal, float speed, float spread, Vector3 result) {
        result.copy(vector);
        result.x = result.x - px;
        result.y = result.y - py;
        result.z = result.z - pz;
        // Crossing with normal turns the radial direction into one tangent to the disc.
        return result.normalize().cross(normal).multiply(-randomFloat(speed, spread));
    }

    public synchronized static Vector3 randomDirectionVector3OnCone(float speed, float spread, float axialComponent, Vector3 direction, Vector3 result) {
        Quaternion quaternion = tmpQuaternion;

        quaternion.lookAt(direction);

        // The circle radius d against axialComponent sets how wide the cone opens. normalize
        // discards magnitude, so the result is unit length and speed only widens or narrows the
        // cone.
        float r = (float) (Math.random() * (float) (Math.PI * 2));
        float d = Math.abs(randomFloat(speed, spread));
        float x = (float) Math.cos(r) * d;
        float z = (float) Math.sin(r) * d;

        return result.set(x, z, axialComponent).normalize().applyQuaternion(quaternion);
    }

    /**
     * Generates a random floating point number
     * @param base base value
     * @param spread distance from base value
     */
    public static float randomFloat(float base, float spread) {
        // The result is uniform in [base - spread/2, base + spread/2). A zero spread returns base
        // without drawing a random number.
        if (spread == 0) {
            return base;
        }
        return (float) (base + (spread * (Math.random() - 0.5)));
    }

    public static float randomFloat(float spread) {
        // The result is centered on zero, uniform in [-spread/2, spread/2).
        return (float) (Math.random() * spread - (spread * 0.5f));
    }

    /**
     * Generate a random color from a base color and a spread value.
     *
     * @param color base color (RGB).
     * @param spread distribution adjustment value.
     * @return The randomized color.
     */
    public static float randomColor(int color, float spread) {
        if (spread == 0) {
            return color;
        }

        // Each 0..255 channel is scaled to about 0..1, jittered by up to ±spread/2, clamped, then
        // scaled back by 255.
        float r = Color.red(color) * 0.003921569f;
        float g = Color.green(color) * 0.003921569f;
        float b = Color.blue(color) * 0.003921569f;

        r += Math.random() * spread - (spread * 0.5f);
        g += Math.random() * spread - (spread * 0.5f);
        b += Math.random() * spread - (spread * 0.5f);

        r = Math.max(0, Math.min(r, 1));
        g = Math.max(0, Math.min(g, 1));
        b = Math.max(0, Math.min(b, 1));

        return Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Linear interpolation. Takes an array of values and attempts to linearly
     * separates it into a new array of a different length. This scales from the
     * input array to the output array.
     * 
     * @param input  input array of numbers.
     * @param output output array of numbers.
     */
    public static void interpolateFloatArray(float[] input, float[] output) {
        // Output index i maps to input position i * k. Example: input length 3 and output length 5
        // give k = 0.5, so output[1] lies halfway between input[0] and input[1]. Both arrays need
        // at least one element, and the end values are copied rather than interpolated.
        float k = (float) (input.length - 1) / (output.length - 1);
        output[0] = input[0];
        for (int i = 1; i < output.length - 1; i++) {
            float d = i * k;
            int lower = Mathf.floor(d);
            int upper = Mathf.ceil(d);
            output[i] = Mathf.lerp(input[lower], input[upper], d - lower);
        }
        output[output.length - 1] = input[input.length - 1];
    }

    /**
     * Linear interpolation. Takes an array of values and attempts to linearly
     * separates it into a new array of a different length. This scales from the
     * input array to the output array.
     * 
     * @param input  input array of colors (with RGB values).
     * @param output output array of colors (with RGB values).
     */
    public static void interpolateColorArray(int[] input, int[] output) {
        // This uses the same index mapping as interpolateFloatArray, applied per RGB channel. Each
        // channel is truncated toward zero, and the results are opaque.
        float k = (float) (input.length - 1) / (output.length - 1);
        output[0] = input[0];
        for (int i = 1; i < output.length - 1; i++) {
            float d = i * k;
            int lower = Mathf.floor(d);
            int upper = Mathf.ceil(d);
            output[i] = Color.rgb((int) Mathf.lerp(Color.red(input[lower]), Color.red(input[upper]), d - lower),
                    (int) Mathf.lerp(Color.green(input[lower]), Color.green(input[upper]), d - lower),
                    (int) Mathf.lerp(Color.blue(input[lower]), Color.blue(input[upper]), d - lower));
        }
        output[output.length - 1] = input[input.length - 1];
    }

    /**
     * Pack an opacity array into a single float.
     * 
     * @param array array of opacity values; length must be four.
     * @return The packed opacity value.
     */
    public static float packOpacity(float[] array) {
        // Each value times ten goes into a 4-bit field, so fields stay apart only for scaled
        // values 0..15. Example: {1, 0.5, 0, 1} packs to 10<<12 | 5<<8 | 0<<4 | 10 = 42250.
        byte v1 = (byte) (array[0] * 10);
        byte v2 = (byte) (array[1] * 10);
        byte v3 = (byte) (array[2] * 10);
        byte v4 = (byte) (array[3] * 10);

        return v1 << 12 | v2 << 8 | v3 << 4 | v4;
    }
}
