package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Simple sparse array implementation for int values.
 */
public class SparseIntArray {

    /**
     * Uses the same sorted parallel-array layout as SparseArray, holding primitive int values.
     */
    private int[] keys = new int[0];
    private int[] values = new int[0];
    private int size = 0;

    /**
     * Allocate space for the appropriate length.
     *
     * @param minCapacity Minimum capacity to be allocated.
     */
    private void ensureCapacity(int minCapacity) {
        int oldCapacity = values.length;

        if (minCapacity - oldCapacity > 0) {
            int newCapacity = ArrayUtils.getNewCapacity(oldCapacity, minCapacity);
            keys = Arrays.copyOf(keys, newCapacity);
            values = Arrays.copyOf(values, newCapacity);
        }
    }

    /**
     * Adds a value, or replaces the value if the key already exists.
     *
     * @param key   The key to be added.
     * @param value The value to be added along with the key.
     */
    public void put(int key, int value) {
        int index = indexOfKey(key);

        if (index >= 0) {
            values[index] = value;
        } else {
            // The complement of the negative search result is the insertion point that keeps the
            // keys sorted.
            index = ~index;

            ensureCapacity(size + 1);

            if (index < size) {
                System.arraycopy(keys, index, keys, index + 1, size - index);
                System.arraycopy(values, index, values, index + 1, size - index);
            }

            keys[index] = key;
            values[index] = value;

            size++;
        }
    }

    /**
     * Returns the value mapped to the specified key.
     *
     * @param key The key whose value you are looking for.
     * @return Returns the value associated with the key, or zero.
     */
    public int get(int key) {
        // Zero is returned both for absent keys and for keys mapped to zero. Use containsKey to
        // tell them apart.
        int index = indexOfKey(key);

        return index >= 0 ? values[index] : 0;
    }

    /**
     * Removes the object for the specified index.
     *
     * @param index The index of the object to be removed.
     * @return Returns the removed value.
     */
    public int removeAt(int index) {
        // Only the upper bound is checked. A negative index fails in the array access.
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        int value = values[index];

        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);

        // The vacated last slot is zeroed.
        --size;
        keys[size] = 0;
        values[size] = 0;

        return value;
    }

    /**
     * Removes an object associated with the key.
     *
     * @param key The key of the object to be removed.
     */
    public void remove(int key) {
        // Absent keys are ignored.
        int index = indexOfKey(key);

        if (index >= 0) {
            removeAt(index);
        }
    }

    /**
     * Returns the index of the key.
     *
     * @param key A key value to search.
     * @return Returns an index, if present.
     */
    public int indexOfKey(int key) {
        return ArrayUtils.binarySearch(keys, size, key);
    }

    /**
     * Returns true if the key has a value associated with it.
     *
     * @param key A key value to search.
     * @return Returns true if this instance contains the specified key.
     */
    public boolean containsKey(int key) {
        return indexOfKey(key) >= 0;
    }

    /**
     * Returns the number of key-value mappings that this instance currently stores.
     */
    public int size() {
        return size;
    }

    /**
     * Removes all mappings from this instance.
     */
    public void clear() {
        if (size == 0) {
            return;
        }

        // Drops the backing arrays, so the next put reallocates.
        keys = new int[0];
        values = new int[0];
        size = 0;
    }

    /**
     * Returns true if this instance has no mappings.
     */
    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Returns the key from the index.
     *
     * @param index The index whose key you want.
     * @return Returns the key stored at the given index.
     */
    public int keyAt(int index) {
        // Not checked against size. Slots between size and capacity read as 0.
        return keys[index];
    }

    /**
     * Returns the value from the index.
     *
     * @param index The index whose value you want.
     * @return Returns the value stored at the given index.
     */
    public int valueAt(int index) {
        return values[index];
    }
}
