package com.pelmerio.bricks3dengine.geometries;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class PolyhedronGeometryTest {

    // Detail d splits each face into (d + 1)² triangles with their vertices on the sphere;
    // normals are the faces' at detail 0 and the sphere's above.
    @Test
    public void splitsTheFacesOntoTheSphere() {
        Geometry flat = new IcosahedronGeometry(2, 0);
        Geometry smooth = new IcosahedronGeometry(2, 2);
        // 20 faces, 3 vertices each, with no sharing.
        assertEquals(20 * 3, flat.vertices.count());
        // Detail 2 gives 3² = 9 triangles per face.
        assertEquals(20 * 9 * 3, smooth.vertices.count());

        Vector3 vertex = new Vector3();
        Vector3 normal = new Vector3();
        for (int i = 0; i < smooth.vertices.count(); i++) {
            vertex.fromArray(smooth.vertices.array(), i * 3);
            normal.fromArray(smooth.normals.array(), i * 3);
            assertEquals(2, vertex.length(), 1e-4f);
            // With radius 2, a dot product of 2 means the normal is the unit radial direction.
            assertEquals(1, normal.dot(vertex) / 2, 1e-4f);
        }
        // A face normal is not the vertex direction of a face's corner.
        vertex.fromArray(flat.vertices.array(), 0);
        normal.fromArray(flat.normals.array(), 0);
        assertEquals(1, normal.length(), 1e-4f);
        // For a regular icosahedron, 0.7947 is the inradius over the circumradius.
        assertEquals(0.7947f, normal.dot(vertex) / 2, 1e-3f);
    }
}
