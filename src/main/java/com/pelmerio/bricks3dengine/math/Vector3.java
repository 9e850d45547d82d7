/*
 * Provides a mutable three-component float vector for the engine's geometry, with arithmetic,
 * comparison, conversion and transform operations. Most methods change the receiver in place and
 * return it so calls can be chained; overloads with a dest argument write into dest instead and
 * leave the receiver as it was. Matrices are flat float arrays in column-major order, with
 * translation in elements 12 to 14, as applyMatrix4 and setFromMatrixPosition read them. project
 * and unproject combine a Camera's matrices in a matrix from Matrix4.getInstance() and finish
 * through applyProjection.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.Camera;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Components are public fields that other code reads and writes directly; overridden methods
 * return Vector3, so chained calls keep the concrete type.
 */
public class Vector3 extends Vector<Vector3> {

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    /**
     * Copies the three components, so later changes to either vector do not reach the other.
     */
    public Vector3(@NonNull Vector3 v) {
        copy(v);
    }

    /**
     * Sets all three components to the same value, e.g. new Vector3(1) gives (1, 1, 1).
     */
    public Vector3(float a) {
        set(a);
    }

    public Vector3(float x, float y, float z) {
        set(x, y, z);
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;

        return this;
    }

    @Override
    public Vector3 set(float a) {
        return set(a, a, a);
    }

    /**
     * An index outside 0 to 2 is ignored and the vector stays unchanged.
     */
    public Vector3 setValueAt(int index, float value) {
        if (index == 0) x = value;
        else if (index == 1) y = value;
        else if (index == 2) z = value;

        return this;
    }

    @Override
    public float getValueAt(int index) {
        // An index outside 0 to 2 yields NaN rather than an exception.
        float result = Float.NaN;

        if (index == 0) result = x;
        else if (index == 1) result = y;
        else if (index == 2) result = z;

        return result;
    }

    // Returns the component selected by the first axis of the given vector that equals 1
    public float getValueAt(@NonNull Vector3 axis) {
        // x is tested first, then y, then z, each for exact equality with 1. Axis (0, 1, 1)
        // returns y, while (0, 0, -1) or (0.5, 0, 0) match nothing and give NaN.
        float result = Float.NaN;

        if (axis.x == 1) result = x;
        else if (axis.y == 1) result = y;
        else if (axis.z == 1) result = z;

        return result;
    }

    @Override
    public Vector3 add(@NonNull Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;

        return this;
    }

    @Override
    public Vector3 add(float s) {
        x += s;
        y += s;
        z += s;

        return this;
    }

    /**
     * Each dest component depends only on the same component of the inputs, so dest may be this or
     * v.
     */
    public @NonNull Vector3 add(@NonNull Vector3 v, @NonNull Vector3 dest) {
        dest.x = v.x + x;
        dest.y = v.y + y;
        dest.z = v.z + z;

        return dest;
    }

    @Override
    public Vector3 addVectors(@NonNull Vector3 a, @NonNull Vector3 b) {
        this.x = a.x + b.x;
        this.y = a.y + b.y;
        this.z = a.z + b.z;

        return this;
    }

    /**
     * Adds v scaled by scale, e.g. (1, 0, 0) with v = (2, 0, 0) and scale 0.5 becomes (2, 0, 0).
     */
    public Vector3 multiplyAdd(float scale, @NonNull Vector3 v) {
        x += v.x * scale;
        y += v.y * scale;
        z += v.z * scale;

        return this;
    }

    @Override
    public Vector3 sub(@NonNull Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;

        return this;
    }

    @Override
    public Vector3 sub(float s) {
        x -= s;
        y -= s;
        z -= s;

        return this;
    }

    /**
     * Writes this minus v, not v minus this, into dest; per-component work lets dest alias either
     * vector.
     */
    public @NonNull Vector3 sub(@NonNull Vector3 v, @NonNull Vector3 dest) {
        dest.x = x - v.x;
        dest.y = y - v.y;
        dest.z = z - v.z;

        return dest;
    }

    /**
     * The receiver may be a or b, since each component is read before the same component is
     * written.
     */
    @Override
    public Vector3 subVectors(@NonNull Vector3 a, @NonNull Vector3 b) {
        x = a.x - b.x;
        y = a.y - b.y;
        z = a.z - b.z;

        return this;
    }

    /**
     * Multiplies component by component; use dot or cross for the other products.
     */
    @Override
    public Vector3 multiply(@NonNull Vector3 v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;

        return this;
    }

    @Override
    public Vector3 multiply(float s) {
        x *= s;
        y *= s;
        z *= s;

        return this;
    }

