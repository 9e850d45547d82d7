/*
 * Builds a truncated icosahedron for the polyhedron base class. generateVertices gives 60 fixed
 * positions as a flat x,y,z array, and getFaces lists 12 pentagons and 20 hexagons as index loops
 * into that order, so the two tables must change together. generateIndices fan-triangulates a
 * chosen subset of the faces, and the constructor passes both arrays, with radius and detail, to
 * PolyhedronGeometry.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ArrayUtils;

import java.util.stream.IntStream;

public class TruncatedIcosahedronGeometry extends PolyhedronGeometry {

    /**
     * Uses detail 0 and face selector 0, which keeps both the pentagons and the hexagons.
     */
    public TruncatedIcosahedronGeometry(float radius) {
        this(radius, 0, 0);
    }

    /**
     * faces picks the index set: 0 for all faces, 1 for pentagons only, 2 for hexagons only.
     */
    public TruncatedIcosahedronGeometry(float radius, int detail, int faces) {
        super(generateVertices(), generateIndices(faces), radius, detail);
    }

    public static float[] generateVertices() {
        // t is the golden ratio, about 1.618; the other values are fixed multiples of it and their
        // negatives, used as coordinates in the table below.
        float t = (float) ((1 + Math.sqrt(5)) / 2);
        float a = 3 * t;
        float b = 2 * t;
        float c = b + 1;
        float d = t + 2;
        float e = -a;
        float f = -t;
        float g = -c;
        float h = -b;
        float i = -d;
        return new float[]{
                // 0-11
                0, 1, a, 0, 1, e, 0, -1, a, 0, -1, e,
                1, a, 0, 1, e, 0, -1, a, 0, -1, e, 0,
                a, 0, 1, e, 0, 1, a, 0, -1, e, 0, -1,
                // 12-35
                2, c, t, 2, c, f, 2, g, t, -2, c, t,
                2, g, f, -2, c, f, -2, g, t, -2, g, f,
                c, t, 2, c, f, 2, g, t, 2, c, t, -2,
                g, f, 2, c, f, -2, g, t, -2, g, f, -2,
                t, 2, c, f, 2, c, t, 2, g, t, -2, c,
                f, 2, g, f, -2, c, t, -2, g, f, -2, g,
                // 36-59
                1, d, b, 1, d, h, 1, i, b, -1, d, b,
                1, i, h, -1, d, h, -1, i, b, -1, i, h,
                d, b, 1, d, h, 1, i, b, 1, d, b, -1,
                i, h, 1, d, h, -1, i, b, -1, i, h, -1,
                b, 1, d, h, 1, d, b, 1, i, b, -1, d,
                h, 1, i, h, -1, d, b, -1, i, h, -1, i
        };
    }

    /**
     * Fan-triangulates faces[start..end): a face of n vertices becomes n-2 triangles sharing its
     * first vertex, so a pentagon {p0..p4} gives (p0,p1,p2),(p0,p2,p3),(p0,p3,p4), 9 indices, and
     * a hexagon 12. The array is sized exactly by summing (n-2)*3 first.
     */
    private static short[] triangulate(short[][] faces, int start, int end) {
        short[] indices = new short[IntStream.range(start, end)
                .map(index -> (faces[index].length - 2) * 3)
                .sum()];

        // l is one write position shared across all faces, so triangles land back to back in face
        // order.
        for (int i = start, l = 0; i < end; i++) {
            short[] face = faces[i];
            for (int j = 0; j < face.length - 2; j++) {
                indices[l++] = face[0];
                indices[l++] = face[j + 1];
                indices[l++] = face[j + 2];
            }
        }

        return indices;
    }

    /**
     * Rows 0-11 are the pentagons and rows 12-31 the hexagons; generateIndices relies on that
     * split at 12.
     */
    public static short[][] getFaces() {
        return new short[][]{
                new short[]{0, 28, 36, 39, 29},
                new short[]{1, 32, 41, 37, 30},
                new short[]{2, 33, 42, 38, 31},
                new short[]{3, 34, 40, 43, 35},
                new short[]{4, 12, 44, 47, 13},
                new short[]{5, 16, 49, 45, 14},
                new short[]{6, 17, 50, 46, 15},
                new short[]{7, 18, 48, 51, 19},
                new short[]{8, 20, 52, 55, 21},
                new short[]{9, 24, 57, 53, 22},
                new short[]{10, 25, 58, 54, 23},
                new short[]{11, 26, 56, 59, 27},
                new short[]{0, 2, 31, 55, 52, 28},
                new short[]{0, 29, 53, 57, 33, 2},
                new short[]{1, 3, 35, 59, 56, 32},
                new short[]{1, 30, 54, 58, 34, 3},
                new short[]{4, 6, 15, 39, 36, 12},
                new short[]{4, 13, 37, 41, 17, 6},
                new short[]{5, 7, 19, 43, 40, 16},
                new short[]{5, 14, 38, 42, 18, 7},
                new short[]{8, 10, 23, 47, 44, 20},
                new short[]{8, 21, 45, 49, 25, 10},
                new short[]{9, 11, 27, 51, 48, 24},
                new short[]{9, 22, 46, 50, 26, 11},
                new short[]{12, 36, 28, 52, 20, 44},
                new short[]{13, 47, 23, 54, 30, 37},
                new short[]{14, 45, 21, 55, 31, 38},
                new short[]{15, 46, 22, 53, 29, 39},
                new short[]{16, 40, 34, 58, 25, 49},
                new short[]{17, 41, 32, 56, 26, 50},
                new short[]{18, 42, 33, 57, 24, 48},
                new short[]{19, 51, 27, 59, 35, 43}
        };
    }

    /**
     * With faces 0 the result holds 108 pentagon indices then 240 hexagon indices; with 1 only the
     * pentagons, with 2 only the hexagons; any other value skips both branches and returns null.
     */
    public static short[] generateIndices(int faces) {
        short[][] fFaces = getFaces();

        short[] pentagonalFaceIndices = null;
        if (faces == 0 || faces == 1)
            pentagonalFaceIndices = ArrayUtils.addAll((short[]) null, triangulate(fFaces, 0, 12));

        if (faces == 0 || faces == 2)
            return ArrayUtils.addAll(pentagonalFaceIndices, triangulate(fFaces, 12, fFaces.length));

        return pentagonalFaceIndices;
    }

}
