/*
 * A growable list of primitive ints with the same layout as FloatList. The backing array may be
 * longer than size, it grows through ArrayUtils.getNewCapacity, and size marks the prefix in use.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

public class IntList {

    private int[] values = new int[0];
    private int size;

    private void ensureCapacity(int minCapacity) {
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

        // Drops the backing array too, so capacity starts again from empty.
        values = new int[0];
        size = 0;
    }

    public int[] toArray() {
        return size == 0 ? new int[0] : Arrays.copyOf(values, size);
    }

    public void addAll(int... arr) {
        ensureCapacity(size + arr.length);
        System.arraycopy(arr, 0, values, size, arr.length);
        size += arr.length;
    }

    public void add(int value) {
        ensureCapacity(size + 1);
        values[size++] = value;
    }

    public void add(int value0, int value1) {
        ensureCapacity(size + 2);
        values[size] = value0;
        values[size + 1] = value1;
        size += 2;
    }

    public void add(int value0, int value1, int value2) {
        ensureCapacity(size + 3);
        values[size] = value0;
        values[size + 1] = value1;
        values[size + 2] = value2;
        size += 3;
    }

    public void add(int value0, int value1, int value2, int value3) {
        ensureCapacity(size + 4);
        values[size] = value0;
        values[size + 1] = value1;
        values[size + 2] = value2;
        values[size + 3] = value3;
        size += 4;
    }

    public void set(int index, int value) {
        // An index at or past size is ignored here, while get and remove throw for it.
        if (index >= size)
            return;

        values[index] = value;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        return values[index];
    }

    public int remove(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        int value = values[index];
        // Shifts the tail left and zeroes the freed slot: removing index 1 from 7 8 9 leaves 7 9
        // with size 2.
        System.arraycopy(values, index + 1, values, index, size - index - 1);
        values[--size] = 0;

        return value;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            // Linear scan that returns the first match.
            if (value == values[i]) {
                return i;
            }
        }

        return -1;
    }

    public boolean contains(int value) {
        return indexOf(value) != -1;
    }

}
