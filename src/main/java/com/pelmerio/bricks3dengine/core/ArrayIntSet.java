package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Set of int values kept in a sorted array.
 */
public class ArrayIntSet {

    private int[] values = new int[0];
    private int size = 0;

    /**
     * Adds the value if it is not in the set yet.
     */
    public void put(int value) {
        int index = ArrayUtils.binarySearch(values, size, value);
        if (index >= 0) {
            return;
        }

        // A negative search result encodes the insertion point. The values after it shift right to
        // keep the array sorted with no duplicates.
        index = ~index;
        // Grows only when full.
        if (size == values.length) {
            values = Arrays.copyOf(values, ArrayUtils.getNewCapacity(values.length, size + 1));
        }
        System.arraycopy(values, index, values, index + 1, size - index);
        values[index] = value;
        size++;
    }

    public boolean contains(int value) {
        return ArrayUtils.binarySearch(values, size, value) >= 0;
    }
}