    public @NonNull Vector3 multiply(float s, @NonNull Vector3 dest) {
        dest.x = x * s;
        dest.y = y * s;
        dest.z = z * s;

        return dest;
    }

    public @NonNull Vector3 multiply(@NonNull Vector3 v, @NonNull Vector3 dest) {
        dest.x = v.x * x;
        dest.y = v.y * y;
        dest.z = v.z * z;

        return dest;
    }

    /**
     * Follows float rules, so a zero divisor component gives an infinite or NaN result for that
     * component.
     */
    @Override
    public Vector3 divide(@NonNull Vector3 v) {
        x /= v.x;
        y /= v.y;
        z /= v.z;

        return this;
    }

    @Override
    public Vector3 divide(float s) {
        x /= s;
        y /= s;
        z /= s;

        return this;
    }

    @Override
    public Vector3 setZero() {
        x = y = z = 0;

        return this;
    }

    /**
     * True when every component lies within epsilon of zero, boundary included.
     */
    @Override
    public boolean isAlmostZero(float epsilon) {
        return Math.abs(x) <= epsilon && Math.abs(y) <= epsilon && Math.abs(z) <= epsilon;
    }

    @Override
    public boolean isAlmostEquals(@NonNull Vector3 v, float epsilon) {
        return Math.abs(x - v.x) <= epsilon && Math.abs(y - v.y) <= epsilon && Math.abs(z - v.z) <= epsilon;
    }

    /**
     * Exact float comparison: 0 and -0 compare equal, and a NaN component makes the result false
     * even against the same vector.
     */
    @Override
    public boolean equals(@NonNull Vector3 v) {
        return (x == v.x) && (y == v.y) && (z == v.z);
    }

    @Override
    public Vector3 normalize() {
        // A zero length makes 1 / length infinite, and the vector is then set to zero. For (3, 0,
        // 4) the length is 5, the scalar 0.2, and the result (0.6, 0, 0.8). NaN components give a
        // NaN scalar and stay NaN.
        float scalar = 1f / length();

        if (Float.isInfinite(scalar)) {
            return setZero();
        }

        x *= scalar;
        y *= scalar;
        z *= scalar;

        return this;
    }

