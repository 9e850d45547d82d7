/*
 * ArrayUtils.clone calls this contract's clone() when copying object arrays.
 */
package com.pelmerio.bricks3dengine.core;

public interface Cloneable<T> {
    T clone();
    T copy(T object);
}
