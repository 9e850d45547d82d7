package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;
import java.lang.reflect.Constructor;
import java.util.List;

/**
 * Reuses objects instead of allocating new ones.
 * <p>
 * Either get() an object and free() it when done, or take objects in turn with next() and give all of them
 * back at once with reset().
 *
 * @param <T> The type of the objects, which must have a constructor without parameters.
 */
public class Pool<T> {

    private final Constructor<T> constructor;
    private final ArrayList<T> objects = new ArrayList<>();
    private int nextIndex = 0;

    public Pool(Class<T> type) {
        try {
            constructor = type.getDeclaredConstructor();
            // Makes a non-public constructor without parameters usable too.
            constructor.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName() + " has no constructor without parameters", e);
        }
    }

    private T create() {
        try {
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns a freed object, or a new one if there is none.
     */
    public T get() {
        // Taking from the end avoids shifting the list.
        return objects.isEmpty() ? create() : objects.remove(objects.size() - 1);
    }

    /**
     * Gives an object back to be handed out again.
     */
    public Pool<T> free(T object) {
        // There is no duplicate check, so an object freed twice is handed out twice.
        objects.add(object);
        return this;
    }

    public Pool<T> free(List<T> list) {
        objects.addAll(list);
        return this;
    }

    /**
     * Returns the next object since the last reset(), creating it the first time.
     */
    public T next() {
        // The list grows only once every object kept has been handed out since the last reset().
        if (nextIndex == objects.size()) {
            objects.add(create());
        }
        return objects.get(nextIndex++);
    }

    /**
     * Makes next() hand out the same objects again, from the first.
     */
    public void reset() {
        nextIndex = 0;
    }

    /**
     * Drops all the objects kept.
     */
    public void clear() {
        // The pool keeps no reference to the objects afterwards.
        objects.clear();
        nextIndex = 0;
    }
}
