package com.pelmerio.bricks3dengine.geometries;

/**
 * An icosahedron; with a detail above 0 its faces are split into smaller triangles, nearer a sphere.
 */
public class IcosahedronGeometry extends PolyhedronGeometry {
    /**
     * Golden ratio. The 12 vertices are the cyclic permutations of (±1, ±T, 0). PolyhedronGeometry
     * pushes them onto the sphere, so they need no scaling here.
     */
    private static final float T = (float) ((1 + Math.sqrt(5)) / 2);

    public IcosahedronGeometry(float radius, int detail) {
        super(new float[]{
                -1, T, 0, 1, T, 0, -1, -T, 0, 1, -T, 0,
                0, -1, T, 0, 1, T, 0, -1, -T, 0, 1, -T,
                T, 0, -1, T, 0, 1, -T, 0, -1, -T, 0, 1
        }, new short[]{
                0, 11, 5, 0, 5, 1, 0, 1, 7, 0, 7, 10, 0, 10, 11,
                1, 5, 9, 5, 11, 4, 11, 10, 2, 10, 7, 6, 7, 1, 8,
                3, 9, 4, 3, 4, 2, 3, 2, 6, 3, 6, 8, 3, 8, 9,
                4, 9, 5, 2, 4, 11, 6, 2, 10, 8, 6, 7, 9, 8, 1
        }, radius, detail);
    }
}
