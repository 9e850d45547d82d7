/*
 * Abstract base for float vectors, generic over its own subtype T so every operation returns the
 * concrete type for chaining. Subclasses supply arithmetic, comparison, rounding and element
 * access. The base adds defaults on top of those: a 1e-5 tolerance for approximate checks, length
 * setting through normalize, reading from a FloatArrayBuffer, and toString and asVector3, which
 * branch on the concrete subclass.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

public abstract class Vector<T extends Vector<T>> implements com.pelmerio.bricks3dengine.core.Cloneable<T> {

    @Override
    public abstract T clone();

    @Override
    public abstract T copy(T vector);

    public abstract float[] toArray(float[] array, int index);

    public abstract T fromArray(float[] array, int index);

    public abstract T setZero();

    public abstract T set(float x);

    public abstract T add(T vector);

    public abstract T addVectors(T vector1, T vector2);

    public abstract T add(float scalar);

    public abstract T sub(T vector);

    public abstract T subVectors(T vector1, T vector2);

    public abstract T sub(float scalar);

    public abstract T multiply(T vector);

    public abstract T multiply(float scalar);

    public abstract T divide(T vector);

    public abstract T divide(float scalar);

    public abstract float dot(T vector);

    public abstract T normalize();

    public abstract float length();

    public abstract float lengthSq();

    public abstract T floor();

    public abstract T min(T vector);

    public abstract T max(T vector);

    public abstract float distanceTo(T vector);

    public abstract float distanceToSq(T vector);

    public abstract boolean equals(T vector);

    public abstract boolean isAlmostEquals(T vector, float tolerance);

    /**
     * Uses the same 1e-5 default tolerance as Triangle's overloads.
     */
    public boolean isAlmostEquals(T vector) {
        return isAlmostEquals(vector, 1e-5f);
    }

    public abstract boolean isAlmostZero(float tolerance);

    public boolean isAlmostZero() {
        return isAlmostZero(1e-5f);
    }

    /**
     * Normalizes in place and then scales, so the original direction is kept with the new length.
     */
    public T setLength(float scalar) {
        return normalize().multiply(scalar);
    }

    public T fromArrayBuffer(FloatArrayBuffer floatArrayBuffer, int index, int offset) {
        // The element offset is index times the buffer's item size, plus offset. With item size 3,
        // index 4 and offset 1, reading starts at 13.
        return fromArray(floatArrayBuffer.array(), (index * floatArrayBuffer.getItemSize()) + offset);
    }

    public T fromArrayBuffer(FloatArrayBuffer floatArrayBuffer, int index) {
        return fromArrayBuffer(floatArrayBuffer, index, 0);
    }

    @Override
    public String toString() {
        // Only Vector2, Vector3 and Vector4 are formatted; any other subclass yields an empty
        // string.
        if (this instanceof Vector2) {
            return getValueAt(0) + "," + getValueAt(1);
        } else if (this instanceof Vector3) {
            return getValueAt(0) + "," + getValueAt(1) + "," + getValueAt(2);
        } else if (this instanceof Vector4) {
            return getValueAt(0) + "," + getValueAt(1) + "," + getValueAt(2) + "," + getValueAt(3);
        }

        return "";
    }

    public abstract float getValueAt(int index);

    /**
     * Vector2 gets z=0 and Vector4 drops its fourth component, both into new objects. Anything
     * else is cast, so a Vector3 comes back as the same object and changes to the result affect
     * it.
     */
    public Vector3 asVector3() {
        if (this instanceof Vector2) {
            return new Vector3(getValueAt(0), getValueAt(1), 0);
        } else if (this instanceof Vector4) {
            return new Vector3(getValueAt(0), getValueAt(1), getValueAt(2));
        }

        return (Vector3) this;
    }

    public abstract T round(int decimalDigits);

    /**
     * Rounds to whole numbers, meaning zero decimal digits.
     */
    public T round() {
        return round(0);
    }

    public abstract T roundTo(float decimal);
}
