/*
 * Checks that each XForm operation on a 2D transform array acts on points after the transform it
 * already holds, the reverse of Matrix4's translate and scale, and that set and multiply compose
 * as stated.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class XFormTest {

    private static void assertPoint(float x, float y, float[] xform, float px, float py) {
        Vector2 p = new Vector2(px, py).applyXForm(xform);
        assertTrue(x + "," + y + " != " + p, p.isAlmostEquals(new Vector2(x, y), 1e-4f));
    }

    @Test
    public void operationsApplyAfterTheHeldTransform() {
        float[] t = XForm.getInstance();
        XForm.translate(t, 10, 0);
        XForm.scale(t, 2, 3);
        // (1,1) is moved to (11,1), then scaled to (22,3); the quarter turn below then takes
        // (22,3) to (-3,22).
        assertPoint(22, 3, t, 1, 1);
        XForm.rotate(t, (float) Math.PI / 2);
        assertPoint(-3, 22, t, 1, 1);

        // GLCanvas.rotate(angle, originX, originY): translate(-o), rotate, translate(o) turns about o
        float[] r = XForm.identity(t);
        // Point (6,5) becomes (1,0), turns to (0,1) and returns to (5,6).
        XForm.translate(r, -5, -5);
        XForm.rotate(r, (float) Math.PI / 2);
        XForm.translate(r, 5, 5);
        assertPoint(5, 5, r, 5, 5);
        assertPoint(5, 6, r, 6, 5);

        // set maps the unit square onto the rectangle; multiply(out, a, b) applies a, then b
        float[] image = XForm.set(XForm.getInstance(), 1, 2, 30, 40);
        assertPoint(1, 2, image, 0, 0);
        assertPoint(31, 42, image, 1, 1);
        // Writing into image, its own left operand, then shifts (31,42) by 100 in x.
        XForm.multiply(image, image, XForm.translate(XForm.getInstance(), 100, 0));
        assertPoint(131, 42, image, 1, 1);
    }
}
