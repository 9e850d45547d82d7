/*
 * Yields the offset of each face's first value, stepping by 9 through a plain geometry's vertex
 * buffer or by 3 through an indexed geometry's index buffer, until that buffer's length is
 * reached.
 */
package com.pelmerio.bricks3dengine.geometries;

import java.util.Iterator;

class GeometryIterator implements Iterator<Integer> {
    private int current = 0;
    private final int length;
    private final byte increment;

    protected GeometryIterator(Geometry geometry) {
        increment = 9;
        length = geometry.vertices.length();
    }

    protected GeometryIterator(IndexedGeometry geometry) {
        increment = 3;
        length = geometry.indices.length();
    }

    @Override
    public boolean hasNext() {
        return current < length;
    }

    @Override
    public Integer next() {
        int index = current;
        current += increment;
        return index;
    }

    @Override
    public void remove() {
        // Rewinds to the first face instead of deleting anything.
        current = 0;
    }
}
