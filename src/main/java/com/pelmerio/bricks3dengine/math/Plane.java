package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

/**
 * Plane of the points p where normal.dot(p) + constant == 0. The normal is expected to be of unit length.
 */
public class Plane {

    /**
     * Default plane: normal (1, 0, 0) with constant 0, the plane x = 0.
     */
    public final Vector3 normal = new Vector3(1, 0, 0);
    public float constant;

    public Plane() {
    }

    public Plane(@NonNull Vector3 normal, @NonNull Vector3 point) {
        setFromNormalAndCoplanarPoint(normal, point);
    }

    // Plane through the point that holds the axis, its normal the forward vector (+Z) turned by the angle about the axis
    public Plane(@NonNull Vector3 axis, float angle, @NonNull Vector3 point) {
        this(new Vector3(Vector3.forward).applyQuaternion(new Quaternion().setFromAxisAngle(axis, angle)), point);
    }

    public Plane setValues(float x, float y, float z, float constant) {
        normal.set(x, y, z);
        this.constant = constant;

        return this;
    }

    public Plane setFromNormalAndCoplanarPoint(@NonNull Vector3 normal, @NonNull Vector3 point) {
        this.normal.copy(normal);
        // The constant is chosen so that the point satisfies the equation. For example, normal (0,
        // 1, 0) and point (0, 2, 0) give -2, the plane y = 2.
        constant = -point.dot(this.normal);

        return this;
    }

    public Plane normalize() {
        // Normal and constant are scaled together, so the set of points stays the same.
        float inverseNormalLength = 1.0f / normal.length();
        normal.multiply(inverseNormalLength);
        constant *= inverseNormalLength;

        return this;
    }

    public Plane flip() {
        // Same plane, with the positive side swapped.
        normal.negate();
        constant = -constant;

        return this;
    }

    // Signed distance, positive on the side the normal points to
    public float distanceToPoint(@NonNull Vector3 point) {
        // This is a true distance only when the normal has unit length.
        return normal.dot(point) + constant;
    }

    public Vector3 projectPoint(@NonNull Vector3 point, @NonNull Vector3 target) {
        // Moves the point along the normal by minus its distance. For example, on the plane y = 2,
        // (5, 7, 1) becomes (5, 2, 1).
        return target.copy(normal).multiply(-distanceToPoint(point)).add(point);
    }

    public float[] toArray(float[] array, int offset) {
        normal.toArray(array, offset);
        // Writes four floats: the normal, then the constant.
        array[offset + 3] = constant;

        return array;
    }
}
