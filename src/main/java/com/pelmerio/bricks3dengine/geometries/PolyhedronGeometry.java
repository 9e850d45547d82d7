package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A polyhedron given by its vertices and triangle indices, each triangle split into (detail + 1)²
 * triangles, all vertices pushed out onto the sphere of the given radius. Flat shaded when the detail is 0,
 * smooth shaded otherwise.
 */
public class PolyhedronGeometry extends Geometry {

    public PolyhedronGeometry(float[] vertices, short[] indices, float radius, int detail) {
        int cols = detail + 1;
        // Each face gives cols² triangles of 3 vertices of 3 floats. With detail 1, an icosahedron
        // has 20 × 4 = 80 triangles, 720 floats.
        float[] positions = new float[indices.length / 3 * cols * cols * 9];
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        // Row i holds cols - i + 1 points. The array is reused for every face.
        Vector3[][] grid = new Vector3[cols + 1][];
        int offset = 0;

        for (int f = 0; f < indices.length; f += 3) {
            a.fromArray(vertices, indices[f] * 3);
            b.fromArray(vertices, indices[f + 1] * 3);
            c.fromArray(vertices, indices[f + 2] * 3);

            // Rows of points from the edge ab towards c.
            for (int i = 0; i <= cols; i++) {
                Vector3 aj = a.clone().lerp(c, (float) i / cols);
                Vector3 bj = b.clone().lerp(c, (float) i / cols);
                int rows = cols - i;
                grid[i] = new Vector3[rows + 1];
                for (int j = 0; j <= rows; j++) {
                    // The last row is the single point c. Its lerp step j / rows would be 0/0.
                    grid[i][j] = j == 0 && i == cols ? aj : aj.clone().lerp(bj, (float) j / rows);
                }
            }

            for (int i = 0; i < cols; i++) {
                // Row i has cols - i triangles standing on it (even j) and cols - i - 1 upside
                // down between it and row i + 1 (odd j).
                for (int j = 0; j < 2 * (cols - i) - 1; j++) {
                    int k = j / 2;
                    Vector3[] triangle = j % 2 == 0 ?
                            new Vector3[]{grid[i][k + 1], grid[i + 1][k], grid[i][k]} :
                            new Vector3[]{grid[i][k + 1], grid[i + 1][k + 1], grid[i + 1][k]};
                    for (Vector3 v : triangle) {
                        // Cloned because grid points are shared by several triangles: scaling them
                        // in place would multiply them by radius again each time.
                        v.clone().normalize().multiply(radius).toArray(positions, offset);
                        offset += 3;
                    }
                }
            }
        }

        setVertices(positions);
        setUVs(generateUVs(positions));
        // With detail 0 the normals come from the faces. Otherwise each normal is the direction of
        // its point from the centre.
        if (detail == 0) {
            computeVertexNormals();
        } else {
            float[] normals = positions.clone();
            Vector3 normal = new Vector3();
            for (int i = 0; i < normals.length; i += 3) {
                normal.fromArray(normals, i).normalize().toArray(normals, i);
            }
            setNormals(normals);
        }
    }

    /**
     * Maps the points of the sphere to the texture by their azimuth and elevation (v = 1 at the top).
     */
    private static float[] generateUVs(float[] positions) {
        float[] uvs = new float[positions.length / 3 * 2];
        for (int i = 0, j = 0; i < positions.length; i += 3, j += 2) {
            float x = positions[i], y = positions[i + 1], z = positions[i + 2];
            // atan2 gives [-π, π] for u and [-π/2, π/2] for v, both mapped onto [0, 1]. (-1, 0, 0)
            // gets u = 0.5, and (0, 1, 0) gets v = 1.
            uvs[j] = (float) (Math.atan2(z, -x) / (2 * Math.PI) + 0.5);
            uvs[j + 1] = (float) (Math.atan2(y, Math.sqrt(x * x + z * z)) / Math.PI + 0.5);
        }
        return uvs;
    }
}
