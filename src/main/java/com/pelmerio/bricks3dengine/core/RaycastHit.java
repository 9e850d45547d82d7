package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The closest intersection found by a ray cast.
 *
 * @param <T> The type of the object hit.
 */
public class RaycastHit<T> {

    public final Vector3 point = new Vector3();
    public final Vector3 normal = new Vector3();

    public boolean hasHit = false;
    /**
     * Any real hit distance is smaller than this, so the first hit found always replaces it.
     */
    public float distance = Float.MAX_VALUE;
    public T object;
    /**
     * -1 means there is no object or face.
     */
    public int objectIndex = -1;
    public int faceIndex = -1;

    /**
     * Lets one instance serve many casts without allocating.
     */
    public void reset() {
        point.setZero();
        normal.setZero();
        hasHit = false;
        distance = Float.MAX_VALUE;
        object = null;
        objectIndex = -1;
        faceIndex = -1;
    }
}
