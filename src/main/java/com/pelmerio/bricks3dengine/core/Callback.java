/*
 * A single-method hook that takes an object and answers with a boolean.
 */
package com.pelmerio.bricks3dengine.core;

public interface Callback<T> {
    boolean call(T object);
}
