package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Associative array: values mapped by string keys, kept in arrays sorted by the keys' hash codes.
 * Iterating over it yields the keys.
 *
 * @param <T> The type of the values.
 */
public class ArrayAssoc<T> implements Iterable<String> {

    /**
     * Entries are sorted by key hash code, and keys sharing a hash code sit next to each other.
     */
    private String[] keys = new String[0];
    private Object[] values = new Object[0];
    private int size = 0;

    private void ensureCapacity(int minCapacity) {
        // Compared as a difference, the usual growth check used with ArrayUtils.getNewCapacity().
        if (minCapacity - values.length > 0) {
            int newCapacity = ArrayUtils.getNewCapacity(values.length, minCapacity);
            keys = Arrays.copyOf(keys, newCapacity);
            values = Arrays.copyOf(values, newCapacity);
        }
    }

    /**
     * Returns the index of the key, or the bitwise complement of the index where it would be inserted.
     */
    public int indexOfKey(String key) {
        // Any key with an equal hash code may be found, not necessarily this one.
        int index = ArrayUtils.binarySearch(keys, size, key);
        if (index < 0 || key.equals(keys[index])) {
            return index;
        }

        // Several keys may share a hash code: look around the one found.
        int hash = key.hashCode();
        // Scans forward first. end stops just past the last key with this hash code, the insertion
        // point for a new key.
        int end = index + 1;
        for (; end < size && keys[end].hashCode() == hash; end++) {
            if (key.equals(keys[end])) return end;
        }
        for (int i = index - 1; i >= 0 && keys[i].hashCode() == hash; i--) {
            if (key.equals(keys[i])) return i;
        }
        // A new key goes after its keys with the same hash code, which keeps the order sorted.
        return ~end;
    }

    /**
     * Adds a value, or replaces the value if the key already exists.
     */
    public void put(String key, T value) {
        int index = indexOfKey(key);

        if (index >= 0) {
            values[index] = value;
            return;
        }

        // Turns the complement back into the insertion point.
        index = ~index;
        ensureCapacity(size + 1);

        // Shifts the tail one slot right to free the insertion slot.
        if (index < size) {
            System.arraycopy(keys, index, keys, index + 1, size - index);
            System.arraycopy(values, index, values, index + 1, size - index);
        }

        keys[index] = key;
        values[index] = value;
        size++;
    }

    /**
     * Copies all the mappings of the given instance into this one.
     */
    public void putAll(ArrayAssoc<? extends T> other) {
        for (int i = 0; i < other.size; i++) {
            // Each entry goes through put(), so it is sorted into place and replaces an existing
            // key.
            put(other.keys[i], other.valueAt(i));
        }
    }

    /**
     * Returns the value mapped to the key, or null.
     */
    public T get(String key) {
        return get(key, null);
    }

    /**
     * Returns the value mapped to the key, or valueIfAbsent.
     */
    public T get(String key, T valueIfAbsent) {
        int index = indexOfKey(key);
        return index >= 0 ? valueAt(index) : valueIfAbsent;
    }

    public boolean containsKey(String key) {
        return indexOfKey(key) >= 0;
    }

    /**
     * Removes the mapping of the key.
     *
     * @return Returns the removed value, or null.
     */
    public T remove(String key) {
        int index = indexOfKey(key);
        return index >= 0 ? removeAt(index) : null;
    }

    public T removeAt(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException("size=" + size + "; index=" + index);
        }

        T value = valueAt(index);

        System.arraycopy(keys, index + 1, keys, index, size - index - 1);
        System.arraycopy(values, index + 1, values, index, size - index - 1);

        --size;
        // Clears the freed slot so that it keeps no references.
        keys[size] = null;
        values[size] = null;

        return value;
    }

    public String keyAt(int index) {
        return keys[index];
    }

    @SuppressWarnings("unchecked")
    public T valueAt(int index) {
        return (T) values[index];
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        if (size == 0) {
            return;
        }

        // Drops the arrays rather than nulling them, which also releases the capacity.
        keys = new String[0];
        values = new Object[0];
        size = 0;
    }

    @Override
    public Iterator<String> iterator() {
        // The iterator reads the live arrays, so changing the map while iterating shifts what it
        // yields.
        return new Iterator<String>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                return index < size;
            }

            @Override
            public String next() {
                if (index >= size) throw new NoSuchElementException();
                return keys[index++];
            }
        };
    }
}
