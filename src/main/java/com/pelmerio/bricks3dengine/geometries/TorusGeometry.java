/*
 * Builds an indexed torus around the z axis: a ring circle of the given radius in the XY plane is
 * swept by u, and a tube circle of radius tube is swept around each ring point by v. Vertices are
 * written row by row, one row of tubularSegments + 1 per step of v. The index pass then joins each
 * row to the one before it with two triangles per cell.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

public class TorusGeometry extends IndexedGeometry {

    public TorusGeometry(float radius, float tube) {
        this(radius, tube, 16, 8);
    }

    public TorusGeometry(float radius, float tube, int radialSegments, int tubularSegments) {
        int vertexCount = (radialSegments + 1) * (tubularSegments + 1);
        // The defaults 16 and 8 give 17 * 9 = 153 vertices and 16 * 8 * 6 = 768 indices. The last
        // column repeats the first so u reaches 1.
        indices.put(new short[radialSegments * tubularSegments * 6]);
        vertices.put(new float[vertexCount * 3]);
        normals.put(new float[vertexCount * 3]);
        uvs.put(new float[vertexCount * 2]);

        final Vector3 center = new Vector3();
        final Vector3 vertex = new Vector3();
        final Vector3 normal = new Vector3();

        int index = 0;
        for (int j = 0; j <= radialSegments; j++) {
            for (int i = 0; i <= tubularSegments; i++) {
                float u = (float) i / tubularSegments;
                float v = (float) j / radialSegments;

                // vertex
                float x = (float) ((radius + tube * Math.cos(6.2831855f * v)) * Math.cos(6.2831855f * u));
                float y = (float) ((radius + tube * Math.cos(6.2831855f * v)) * Math.sin(6.2831855f * u));
                float z = (float) (tube * Math.sin(6.2831855f * v));
                vertex.set(x, y, z);
                vertices.set(index, vertex.x, vertex.y, vertex.z);

                // normal
                center.x = (float) (radius * Math.cos(6.2831855f * u));
                center.y = (float) (radius * Math.sin(6.2831855f * u));
                normal.subVectors(vertex, center).normalize();
                normals.set(index, normal.x, normal.y, normal.z);

                // uv
                uvs.set(index, u, v);

                index++;
            }
        }

        index = 0;
        for (int j = 1; j <= radialSegments; j++) {
            for (int i = 1; i <= tubularSegments; i++) {
                // indices
                int a = (tubularSegments + 1) * j + i - 1;
                int b = (tubularSegments + 1) * (j - 1) + i - 1;
                int c = (tubularSegments + 1) * (j - 1) + i;
                int d = (tubularSegments + 1) * j + i;

                // face one
                indices.put(index, (short) a);
                indices.put(index + 1, (short) b);
                indices.put(index + 2, (short) d);

                // face two
                indices.put(index + 3, (short) b);
                indices.put(index + 4, (short) c);
                indices.put(index + 5, (short) d);

                // Each cell writes six indices, so the buffer sized radialSegments *
                // tubularSegments * 6 is filled exactly.
                index += 6;
            }
        }
        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

}
