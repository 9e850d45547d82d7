/*
 * Builds line-segment geometry for a mesh's edges. The mesh is converted to indexed form, its
 * vertices are merged, and every triangle edge is recorded once under its sorted index pair. An
 * edge is emitted as two endpoints if only one triangle uses it, or if the normals stored for its
 * two triangles differ by at least the threshold angle.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * This can be used together with LineSegments to draw the edges of a geometry.
 * Extracting the edges is purely performed based on the rendered vertices.
 * <p>
 * Constructor parameters:<br>
 * geometry — Any geometry object.<br>
 * thresholdAngle — An edge is only rendered if the angle (in degrees) between the face normals of the adjoining faces exceeds this value. default = 10.
 */
public class EdgesGeometry extends Geometry {

    public EdgesGeometry(Geometry geometry) {
        this(geometry, 10);
    }

    public EdgesGeometry(Geometry geometry, float thresholdAngle) {
        // Comparing dot products avoids computing angles: a 10 degree threshold gives about 0.985,
        // so two faces meeting at 90 degrees (dot 0) produce an edge.
        float thresholdDot = (float) Math.cos(Mathf.toRadians(thresholdAngle));
        IndexedGeometry indexedGeometry = geometry.toIndexed();

        TupleDictionary edges = new TupleDictionary();
        indexedGeometry.mergeVertices(thresholdAngle);

        for (int geometryOffset : indexedGeometry) {
            for (short j = 0; j < 3; j++) {
                short vertex1 = indexedGeometry.indices.get(geometryOffset + j);
                short vertex2 = indexedGeometry.indices.get(geometryOffset + (j + 1) % 3);

                // Sorting the pair makes the edges a-b and b-a share one key.
                short vertice1Index = (short) Math.min(vertex1, vertex2);
                short vertice2Index = (short) Math.max(vertex1, vertex2);

                if (!edges.has(vertice1Index, vertice2Index)) {
                    // The entries are the first face's index, the second face's index (-1 until
                    // the edge is seen again), and the two endpoint indices; a face is identified
                    // by its first vertex, whose normal stands in for the face normal.
                    edges.put(vertice1Index, vertice2Index, new short[]{
                            indexedGeometry.indices.get(geometryOffset),
                            -1,
                            vertice1Index,
                            vertice2Index
                    });
                } else {
                    short[] edge = (short[]) edges.get(vertice1Index, vertice2Index);
                    // When a third face shares the same edge, it overwrites the second.
                    edge[1] = indexedGeometry.indices.get(geometryOffset);
                }
            }
        }

        FloatList coordinatesList = new FloatList();
        Vector3 vector1 = new Vector3();
        Vector3 vector2 = new Vector3();
        Vector3 normal1 = new Vector3();
        Vector3 normal2 = new Vector3();

        for (int i = 0; i < edges.size(); i++) {
            short[] edge = (short[]) edges.valueAt(i);

            if (edge[0] != -1) {
                normal1.fromArrayBuffer(indexedGeometry.normals, edge[0]);
            }

            if (edge[1] != -1) {
                normal2.fromArrayBuffer(indexedGeometry.normals, edge[1]);
            }

            // An edge with no second face is a border and is always drawn.
            if (edge[1] == -1 || normal1.dot(normal2) <= thresholdDot) {
                vector1.fromArrayBuffer(indexedGeometry.vertices, edge[2]);
                vector2.fromArrayBuffer(indexedGeometry.vertices, edge[3]);

                coordinatesList.addAll(vector1.x, vector1.y, vector1.z,
                        vector2.x, vector2.y, vector2.z);
            }
        }

        vertices.put(coordinatesList.toArray());
        vertices.setNeedsUpdate(true);
    }
}
