/*
 * Holds a mutable 2D float vector and the math done on it. Each setter and arithmetic method
 * writes its result into this vector and returns it, so calls can be chained, and a caller that
 * needs the old value must clone() first. Arrays, JSON arrays and 6-float affine transforms are
 * read and written in x, y order. The static helpers at the end do the same math on loose floats
 * without creating a vector.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;

public class Vector2 extends Vector<Vector2> {

    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        set(x, y);
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;

        return this;
    }

    @Override
    public Vector2 set(float a) {
        return set(a, a);
    }

    @Override
    public float getValueAt(int index) {
        // Any index other than 0 or 1 returns NaN instead of throwing.
        float result = Float.NaN;

        if (index == 0) result = x;
        else if (index == 1) result = y;

        return result;
    }

    @Override
    public Vector2 add(@NonNull Vector2 v) {
        x += v.x;
        y += v.y;

        return this;
    }

    @Override
    public Vector2 add(float s) {
        x += s;
        y += s;

        return this;
    }

    @Override
    public Vector2 addVectors(@NonNull Vector2 a, @NonNull Vector2 b) {
        x = a.x + b.x;
        y = a.y + b.y;

        return this;
    }

    public Vector2 multiplyAdd(float scale, @NonNull Vector2 v) {
        x += v.x * scale;
        y += v.y * scale;

        return this;
    }

    @Override
    public Vector2 sub(@NonNull Vector2 v) {
        x -= v.x;
        y -= v.y;

        return this;
    }

    @Override
    public Vector2 sub(float s) {
        x -= s;
        y -= s;

        return this;
    }

    @Override
    public Vector2 subVectors(@NonNull Vector2 a, @NonNull Vector2 b) {
        x = a.x - b.x;
        y = a.y - b.y;

        return this;
    }

    @Override
    public Vector2 multiply(@NonNull Vector2 v) {
        x *= v.x;
        y *= v.y;

        return this;
    }

    @Override
    public Vector2 multiply(float s) {
        x *= s;
        y *= s;

        return this;
    }

    @Override
    public Vector2 divide(@NonNull Vector2 v) {
        // Nothing is checked here: a zero component in the divisor gives infinity, or NaN when the
        // matching dividend component is also zero, by float rules.
        x /= v.x;
        y /= v.y;

        return this;
    }

    @Override
    public Vector2 divide(float s) {
        x /= s;
        y /= s;

        return this;
    }

    @Override
    public Vector2 setZero() {
        x = y = 0;

        return this;
    }

    @Override
    public boolean isAlmostZero(float epsilon) {
        return Math.abs(x) <= epsilon && Math.abs(y) <= epsilon;
    }

    @Override
    public boolean isAlmostEquals(@NonNull Vector2 v, float epsilon) {
        return Math.abs(x - v.x) <= epsilon && Math.abs(y - v.y) <= epsilon;
    }

    @Override
    public boolean equals(@NonNull Vector2 v) {
        // Compares each component exactly, so 0 and -0 count as equal, and a NaN component makes
        // the result false.
        return (x == v.x) && (y == v.y);
    }

    @Override
    public Vector2 normalize() {
        // A zero length makes 1/length infinite, and that case returns the zero vector instead of
        // NaN components. Example: (3, 4) has length 5, so the scalar is 0.2 and the result is
        // (0.6, 0.8).
        float scalar = 1f / length();

        if (Float.isInfinite(scalar)) {
            return setZero();
        }

        x *= scalar;
        y *= scalar;

        return this;
    }

    @Override
    public float distanceTo(@NonNull Vector2 v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    @Override
    public float distanceToSq(@NonNull Vector2 v) {
        float dx = x - v.x, dy = y - v.y;
        return dx * dx + dy * dy;
    }

    @Override
    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public float lengthSq() {
        return dot(this);
    }

    @Override
    public float dot(@NonNull Vector2 v) {
        return x * v.x + y * v.y;
    }

    public float dot(float x, float y) {
        return this.x * x + this.y * y;
    }

    // Angle of the vector from the X axis, in radians
    public float getAngle() {
        // atan2 gives a value in [-π, π], measured counter-clockwise from +X. For example, (0, 1)
        // gives π/2 and (-1, 0) gives π.
        return (float) Math.atan2(y, x);
    }

    @Override
    public @NonNull Vector2 fromArray(@NonNull float[] array, int offset) {
        // The array must have at least offset + 2 elements, else ArrayIndexOutOfBoundsException is
        // thrown.
        x = array[offset];
        y = array[offset + 1];

        return this;
    }

    public @NonNull Vector2 fromJSONArray(@NonNull JSONArray jsonArray) {
        // A missing or non-numeric entry throws a JSONException, which is swallowed. An x read
        // before the failure is kept and y keeps its old value, so a one-element array changes
        // only x.
        try {
            x = (float) jsonArray.getDouble(0);
            y = (float) jsonArray.getDouble(1);
        } catch (JSONException ignored) {
        }

        return this;
    }

    @Override
    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;

        return array;
    }

    public @NonNull JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(Float.valueOf(x));
        jsonArray.put(Float.valueOf(y));

        return jsonArray;
    }

    @Override
    public Vector2 min(@NonNull Vector2 v) {
        x = Math.min(x, v.x);
        y = Math.min(y, v.y);

        return this;
    }

    public Vector2 min(float x, float y) {
        this.x = Math.min(this.x, x);
        this.y = Math.min(this.y, y);

        return this;
    }

    @Override
    public Vector2 max(@NonNull Vector2 v) {
        x = Math.max(x, v.x);
        y = Math.max(y, v.y);

        return this;
    }

    public Vector2 max(float x, float y) {
        this.x = Math.max(this.x, x);
        this.y = Math.max(this.y, y);

        return this;
    }

    @Override
    public Vector2 floor() {
        x = (float) Math.floor(x);
        y = (float) Math.floor(y);

        return this;
    }

    @Override
    public Vector2 round(int decimalPlaces) {
        x = Mathf.round(x, decimalPlaces);
        y = Mathf.round(y, decimalPlaces);

        return this;
    }

    @Override
    public Vector2 roundTo(float multipleOf) {
        x = Mathf.roundTo(x, multipleOf);
        y = Mathf.roundTo(y, multipleOf);

        return this;
    }

    @Override
    public @NonNull Vector2 clone() {
        // Copies into a fresh vector, so later changes to either vector leave the other unchanged.
        return new Vector2().copy(this);
    }

    @Override
    public @NonNull Vector2 copy(@NonNull Vector2 v) {
        x = v.x;
        y = v.y;

        return this;
    }

    // XForm: x' = m[0] * x + m[2] * y + m[4], y' = m[1] * x + m[3] * y + m[5]
    public @NonNull Vector2 applyXForm(@NonNull float[] m) {
        // x and y are saved first because x is overwritten before the formula for y reads it.
        // Example: m = {2, 0, 0, 3, 10, 20} maps (1, 1) to (2 + 10, 3 + 20) = (12, 23).
        float x_ = x, y_ = y;

        x = m[0] * x_ + m[2] * y_ + m[4];
        y = m[1] * x_ + m[3] * y_ + m[5];

        return this;
    }

    // Moves the point by the distance in the direction of the angle (radians)
    public @NonNull Vector2 translateOnAngle(float angle, float distance) {
        // An angle of 0 moves along +X and π/2 moves along +Y. A negative distance moves the
        // opposite way.
        x += (float) Math.cos(angle) * distance;
        y += (float) Math.sin(angle) * distance;

        return this;
    }

    public static float cross(float x1, float y1, float x2, float y2) {
        // Gives the z component of the 3D cross product of (x1, y1, 0) and (x2, y2, 0). It is
        // positive when the second vector turns counter-clockwise from the first and zero when
        // they are parallel. Example: (1, 0) and (0, 1) give 1.
        return x1 * y2 - y1 * x2;
    }

    public static float lengthSq(float x, float y) {
        return x * x + y * y;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        float dx = x1 - x2, dy = y1 - y2;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
