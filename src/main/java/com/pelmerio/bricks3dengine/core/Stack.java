package com.pelmerio.bricks3dengine.core;

import java.util.Arrays;

/**
 * Last-in-first-out stack of objects. Popping an empty stack returns null.
 *
 * @param <T> The type of the objects.
 */
public class Stack<T> {

    private Object[] items = new Object[0];
    private int size = 0;

    public void push(T item) {
        if (size == items.length) {
            // Grows only when full.
            items = Arrays.copyOf(items, ArrayUtils.getNewCapacity(items.length, size + 1));
        }
        items[size++] = item;
    }

    /**
     * Removes and returns the object on top, or null if the stack is empty.
     */
    @SuppressWarnings("unchecked")
    public T pop() {
        if (size == 0) {
            return null;
        }
        T item = (T) items[--size];
        // Clearing the slot lets the popped object be collected.
        items[size] = null;
        return item;
    }

    public boolean contains(T item) {
        for (int i = 0; i < size; i++) {
            // The identity test also matches null items. equals() is used only for a non-null
            // item.
            if (items[i] == item || (item != null && item.equals(items[i]))) return true;
        }
        return false;
    }

    public int size() {
        return size;
    }

    public boolean isEmpty() {
        return size == 0;
    }

    public void clear() {
        // Clears only the used slots and keeps the capacity.
        Arrays.fill(items, 0, size, null);
        size = 0;
    }
}
