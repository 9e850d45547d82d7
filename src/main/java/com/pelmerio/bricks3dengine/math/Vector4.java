/*
 * Holds a mutable four-component float vector with the same operations as the 2D vector. Each
 * mutating method computes all four new components as arguments to set(x, y, z, w), so every old
 * component is read before any is written, and the method returns this for chaining. applyMatrix4
 * multiplies the vector by a 4x4 matrix stored as 16 floats in column-major order.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

public class Vector4 extends Vector<Vector4> {

    public float x;
    public float y;
    public float z;
    public float w;

    public Vector4() {
    }

    public Vector4(float x, float y, float z, float w) {
        set(x, y, z, w);
    }

    public Vector4 set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;

        return this;
    }

    @Override
    public Vector4 set(float a) {
        return set(a, a, a, a);
    }

    @Override
    public float getValueAt(int index) {
        // Indices outside 0..3 return NaN instead of throwing.
        float result = Float.NaN;

        if (index == 0) result = x;
        else if (index == 1) result = y;
        else if (index == 2) result = z;
        else if (index == 3) result = w;

        return result;
    }

    @Override
    public Vector4 add(@NonNull Vector4 v) {
        return set(x + v.x, y + v.y, z + v.z, w + v.w);
    }

    @Override
    public Vector4 add(float s) {
        return set(x + s, y + s, z + s, w + s);
    }

    @Override
    public Vector4 addVectors(@NonNull Vector4 a, @NonNull Vector4 b) {
        return set(a.x + b.x, a.y + b.y, a.z + b.z, a.w + b.w);
    }

    @Override
    public Vector4 sub(@NonNull Vector4 v) {
        return set(x - v.x, y - v.y, z - v.z, w - v.w);
    }

    @Override
    public Vector4 sub(float s) {
        return set(x - s, y - s, z - s, w - s);
    }

    @Override
    public Vector4 subVectors(@NonNull Vector4 a, @NonNull Vector4 b) {
        return set(a.x - b.x, a.y - b.y, a.z - b.z, a.w - b.w);
    }

    @Override
    public Vector4 multiply(@NonNull Vector4 v) {
        return set(x * v.x, y * v.y, z * v.z, w * v.w);
    }

    @Override
    public Vector4 multiply(float s) {
        return set(x * s, y * s, z * s, w * s);
    }

    @Override
    public Vector4 divide(@NonNull Vector4 v) {
        // Nothing is checked here: a zero divisor component gives infinity or NaN for that
        // component by float rules.
        return set(x / v.x, y / v.y, z / v.z, w / v.w);
    }

    @Override
    public Vector4 divide(float s) {
        return set(x / s, y / s, z / s, w / s);
    }

    @Override
    public Vector4 setZero() {
        return set(0);
    }

    @Override
    public boolean isAlmostZero(float epsilon) {
        // Every component must be within epsilon of zero, inclusive. A single component that is
        // off by more makes the whole test fail.
        return Math.abs(x) <= epsilon && Math.abs(y) <= epsilon && Math.abs(z) <= epsilon && Math.abs(w) <= epsilon;
    }

    @Override
    public boolean isAlmostEquals(@NonNull Vector4 v, float epsilon) {
        return Math.abs(x - v.x) <= epsilon && Math.abs(y - v.y) <= epsilon && Math.abs(z - v.z) <= epsilon
                && Math.abs(w - v.w) <= epsilon;
    }

    @Override
    public boolean equals(@NonNull Vector4 v) {
        // Compares each component exactly, so -0 equals 0, and a NaN component makes the result
        // false.
        return (x == v.x) && (y == v.y) && (z == v.z) && (w == v.w);
    }

    @Override
    public Vector4 normalize() {
        // A zero length turns 1/length into infinity, and that case returns the zero vector.
        // Example: (1, 1, 1, 1) has length 2, so the scalar 0.5 gives (0.5, 0.5, 0.5, 0.5).
        float scalar = 1f / length();

        if (Float.isInfinite(scalar)) {
            return setZero();
        }

        return multiply(scalar);
    }

    @Override
    public float distanceTo(@NonNull Vector4 v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    @Override
    public float distanceToSq(@NonNull Vector4 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z, dw = w - v.w;
        return dx * dx + dy * dy + dz * dz + dw * dw;
    }

    @Override
    public float length() {
        // lengthSq() is dot(this), which is the sum of the four squared components.
        return (float) Math.sqrt(lengthSq());
    }

    @Override
    public float lengthSq() {
        return dot(this);
    }

    @Override
    public float dot(@NonNull Vector4 v) {
        return x * v.x + y * v.y + z * v.z + w * v.w;
    }

    @Override
    public @NonNull Vector4 fromArray(@NonNull float[] array, int offset) {
        // The array must have at least offset + 4 elements. They are read as x, y, z, w in that
        // order.
        return set(array[offset], array[offset + 1], array[offset + 2], array[offset + 3]);
    }

    @Override
    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        array[offset + 3] = w;

        return array;
    }

    @Override
    public Vector4 min(@NonNull Vector4 v) {
        return set(Math.min(x, v.x), Math.min(y, v.y), Math.min(z, v.z), Math.min(w, v.w));
    }

    @Override
    public Vector4 max(@NonNull Vector4 v) {
        return set(Math.max(x, v.x), Math.max(y, v.y), Math.max(z, v.z), Math.max(w, v.w));
    }

    @Override
    public Vector4 floor() {
        return set((float) Math.floor(x), (float) Math.floor(y), (float) Math.floor(z), (float) Math.floor(w));
    }

    @Override
    public Vector4 round(int decimalPlaces) {
        return set(Mathf.round(x, decimalPlaces), Mathf.round(y, decimalPlaces), Mathf.round(z, decimalPlaces),
                Mathf.round(w, decimalPlaces));
    }

    @Override
    public Vector4 roundTo(float multipleOf) {
        return set(Mathf.roundTo(x, multipleOf), Mathf.roundTo(y, multipleOf), Mathf.roundTo(z, multipleOf),
                Mathf.roundTo(w, multipleOf));
    }

    @Override
    public @NonNull Vector4 clone() {
        // Returns a fresh vector with the same components, independent of this one.
        return new Vector4().copy(this);
    }

    @Override
    public @NonNull Vector4 copy(@NonNull Vector4 v) {
        return set(v.x, v.y, v.z, v.w);
    }

    // Matrix4
    public @NonNull Vector4 applyMatrix4(@NonNull float[] m) {
        // m must hold at least 16 floats in column-major order: m[0..3] is the first column and
        // m[12..14] is the translation, which is scaled by w. Example: the identity with m[12] = 5
        // maps (1, 2, 3, 1) to (6, 2, 3, 1) and leaves (1, 2, 3, 0) unchanged.
        float x_ = x, y_ = y, z_ = z, w_ = w;

        return set(m[0] * x_ + m[4] * y_ + m[8] * z_ + m[12] * w_,
                m[1] * x_ + m[5] * y_ + m[9] * z_ + m[13] * w_,
                m[2] * x_ + m[6] * y_ + m[10] * z_ + m[14] * w_,
                m[3] * x_ + m[7] * y_ + m[11] * z_ + m[15] * w_);
    }
}