    @Override
    public float distanceTo(@NonNull Vector3 v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    @Override
    public float distanceToSq(@NonNull Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * Dot product with itself, avoiding the square root in length().
     */
    @Override
    public float lengthSq() {
        return dot(this);
    }

    @Override
    public float dot(@NonNull Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    /**
     * Reads three consecutive floats, so offset + 2 must be a valid index or the array access
     * throws.
     */
    public @NonNull Vector3 fromArray(@NonNull float[] array, int offset) {
        x = array[offset];
        y = array[offset + 1];
        z = array[offset + 2];

        return this;
    }

    /**
     * A JSONException from a short or non-numeric array ends reading early: [1, 2] sets x and y
     * and leaves z as it was.
     */
    public @NonNull Vector3 fromJSONArray(@NonNull JSONArray jsonArray) {
        try {
            x = (float) jsonArray.getDouble(0);
            y = (float) jsonArray.getDouble(1);
            z = (float) jsonArray.getDouble(2);
        } catch (JSONException ignored) {
        }

        return this;
    }

    /**
     * Writes into the given array at offset and returns that same array, not a copy.
     */
    @Override
    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;

        return array;
    }

    public float[] toArray() {
        return new float[]{ x, y, z };
    }

    /**
     * Components are boxed as Float values; fromJSONArray reads them back with getDouble.
     */
    public @NonNull JSONArray toJSONArray() {
        JSONArray jsonArray = new JSONArray();

        jsonArray.put(Float.valueOf(x));
        jsonArray.put(Float.valueOf(y));
        jsonArray.put(Float.valueOf(z));

        return jsonArray;
    }

    /**
     * Per-component minimum; used with max on other vectors it can build an axis-aligned bounding
     * range.
     */
    @Override
    public Vector3 min(@NonNull Vector3 v) {
        x = Math.min(x, v.x);
        y = Math.min(y, v.y);
        z = Math.min(z, v.z);

        return this;
    }

    @Override
    public Vector3 max(@NonNull Vector3 v) {
        x = Math.max(x, v.x);
        y = Math.max(y, v.y);
        z = Math.max(z, v.z);

        return this;
    }

    @Override
    public Vector3 floor() {
        x = (float) Math.floor(x);
        y = (float) Math.floor(y);
        z = (float) Math.floor(z);

        return this;
    }

    @Override
    public Vector3 round(int decimalPlaces) {
        x = Mathf.round(x, decimalPlaces);
        y = Mathf.round(y, decimalPlaces);
        z = Mathf.round(z, decimalPlaces);

        return this;
    }

    @Override
    public Vector3 roundTo(float multipleOf) {
        x = Mathf.roundTo(x, multipleOf);
        y = Mathf.roundTo(y, multipleOf);
        z = Mathf.roundTo(z, multipleOf);

        return this;
    }

    public Vector3 abs() {
        x = Math.abs(x);
        y = Math.abs(y);
        z = Math.abs(z);

        return this;
    }

    /**
     * Returns a new, independent vector with the same components.
     */
    @Override
    public @NonNull Vector3 clone() {
        return new Vector3().copy(this);
    }

    @Override
    public @NonNull Vector3 copy(@NonNull Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;

        return this;
    }

    public @NonNull Vector3 crossVectors(@NonNull Vector3 ax, @NonNull Vector3 bx) {
        // Components are copied into locals first so the receiver may be ax or bx. (1, 0, 0)
        // crossed with (0, 1, 0) gives (0, 0, 1).
        float ax_x = ax.x, ax_y = ax.y, ax_z = ax.z;
        float bx_x = bx.x, bx_y = bx.y, bx_z = bx.z;

        x = ax_y * bx_z - ax_z * bx_y;
        y = ax_z * bx_x - ax_x * bx_z;
        z = ax_x * bx_y - ax_y * bx_x;

        return this;
    }

    public Vector3 cross(@NonNull Vector3 v) {
        // Locals keep the original components, because this.x is overwritten before y and z need
        // the old x.
        float x = this.x, y = this.y, z = this.z;
        float v_x = v.x, v_y = v.y, v_z = v.z;

        this.x = y * v_z - v_y * z;
        this.y = z * v_x - v_z * x;
        this.z = x * v_y - v_x * y;

        return this;
    }

    public @NonNull Vector3 cross(@NonNull Vector3 v, @NonNull Vector3 dest) {
        // Locals let dest be this or v without corrupting later components.
        float v_x = v.x, v_y = v.y, v_z = v.z;
        float x = this.x, y = this.y, z = this.z;

        dest.x = y * v_z - z * v_y;
        dest.y = z * v_x - x * v_z;
        dest.z = x * v_y - y * v_x;

        return dest;
    }

    public @NonNull Vector3 negate() {
        x = -x;
        y = -y;
        z = -z;

        return this;
    }

    public @NonNull Vector3 negate(@NonNull Vector3 dest) {
        dest.x = -x;
        dest.y = -y;
        dest.z = -z;

        return dest;
    }

    // Matrix4
    public @NonNull Vector3 applyMatrix4(@NonNull float[] m) {
        // Treats the vector as a point with w = 1, so translation m[12..14] is added; the bottom
        // row is ignored and no perspective divide happens.
        float x_ = this.x, y_ = this.y, z_ = this.z;

        this.x = m[0] * x_ + m[4] * y_ + m[8] * z_ + m[12];
        this.y = m[1] * x_ + m[5] * y_ + m[9] * z_ + m[13];
        this.z = m[2] * x_ + m[6] * y_ + m[10] * z_ + m[14];

        return this;
    }

    // Matrix3
    public Vector3 applyMatrix3(@NonNull float[] m) {
        // A 3x3 column-major product with no translation term.
        float x_ = this.x, y_ = this.y, z_ = this.z;

        this.x = m[0] * x_ + m[3] * y_ + m[6] * z_;
        this.y = m[1] * x_ + m[4] * y_ + m[7] * z_;
        this.z = m[2] * x_ + m[5] * y_ + m[8] * z_;

        return this;
    }

    /**
     * Uses only the upper-left 3x3 of a 4x4 array, ignoring translation, and normalizes
     * afterwards, so any scale in the matrix does not change the result's length.
     */
    public Vector3 transformDirection(@NonNull float[] m) {
        // Input: matrix is assumed to be a rotation matrix.

        float x_ = this.x, y_ = this.y, z_ = this.z;

        this.x = m[0] * x_ + m[4] * y_ + m[8] * z_;
        this.y = m[1] * x_ + m[5] * y_ + m[9] * z_;
        this.z = m[2] * x_ + m[6] * y_ + m[10] * z_;

        return normalize();
    }

    /**
     * Takes the translation part of a column-major 4x4 matrix.
     */
    public @NonNull Vector3 setFromMatrixPosition(@NonNull float[] m) {
        x = m[12];
        y = m[13];
        z = m[14];

        return this;
    }

    /**
     * The y axis is the polar axis: phi is measured from +y, and theta turns around y from +z
     * toward +x. Radius 2, phi = π/2, theta = 0 gives (0, 0, 2).
     */
    public @NonNull Vector3 setFromSpherical(@NonNull Spherical s) {
        double sinPhiRadius = (float) (Math.sin(s.phi) * s.radius);

        x = (float) (Math.sin(s.theta) * sinPhiRadius);
        y = (float) (Math.cos(s.phi) * s.radius);
        z = (float) (sinPhiRadius * Math.cos(s.theta));

        return this;
    }

    /**
     * Reads the first three entries of a column; index 3 gives the same result as
     * setFromMatrixPosition.
     */
    public @NonNull Vector3 setFromMatrixColumn(@NonNull float[] m, int index) {
        return fromArray(m, index * 4);
    }

    public @NonNull Vector3 applyProjection(@NonNull float[] m) {
        float x_ = this.x, y_ = this.y, z_ = this.z;

        // Reciprocal of the homogeneous w; when w is zero the components become infinite or NaN.
        float d = 1f / (m[3] * x_ + m[7] * y_ + m[11] * z_ + m[15]);

        this.x = (m[0] * x_ + m[4] * y_ + m[8] * z_ + m[12]) * d;
        this.y = (m[1] * x_ + m[5] * y_ + m[9] * z_ + m[13]) * d;
        this.z = (m[2] * x_ + m[6] * y_ + m[10] * z_ + m[14]) * d;

        return this;
    }

    public Vector3 project(@NonNull Camera camera) {
        float[] matrix = Matrix4.getInstance();

        // The matrix first receives the inverse of camera.matrix and is then passed as both the
        // destination and the right operand, giving projectionMatrix times that inverse.
        Matrix4.multiplyMatrices(matrix, camera.projectionMatrix, Matrix4.inverse(matrix, camera.matrix));

        return applyProjection(matrix);
    }

    public Vector3 unproject(@NonNull Camera camera) {
        float[] matrix = Matrix4.getInstance();

        // Reverses project: camera.matrix times the inverse of projectionMatrix, followed by the
        // same divide by w.
        Matrix4.multiplyMatrices(matrix, camera.matrix, Matrix4.inverse(matrix, camera.projectionMatrix));

        return applyProjection(matrix);
    }

    public float angleTo(@NonNull Vector3 v) {
        // Result is in radians from 0 to π; a zero-length vector on either side returns 0 instead
        // of dividing by zero. (1, 0, 0) and (0, 1, 0) give acos(0) = π/2.
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());

        if (denominator == 0) return 0;

        float theta = dot(v) / denominator;

        // clamp, to handle numerical problems

        return (float) Math.acos(Mathf.clamp(theta, -1f, 1f));
    }

    /**
     * The outer max is applied last, so if min exceeds max for a component the result is min.
     */
    public Vector3 clamp(@NonNull Vector3 min, @NonNull Vector3 max) {
        x = Math.max(min.x, Math.min(max.x, x));
        y = Math.max(min.y, Math.min(max.y, y));
        z = Math.max(min.z, Math.min(max.z, z));

        return this;
    }

    // quaternion is assumed to have unit length
    public Vector3 applyQuaternion(@NonNull Quaternion q) {
        // Original components are saved because each output component needs all three inputs.
        float vx = x, vy = y, vz = z;

        float qx = q.x, qy = q.y, qz = q.z, qw = q.w;

        // calculate quat * vector
        float ix = qw * vx + qy * vz - qz * vy;
        float iy = qw * vy + qz * vx - qx * vz;
        float iz = qw * vz + qx * vy - qy * vx;
        float iw = -qx * vx - qy * vy - qz * vz;

        // calculate result * inverse quat
        x = ix * qw + iw * -qx + iy * -qz - iz * -qy;
        y = iy * qw + iw * -qy + iz * -qx - ix * -qz;
        z = iz * qw + iw * -qz + ix * -qy - iy * -qx;

        return this;
    }

    public @NonNull Vector3 transform(@NonNull Vector3 toParentPosition, @NonNull Quaternion toParentQuaternion,
                                      @NonNull Vector3 dest) {
        // Rotates this vector by the quaternion and then adds toParentPosition, writing into dest.
        // Each output component reads only locals and the same component of toParentPosition, so
        // dest may be this or toParentPosition.
        float vx = x, vy = y, vz = z;

        float qx = toParentQuaternion.x;
        float qy = toParentQuaternion.y;
        float qz = toParentQuaternion.z;
        float qw = toParentQuaternion.w;

        // calculate quat * vector
        float ix = qw * vx + qy * vz - qz * vy;
        float iy = qw * vy + qz * vx - qx * vz;
        float iz = qw * vz + qx * vy - qy * vx;
        float iw = -qx * vx - qy * vy - qz * vz;

        // calculate result * inverse quat
        dest.x = ix * qw + iw * -qx + iy * -qz - iz * -qy + toParentPosition.x;
        dest.y = iy * qw + iw * -qy + iz * -qx - ix * -qz + toParentPosition.y;
        dest.z = iz * qw + iw * -qz + ix * -qy - iy * -qx + toParentPosition.z;

        return dest;
    }

    public @NonNull Vector3 transform(@NonNull Vector3 toParentPosition, @NonNull Quaternion toParentQuaternion) {
        return transform(toParentPosition, toParentQuaternion, this);
    }

    public @NonNull Vector3 lerp(@NonNull Vector3 v, float alpha, @NonNull Vector3 dest) {
        // Alpha 0 gives this and 1 gives v; alpha is not clamped, so values outside 0 to 1
        // extrapolate. From (0, 0, 0) to (10, 0, 0) with alpha 0.25 gives (2.5, 0, 0).
        dest.x = x + (v.x - x) * alpha;
        dest.y = y + (v.y - y) * alpha;
        dest.z = z + (v.z - z) * alpha;

        return dest;
    }

    public Vector3 lerp(@NonNull Vector3 v, float alpha) {
        x = x + (v.x - x) * alpha;
        y = y + (v.y - y) * alpha;
        z = z + (v.z - z) * alpha;

        return this;
    }

    public void findOrthogonal(@NonNull Vector3 v1, @NonNull Vector3 v2) {
        // Fills v1 and v2 with vectors perpendicular to this vector and to each other, choosing
        // the plane that keeps a away from zero. For a unit vector with |z| above the threshold,
        // y² + z² exceeds 0.5. For (0, 0, 1): a = 1, k = 1, v1 = (0, -1, 0), v2 = (1, 0, 0). A
        // zero vector makes k infinite and fills both with NaN.
        if (Math.abs(z) > 0.70710677f) {
            // choose p in y-z plane
            float a = y * y + z * z;
            float k = (float) (1.0 / Math.sqrt(a));
            v1.set(0, -z * k, y * k);
            // set q = n x p
            v2.set(a * k, -x * v1.z, x * v1.y);
        } else {
            // choose p in x-y plane
            float a = x * x + y * y;
            float k = (float) (1.0 / Math.sqrt(a));
            v1.set(-y * k, x * k, 0);
            // set q = n x p
            v2.set(-z * v1.y, z * v1.x, a * k);
        }
    }

    /**
     * Exact comparison; isAlmostZero allows a tolerance.
     */
    public boolean isZero() {
        return (x == 0) && (y == 0) && (z == 0);
    }

    public @NonNull Vector3 reflect(@NonNull Vector3 normal) {
        // reflect incident vector off plane orthogonal to normal
        // normal is assumed to have unit length

        float s = -2f * normal.dot(this);

        x += s * normal.x;
        y += s * normal.y;
        z += s * normal.z;

        return this;
    }

    public @NonNull String hashValue() {
        // Each component is scaled by 10^4 and rounded to a long, e.g. (1.23456, 0, -2) gives
        // "12346_0_-20000", so vectors that agree to four decimals usually share a key.
        int decimals = 4;

        return Math.round(x * (Math.pow(10, decimals))) + "_" +
                Math.round(y * (Math.pow(10, decimals))) + "_" +
                Math.round(z * (Math.pow(10, decimals)));
    }

    public static float distanceSq(float x1, float y1, float z1, float x2, float y2, float z2) {
        // Static form that works on raw coordinates without needing Vector3 instances.
        float dx = x1 - x2, dy = y1 - y2, dz = z1 - z2;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * These constants are ordinary mutable instances, so calling an in-place method on one changes
     * it for every user.
     */
    public static final Vector3 zero = new Vector3(0);
    public static final Vector3 one = new Vector3(1);
    public static final Vector3 up = new Vector3(0, 1, 0);
    public static final Vector3 down = new Vector3(0, -1, 0);
    public static final Vector3 forward = new Vector3(0, 0, 1);
    public static final Vector3 back = new Vector3(0, 0, -1);
    public static final Vector3 right = new Vector3(1, 0, 0);
    public static final Vector3 left = new Vector3(-1, 0, 0);

}
