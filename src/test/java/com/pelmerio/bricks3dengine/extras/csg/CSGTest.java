/*
 * Cuts a 2 x 2 x 2 box centred on the origin with a 2 x 4 x 4 box moved to span x from 0 to 2.
 * Both the difference and the intersection must keep the expected half, judged by bounds and
 * volume. assertBounds fixes y and z at -1 to 1 and takes the x range as arguments.
 */
package com.pelmerio.bricks3dengine.extras.csg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;

public class CSGTest {

    @Test
    public void boxLessABoxOverItsHalfLeavesTheOtherHalf() {
        Geometry a = new BoxGeometry(2, 2, 2);
        // b spans x from 0 to 2 and y and z from -2 to 2, so it covers the half of a with x > 0
        // and reaches past a in y and z.
        Geometry b = new BoxGeometry(2, 4, 4).translate(1, 0, 0);

        Geometry difference = new CSG(a).subtract(new CSG(b)).toGeometry();
        assertBounds(difference, -1, 0);
        // Half of a's volume of 8.
        assertEquals(4, difference.getVolume(), 1e-4);
        // The cut face is b's face turned outwards
        Vector3 normal = new Vector3();
        int cutTriangles = 0;
        // Triangles with all three vertices on x = 0 belong to the cut face. Their normal must
        // point along +x, out of the remaining half.
        for (int i = 0; i < difference.vertices.count(); i += 3) {
            if (difference.vertices.getX(i) == 0 && difference.vertices.getX(i + 1) == 0
                    && difference.vertices.getX(i + 2) == 0) {
                assertEquals(1, normal.fromArrayBuffer(difference.normals, i).x, 1e-6);
                cutTriangles++;
            }
        }
        assertTrue(cutTriangles > 0);

        // The intersection keeps the other half, x from 0 to 1, with the same volume of 4.
        Geometry common = new CSG(a).intersect(new CSG(b)).toGeometry();
        assertBounds(common, 0, 1);
        assertEquals(4, common.getVolume(), 1e-4);
    }

    private static void assertBounds(Geometry geometry, float minX, float maxX) {
        Box3 box = geometry.computeBoundingBox();
        assertEquals(minX, box.min.x, 1e-6);
        assertEquals(maxX, box.max.x, 1e-6);
        assertEquals(-1, box.min.y, 1e-6);
        assertEquals(1, box.max.y, 1e-6);
        assertEquals(-1, box.min.z, 1e-6);
        assertEquals(1, box.max.z, 1e-6);
    }
}
