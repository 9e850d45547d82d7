/*
 * Stores values under an unordered pair of ints, packed into one int key in a SparseArray. put
 * returns the packed key for use with the single-key has and get. keyAt, valueAt and removeAt take
 * a position in the backing array.
 */
package com.pelmerio.bricks3dengine.core;

public class TupleDictionary<T> {
    private final SparseArray<T> data = new SparseArray<>();

    public TupleDictionary() {

    }

    // The larger index goes in the high 16 bits, so (a, b) and (b, a) share a key.
    private static int getKey(int index1, int index2) {
        // All pairs of equal indices map to the same key, -1.
        if (index1 == index2) return -1;
        // E.g. (3, 5) and (5, 3) both give (5 << 16) | 3 = 327683.
        return (index1 > index2) ? (index1 << 0x10) | (index2 & 0xffff) :
                (index2 << 0x10) | (index1 & 0xffff);
    }

    public int put(int index1, int index2, T value) {
        int key = getKey(index1, index2);
        data.put(key, value);
        return key;
    }

    public T get(int index1, int index2) {
        return this.data.get(getKey(index1, index2));
    }

    public boolean has(int index1, int index2) {
        return this.data.containsKey(getKey(index1, index2));
    }

    public boolean has(int key) {
        return this.data.containsKey(key);
    }

    public int keyAt(int index) {
        return this.data.keyAt(index);
    }

    public T valueAt(int index) {
        return this.data.valueAt(index);
    }

    public T get(int key) {
        return this.data.get(key);
    }

    public int size() {
        return this.data.size();
    }

    public boolean isEmpty() {
        return this.data.size() == 0;
    }

    public T removeAt(int index) {
        // The value is read first, since the entry is gone after removeAt.
        T value = valueAt(index);
        this.data.removeAt(index);
        return value;
    }

    public void remove(int index1, int index2) {
        this.data.remove(getKey(index1, index2));
    }

    public void clear() {
        this.data.clear();
    }
}
