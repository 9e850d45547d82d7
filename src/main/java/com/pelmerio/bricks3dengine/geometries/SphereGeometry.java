/*
 * Builds an indexed sphere, or a section of one, centred on the origin as a grid of (widthSegments
 * + 1) by (heightSegments + 1) vertices. phi sweeps around the y axis and theta runs down from the
 * +y pole. One pass fills preallocated buffers with positions, normals and UVs. The grid array
 * then maps each row and column to its vertex index, so the index pass can build two triangles per
 * cell and leave out the degenerate one at a closed pole.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SphereGeometry extends IndexedGeometry {

    public SphereGeometry(float radius) {
        // 6.2831855f is 2π as a float, a full turn. The defaults give 21 * 11 = 231 vertices.
        this(radius, 20, 10, 0, 6.2831855f, 0, Mathf.PI);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments) {
        this(radius, widthSegments, heightSegments, 0, 6.2831855f, 0, Mathf.PI);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments,
                          float phiStart, float phiLength) {
        this(radius, widthSegments, heightSegments, phiStart, phiLength, 0, Mathf.PI);
    }

    public SphereGeometry(float radius, int widthSegments, int heightSegments,
                          float phiStart, float phiLength, float thetaStart, float thetaLength) {
        float thetaEnd = thetaStart + thetaLength;
        // The extra column repeats the seam and the extra row closes the last band, so u and v can
        // reach both ends of their range.
        int vertexCount = (widthSegments + 1) * (heightSegments + 1);
        vertices.put(new float[vertexCount * 3]);
        normals.put(new float[vertexCount * 3]);
        uvs.put(new float[vertexCount * 2]);

        final Vector3 vec3 = new Vector3();

        int index = 0;
        ShortList indices = new ShortList();
        int[][] grid = new int[heightSegments + 1][widthSegments + 1];

        for (int iy = 0; iy <= heightSegments; iy++) {
            float u_off = 0;
            float ac = iy / (float) heightSegments;

            // On the top row when theta starts at 0, or the bottom row when it ends at π, every
            // vertex lies at the pole. On those rows u is shifted by half a column:
            // +0.5/widthSegments at the top and -0.5/widthSegments at the bottom.
            if (iy == 0 && Mathf.isAlmostZero(thetaStart)) {
                u_off = 0.5f / (float) widthSegments;
            } else if (iy == heightSegments && Mathf.isAlmostEquals(thetaEnd, Mathf.PI)) {
                u_off = -0.5f / (float) widthSegments;
            }

            for (int ix = 0; ix <= widthSegments; ix++) {
                float ab = ix / (float) widthSegments;

                // vertex
                float x = (float) (-radius * Math.cos(phiStart + ab * phiLength) * Math.sin(thetaStart + ac * thetaLength));
                float y = (float) (radius * Math.cos(thetaStart + ac * thetaLength));
                float z = (float) (radius * Math.sin(phiStart + ab * phiLength) * Math.sin(thetaStart + ac * thetaLength));
                // Because the sphere is centred on the origin, the normal is just the position
                // scaled to unit length.
                vec3.set(x, y, z).normalize();

                normals.set(index, vec3.x, vec3.y, vec3.z);
                vertices.set(index, x, y, z);

                // v = 1 - ac, so v is 1 on the first theta row and 0 on the last.
                uvs.set(index, ab + u_off, 1 - ac);

                grid[iy][ix] = index++;
            }
        }

        for (int iy = 0; iy < heightSegments; iy++) {
            for (int ix = 0; ix < widthSegments; ix++) {
                int a = grid[iy][ix + 1];
                int b = grid[iy][ix];
                int c = grid[iy + 1][ix];
                int d = grid[iy + 1][ix + 1];

                // Triangle a,b,d is skipped on the first row unless thetaStart > 0, and b,c,d on
                // the last row unless thetaEnd < π. In those cells a and b, or c and d, share the
                // pole position.
                if (iy != 0 || thetaStart > 0) {
                    indices.add((short) a, (short) b, (short) d);
                }
                if (iy != heightSegments - 1 || thetaEnd < Mathf.PI) {
                    indices.add((short) b, (short) c, (short) d);
                }
            }
        }
        // Indices were collected as shorts, so each vertex index must fit in a short to be stored
        // exactly.
        this.indices.put(indices.toArray());
        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

}
