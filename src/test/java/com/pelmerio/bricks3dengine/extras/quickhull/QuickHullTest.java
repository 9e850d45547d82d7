/*
 * Builds convex hulls from the eight corners of a 2 x 2 x 2 cube plus points that lie inside, on a
 * face, on an edge or repeat a corner, and expects only the corners to remain. PolyhedronShape is
 * checked for 8 vertices, 6 faces and outward unit normals. QuickHull is checked directly for its
 * vertices, quad faces, triangulated faces and geometry volume, and for rejecting flat input.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;

public class QuickHullTest {

    /**
     * The corners of a 2 x 2 x 2 cube around the origin, with an inner point, a face centre,
     * an edge middle and a repeated corner.
     */
    private static ArrayList<Vector3> cubePoints() {
        ArrayList<Vector3> points = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            // Bits 0, 1 and 2 of i pick -1 or 1 for x, y and z, so i = 6 gives (-1, 1, 1).
            points.add(new Vector3((i & 1) * 2 - 1, (i >> 1 & 1) * 2 - 1, (i >> 2 & 1) * 2 - 1));
        }
        // In order: an inner point, the centre of the x = 1 face, the middle of an edge, and the
        // corner (1, 1, 1) a second time.
        Collections.addAll(points, new Vector3(0.2f, 0.1f, 0), new Vector3(1, 0, 0),
                new Vector3(1, 1, 0), new Vector3(1, 1, 1));
        return points;
    }

    @Test
    public void polyhedronShapeOfPointsIsTheirHull() {
        PolyhedronShape shape = new PolyhedronShape(cubePoints());
        assertEquals(8, shape.vertices.length);
        assertEquals(6, shape.faces.length);
        for (int i = 0; i < shape.faces.length; i++) {
            // outward unit normal of a face at distance 1
            assertEquals(1, shape.normals[i].dot(shape.vertices[shape.faces[i][0]]), 1e-6);
        }
    }

    @Test
    public void hullOfACubeLeavesOutInnerPoints() {
        QuickHull hull = new QuickHull().compute(cubePoints());

        Vector3[] vertices = hull.getVertices();
        assertEquals(8, vertices.length);
        for (Vector3 vertex : vertices) {
            // Among the input points, |x| + |y| + |z| = 3 holds only at the cube's corners.
            assertEquals(3, Math.abs(vertex.x) + Math.abs(vertex.y) + Math.abs(vertex.z), 0);
        }

        short[][] faces = hull.getFaces(false);
        assertEquals(6, faces.length);
        for (short[] face : faces) {
            assertEquals(4, face.length);
            // For the dot product to be 1 rather than -1, each face's first three indices must
            // give a normal pointing out of the cube. All four indices must then lie on that
            // face's plane.
            Vector3 normal = Triangle.computeNormal(vertices[face[0]], vertices[face[1]], vertices[face[2]]);
            for (short index : face) {
                assertEquals(1, normal.dot(vertices[index]), 1e-6);
            }
        }
        // getFaces(true) gives 12 faces, two for each side of the cube.
        assertEquals(12, hull.getFaces(true).length);
        assertEquals(8, hull.getGeometry().getVolume(), 1e-5);

        // These five points all lie in the plane z = 0 and enclose no volume, so compute must
        // throw.
        assertThrows(IllegalArgumentException.class, () -> hull.compute(new float[]{
                0, 0, 0, 1, 0, 0, 0, 1, 0, 1, 1, 0, 0.5f, 0.5f, 0}));
    }
}
