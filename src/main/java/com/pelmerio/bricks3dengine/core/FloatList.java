/*
 * A growable list of primitive floats. values is the backing array and may be longer than needed;
 * size counts the slots in use. Adds grow the array through ArrayUtils.getNewCapacity before
 * writing at size, and get, set and remove only treat indices below size as present.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

public class FloatList {

    private float[] values = new float[0];
    private int size;

    public FloatList() {}

    public FloatList(float... arr) {
        addAll(arr);
    }

    private void ensureCapacity(int minCapacity) {
        // Grows only when more slots are needed than the array holds.
        if (minCapacity - values.length > 0) {
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, minCapacity));
        }
    }

    public int size() {
        return size;
    }

    public void clear() {
        if (size == 0)
            return;

        // Drops the backing array as well as the count, so the next add grows it from empty.
        values = new float[0];
        size = 0;
    }

    public float[] toArray() {
        // A copy trimmed to size, so changing it leaves the list unchanged.
        return size == 0 ? new float[0] : Arrays.copyOf(values, size);
    }

    public void addAll(float... arr) {
        ensureCapacity(size + arr.length);
        System.arraycopy(arr, 0, values, size, arr.length);
        size += arr.length;
    }

    public void add(float value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void add(float value0, float value1) {
        ensureCapacity(size + 2);
        values[size] = value0;
        values[size + 1] = value1;
        size += 2;
    }

    public void add(float value0, float value1, float value2) {
        ensureCapacity(size + 3);
        values[size] = value0;
        values[size + 1] = value1;
        values[size + 2] = value2;
        size += 3;
    }

    public void add(float value0, float value1, float value2, float value3) {
        ensureCapacity(size + 4);
        values[size] = value0;
        values[size + 1] = value1;
        values[size + 2] = value2;
        values[size + 3] = value3;
        size += 4;
    }

    public void set(int index, float value) {
        // An index at or past size is ignored here, while get and remove throw for it.
        if (index >= size)
            return;

        values[index] = value;
    }

    public void set(int index, float value0, float value1) {
        if (index >= size)
            return;

        values[index] = value0;
        values[index + 1] = value1;
    }

    public void set(int index, float value0, float value1, float value2) {
        if (index >= size)
            return;

        values[index] = value0;
        values[index + 1] = value1;
        values[index + 2] = value2;
    }

    public void set(int index, float value0, float value1, float value2, float value3) {
        if (index >= size)
            return;

        values[index] = value0;
        values[index + 1] = value1;
        values[index + 2] = value2;
        values[index + 3] = value3;
    }

    public float get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        return values[index];
    }

    public float remove(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        float value = values[index];
        // Shifts the tail left one slot and zeroes the freed last slot: removing index 0 from 4 5
        // 6 copies two floats and leaves 5 6 with size 2.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        values[--size] = 0;

        return value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int indexOf(float value) {
        for (int i = 0; i < size; i++) {
            // Compares with ==, so NaN is never found and 0.0 matches -0.0.
            if (value == values[i]) {
                return i;
            }
        }

        return -1;
    }

    public boolean contains(float value) {
        return indexOf(value) != -1;
    }

}
