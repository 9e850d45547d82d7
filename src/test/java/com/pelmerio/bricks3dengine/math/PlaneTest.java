package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaneTest {

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertTrue(x + "," + y + "," + z + " != " + v, v.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    @Test
    public void distanceSignProjectionAndRayIntersection() {
        // The plane holds the point and has the normal up, so it is y = 2. The point's x and z
        // play no part.
        Plane plane = new Plane(Vector3.up, new Vector3(7, 2, -3));

        // positive on the side the normal points to
        assertEquals(3, plane.distanceToPoint(new Vector3(1, 5, 1)), 1e-5f);
        // y = 0 lies 2 below it.
        assertEquals(-2, plane.distanceToPoint(new Vector3(1, 0, 1)), 1e-5f);
        assertVector(1, 2, 1, plane.projectPoint(new Vector3(1, 5, 1), new Vector3()));

        // a ray hits it in front only
        assertVector(1, 2, 1, Ray.intersectPlane(new Vector3(1, 5, 1), Vector3.down, plane, null));
        // A ray going up from above the plane never meets it, so the result is null.
        assertNull(Ray.intersectPlane(new Vector3(1, 5, 1), Vector3.up, plane, null));

        // flip swaps the sides
        assertEquals(-3, plane.flip().distanceToPoint(new Vector3(1, 5, 1)), 1e-5f);

        // Frustum's planes: coefficients scaled by any factor, then normalized
        Plane scaled = new Plane().setValues(0, 4, 0, -8).normalize();
        // (0,4,0,-8) divided by the normal's length 4 gives (0,1,0,-2), which is the plane y = 2
        // again.
        assertEquals(3, scaled.distanceToPoint(new Vector3(1, 5, 1)), 1e-5f);
        assertArrayEquals(new float[]{0, 1, 0, -2}, scaled.toArray(new float[4], 0), 1e-6f);

        // Plane through a point holding the axis, turned by the angle: CurvedWedgePiece's 45 degree miter
        // through the corner, which (flipped) keeps the side along X and (flipped back) the side along Z
        Plane miter = new Plane(Vector3.up, Mathf.toRadians(-45), new Vector3(-8, 0, -8));
        // The plane holds the Y axis through (-8,0,-8) and turns through the diagonal x = z. That
        // puts both this point and the origin on it.
        assertEquals(0, miter.distanceToPoint(new Vector3(-8, 5, -8)), 1e-5f);
        assertEquals(0, miter.distanceToPoint(new Vector3(0, 0, 0)), 1e-5f);
        // Points with x > z fall on the negative side and points with z > x on the positive side.
        assertTrue(miter.distanceToPoint(new Vector3(8, 0, -7)) < 0);
        assertTrue(miter.distanceToPoint(new Vector3(-7, 0, 8)) > 0);
        // -1.5707964 is -π/2 as a float. Through (-4,0,0) this gives the plane x = -4.
        Plane side = new Plane(Vector3.up, -1.5707964f, new Vector3(-4, 0, 0));
        assertEquals(0, side.distanceToPoint(new Vector3(-4, 3, 9)), 1e-5f);
        // Only the distance is checked here, not its sign.
        assertEquals(1, Math.abs(side.distanceToPoint(new Vector3(-3, 0, 0))), 1e-5f);
    }
}
