/*
 * Keeps shorts in a backing array that grows through ArrayUtils.getNewCapacity, where size counts
 * the used prefix and slots past it are not part of the list. Every append goes through
 * ensureCapacity first, and remove shifts later elements left so order is kept.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Simple growable short list implementation.
 */
public class ShortList {
    /**
     * Starts with an empty array, so the first add allocates.
     */
    private short[] values = new short[0];
    private int size = 0;

    public ShortList() {
    }

    private void ensureCapacity(int minCapacity) {
        int oldCapacity = values.length;

        if (minCapacity - oldCapacity > 0) {
            int newCapacity = ArrayUtils.getNewCapacity(oldCapacity, minCapacity);
            values = Arrays.copyOf(values, newCapacity);
        }
    }

    public int size() {
        return size;
    }

    public void clear() {
        if (size == 0) {
            return;
        }

        // Drops the backing array, so the next add allocates again from zero.
        values = new short[0];
        size = 0;
    }

    public short[] toArray() {
        // Returns a copy trimmed to size, never the backing array.
        return size == 0 ? new short[0] : Arrays.copyOf(values, size);
    }

    public void addAll(short... values) {
        ensureCapacity(size + values.length);

        // An empty argument list adds nothing.
        System.arraycopy(values, 0, this.values, size, values.length);

        size += values.length;
    }

    public void add(short value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void add(short valueA, short valueB) {
        ensureCapacity(size + 2);
        values[size] = valueA;
        values[size + 1] = valueB;

        size += 2;
    }

    public void add(short valueA, short valueB, short valueC) {
        ensureCapacity(size + 3);
        values[size] = valueA;
        values[size + 1] = valueB;
        values[size + 2] = valueC;

        size += 3;
    }

    public void add(short valueA, short valueB, short valueC, short valueD) {
        ensureCapacity(size + 4);
        values[size] = valueA;
        values[size + 1] = valueB;
        values[size + 2] = valueC;
        values[size + 3] = valueD;

        size += 4;
    }

    public void set(int index, short value) {
        // An index at or past size is silently ignored here, while get and remove throw for the
        // same index.
        if (index >= size) {
            return;
        }

        values[index] = value;
    }

    public short get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        return values[index];
    }

    public short remove(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        short value = values[index];

        // Shifts the tail left by one: removing index 0 from [4, 7, 9] leaves [7, 9], and the
        // freed last slot is set to 0.
        System.arraycopy(values, index + 1, values, index, size - index - 1);

        values[--size] = 0;

        return value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Linear scan; returns the first matching position, or -1.
     */
    public int indexOf(short value) {
        for (int i = 0; i < size; i++) {
            if (value == values[i]) {
                return i;
            }
        }

        return -1;
    }

    public boolean contains(short value) {
        return indexOf(value) != -1;
    }
}
