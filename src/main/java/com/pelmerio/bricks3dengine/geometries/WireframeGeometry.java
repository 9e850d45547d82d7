/*
 * Turns a geometry's triangles into a line list: each triangle (a,b,c) becomes the edges a-b, b-c
 * and c-a, stored as six indices over a copy of the base vertex positions. Iteration and
 * per-triangle queries are forwarded to the base geometry, so they report its triangles rather
 * than these lines.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Iterator;

/**
 * A wireframe representation of a geometry.
 */
public class WireframeGeometry extends IndexedGeometry {

    /**
     * Kept so iteration and per-triangle lookups can be delegated.
     */
    private final Geometry baseGeometry;

    /**
     * @param baseGeometry The geometry object.
     */
    public WireframeGeometry(Geometry baseGeometry) {
        this.baseGeometry = baseGeometry;

        short[] indices;

        if (baseGeometry instanceof IndexedGeometry) {
            // Reads the base triangle list three indices at a time; an edge shared by two
            // triangles is written once for each.
            short[] baseIndices = ((IndexedGeometry) baseGeometry).indices.array();

            // Six line indices per triangle, so 12 base indices (4 triangles) give 24.
            indices = new short[(baseIndices.length / 3) * 6];
            short a, b, c;

            for (int i = 0, j = 0; i < baseIndices.length; i += 3) {
                a = baseIndices[i];
                b = baseIndices[i + 1];
                c = baseIndices[i + 2];

                indices[j] = a;
                indices[j + 1] = b;

                indices[j + 2] = b;
                indices[j + 3] = c;

                indices[j + 4] = c;
                indices[j + 5] = a;

                j += 6;
            }

        } else {
            // Without indices, consecutive vertex triples 0-1-2, 3-4-5 and so on are taken as the
            // triangles.
            int vertexCount = baseGeometry.vertices.count();
            indices = new short[vertexCount * 6];
            short a, b, c;

            for (int i = 0, j = 0; i < vertexCount; i += 3) {
                a = (short) (i);
                b = (short) (i + 1);
                c = (short) (i + 2);

                indices[j] = a;
                indices[j + 1] = b;

                indices[j + 2] = b;
                indices[j + 3] = c;

                indices[j + 4] = c;
                indices[j + 5] = a;

                j += 6;
            }
        }

        // The clone gives this geometry its own position array, separate from the base's.
        this.setVertices(baseGeometry.vertices.array().clone());
        this.setIndices(indices);
    }

    @Override
    public Iterator<Integer> iterator() {
        // Walks the base geometry, not the line indices built here.
        return new GeometryIterator(baseGeometry);
    }

    @Override
    public void getVerticesAt(int index, Vector3 vertexA, Vector3 vertexB, Vector3 vertexC) {
        baseGeometry.getVerticesAt(index, vertexA, vertexB, vertexC);
    }

    @Override
    public void getNormalsAt(int index, Vector3 normalA, Vector3 normalB, Vector3 normalC) {
        baseGeometry.getNormalsAt(index, normalA, normalB, normalC);
    }

    @Override
    public void getUVsAt(int index, Vector2 uvA, Vector2 uvB, Vector2 uvC) {
        baseGeometry.getUVsAt(index, uvA, uvB, uvC);
    }

    @Override
    public void getGroupsAt(int index, float[] groups) {
        baseGeometry.getGroupsAt(index, groups);
    }

    @Override
    public void getBoneIndicesAt(int index, float[] boneIndices) {
        baseGeometry.getBoneIndicesAt(index, boneIndices);
    }
}
