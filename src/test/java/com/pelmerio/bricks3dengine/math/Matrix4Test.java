/*
 * Checks Matrix4's static operations on float arrays against each other and against Vector3 and
 * Quaternion. compose must match translation times rotation times scale, and decompose and inverse
 * must undo it, also when the output array is one of the operands. translate, scale, lookAt and
 * makePerspective must map points as stated. Most results are checked by mapping a point through
 * applyMatrix4 or applyProjection rather than by reading entries.
 */
package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Matrix4Test {

    /**
     * Compares within 1e-4 per component and prints both vectors on failure.
     */
    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertTrue(x + "," + y + "," + z + " != " + v, v.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    @Test
    public void composeDecomposeInverseAndOrder() {
        Vector3 position = new Vector3(1, -2, 3);
        Quaternion quaternion = new Quaternion().setFromAxisAngle(new Vector3(1, 2, 3).normalize(), 0.8f);
        Vector3 scale = new Vector3(2, 3, 0.5f);
        float[] m = Matrix4.compose(Matrix4.getInstance(), position, quaternion, scale);

        // compose = translation * rotation * scale
        float[] rotation = Matrix4.getInstance();
        // With the eye at quaternion·forward and the target at the origin, lookAt turns +Z toward
        // the eye and up toward quaternion·up, so it builds the same rotation as quaternion by a
        // separate path.
        Matrix4.lookAt(rotation, Vector3.forward.clone().applyQuaternion(quaternion), Vector3.zero,
                Vector3.up.clone().applyQuaternion(quaternion));
        float[] trs = Matrix4.multiplyMatrices(Matrix4.getInstance(),
                Matrix4.makeTranslation(Matrix4.getInstance(), 1, -2, 3), rotation);
        // The output here is also the left operand, and the scale goes rightmost so it acts on
        // points first.
        Matrix4.multiplyMatrices(trs, trs, Matrix4.makeScale(Matrix4.getInstance(), 2, 3, 0.5f));
        assertArrayEquals(m, trs, 1e-5f);
        Vector3 expected = new Vector3(4, 5, 6).multiply(scale).applyQuaternion(quaternion).add(position);
        assertVector(expected.x, expected.y, expected.z, new Vector3(4, 5, 6).applyMatrix4(m));
        // The largest scale factor, 3, comes back unchanged because a rotation keeps each axis's
        // length.
        assertEquals(3, Matrix4.getMaxScale(m), 1e-5f);

        // decompose gives the parts back
        Vector3 p = new Vector3(), s = new Vector3();
        Quaternion q = new Quaternion();
        Matrix4.decompose(m, p, q, s);
        assertVector(1, -2, 3, p);
        assertVector(2, 3, 0.5f, s);
        // Comparing a rotated point instead of the components accepts q with either sign.
        assertVector(expected.x, expected.y, expected.z, new Vector3(4, 5, 6).multiply(s).applyQuaternion(q).add(p));

        // M * inverse(M) = identity, also when the result is written over an operand
        float[] inverse = Matrix4.inverse(Matrix4.getInstance(), m);
        assertArrayEquals(Matrix4.getInstance(), Matrix4.multiplyMatrices(Matrix4.getInstance(), m, inverse), 1e-5f);
        // Here the output is the right operand, and the identity is left in inverse.
        assertArrayEquals(Matrix4.getInstance(), Matrix4.multiplyMatrices(inverse, m, inverse), 1e-5f);
        // m is cloned first, so inverting over its own input is checked apart from the array
        // changed above.
        float[] inPlace = m.clone();
        Matrix4.inverse(inPlace, inPlace);
        assertArrayEquals(Matrix4.multiplyMatrices(Matrix4.getInstance(), m, inPlace), Matrix4.getInstance(), 1e-5f);

        // translate and scale act first on the points (Geometry.scale scales about the center)
        float[] about = Matrix4.getInstance();
        // Each call multiplies on the right, so a point is first moved by -10, then scaled, then
        // moved back: (11,1,0) becomes (1,1,0), then (2,2,0), then (12,2,0), while (10,0,0) stays
        // fixed.
        Matrix4.translate(about, 10, 0, 0);
        Matrix4.scale(about, 2, 2, 2);
        Matrix4.translate(about, -10, 0, 0);
        assertVector(10, 0, 0, new Vector3(10, 0, 0).applyMatrix4(about));
        assertVector(12, 2, 0, new Vector3(11, 1, 0).applyMatrix4(about));

        // extractRotation drops scale and translation
        float[] extracted = Matrix4.extractRotation(Matrix4.getInstance(), m);
        // The origin staying put shows that no translation is left.
        assertVector(0, 0, 0, new Vector3().applyMatrix4(extracted));
        assertEquals(1, Matrix4.getMaxScale(extracted), 1e-5f);
    }

    @Test
    public void lookAtAndPerspective() {
        // Camera.lookAt: the camera looks down its -Z axis at the target
        Vector3 eye = new Vector3(5, 5, 5);
        Quaternion camera = new Quaternion().setFromRotationMatrix(
                Matrix4.lookAt(Matrix4.getInstance(), eye, Vector3.zero, Vector3.up));
        Vector3 view = Vector3.zero.clone().sub(eye).normalize();
        assertVector(view.x, view.y, view.z, Vector3.back.clone().applyQuaternion(camera));

        // Object3D.lookAt swaps the points: the object faces the target with +Z
        Quaternion object = new Quaternion().setFromRotationMatrix(
                Matrix4.lookAt(Matrix4.getInstance(), Vector3.zero, eye, Vector3.up));
        assertVector(view.x, view.y, view.z, Vector3.forward.clone().applyQuaternion(object));

        // perspective maps the frustum to clip space: near to -1, far to +1, the near corners to +-1
        float[] projection = Matrix4.makePerspective(Matrix4.getInstance(), -2, 2, -1, 1, 1, 100);
        assertVector(0, 0, -1, new Vector3(0, 0, -1).applyProjection(projection));
        assertVector(0, 0, 1, new Vector3(0, 0, -100).applyProjection(projection));
        // After dividing by -z, the near corner (2,1) reaches (1,1) because left and right span
        // -2..2 and bottom and top span -1..1; at the far plane the corner must be 100 times
        // wider, hence (-200,-100).
        assertVector(1, 1, -1, new Vector3(2, 1, -1).applyProjection(projection));
        assertVector(-1, -1, 1, new Vector3(-200, -100, -100).applyProjection(projection));

        // and its inverse brings clip space back (Vector3.unproject)
        float[] inverse = Matrix4.inverse(Matrix4.getInstance(), projection);
        assertVector(2, 1, -1, new Vector3(1, 1, -1).applyProjection(inverse));
    }
}
