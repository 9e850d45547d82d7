package com.pelmerio.bricks3dengine.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuaternionTest {
    /**
     * PI is cast to float before the division, so HALF_PI is float arithmetic.
     */
    private static final float HALF_PI = (float) Math.PI / 2;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertTrue(x + "," + y + "," + z + " != " + v, v.isAlmostEquals(new Vector3(x, y, z), 1e-4f));
    }

    /**
     * Rotations are compared by where they send the three axes. A quaternion and its negation
     * therefore count as equal.
     */
    private static void assertSameRotation(Quaternion expected, Quaternion actual) {
        for (Vector3 axis : new Vector3[]{Vector3.right, Vector3.up, Vector3.forward}) {
            Vector3 v = axis.clone().applyQuaternion(expected);
            assertVector(v.x, v.y, v.z, axis.clone().applyQuaternion(actual));
        }
    }

    @Test
    public void compositionAndInversionMatchRotatingVectors() {
        Quaternion a = new Quaternion().setFromAxisAngle(Vector3.up, HALF_PI);
        Quaternion b = new Quaternion().setFromAxisAngle(Vector3.right, HALF_PI);

        // right-handed: a quarter turn about Y takes X to -Z
        assertVector(0, 0, -1, Vector3.right.clone().applyQuaternion(a));

        // a * b rotates by b first, then by a
        Vector3 v = new Vector3(1, 2, 3);
        // b is applied first, then a.
        Vector3 expected = v.clone().applyQuaternion(b).applyQuaternion(a);
        Quaternion ab = a.clone().multiply(b);
        assertVector(expected.x, expected.y, expected.z, v.clone().applyQuaternion(ab));
        // premultiply puts its argument on the left, which gives a * b again.
        assertSameRotation(ab, b.clone().premultiply(a));
        // The product goes into the new quaternion and a must stay as it was. Otherwise the next
        // line would multiply a different a.
        assertSameRotation(ab, a.multiply(b, new Quaternion()));
        assertSameRotation(ab, new Quaternion().multiplyQuaternions(a, b));

        // the conjugate undoes the rotation
        assertVector(1, 2, 3, v.clone().applyQuaternion(ab).applyQuaternion(ab.clone().conjugate()));
        // For a unit quaternion the inverse and the conjugate are the same rotation.
        assertVector(1, 2, 3, v.clone().applyQuaternion(ab).applyQuaternion(ab.clone().inverse()));

        // rotateX/Y/Z set the rotation, they don't add to it
        assertSameRotation(a, new Quaternion().rotateY(HALF_PI).rotateY(HALF_PI));
        assertSameRotation(b, new Quaternion().rotateX(HALF_PI));
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.forward, 1f), new Quaternion().rotateZ(1f));

        // the angle about an axis, as CharacterBody turns with it
        assertEquals(0.7f, new Quaternion().setFromAxisAngle(Vector3.up, 0.7f).getAngle(Vector3.up), 1e-5f);
        // The angle is signed, so a turn of -0.7 about up reads as -0.7.
        assertEquals(-0.7f, new Quaternion().setFromAxisAngle(Vector3.up, -0.7f).getAngle(Vector3.up), 1e-5f);
        // A turn about X has no part about Y.
        assertEquals(0f, b.getAngle(Vector3.up), 1e-5f);

        // integrating an angular velocity turns about it
        Quaternion q = new Quaternion();
        // 100 steps of 0.01 s at 1 rad/s about Y add up to 1 rad. Normalizing each step keeps the
        // length at 1 as the error builds up.
        for (int i = 0; i < 100; i++) q.integrate(0.01f, new Vector3(0, 1, 0)).normalize();
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.up, 1f), q);
    }

    @Test
    public void directionsMatricesEulerAndSlerp() {
        // setFromUnitVectors turns the first vector into the second, also for opposite vectors
        assertVector(1, 0, 0, Vector3.up.clone().applyQuaternion(new Quaternion().setFromUnitVectors(Vector3.up, Vector3.right)));
        // For opposite vectors there is no single axis between them, and the result must still
        // send up to down.
        assertVector(0, -1, 0, Vector3.up.clone().applyQuaternion(new Quaternion().setFromUnitVectors(Vector3.up, Vector3.down)));

        // lookAt turns the forward axis (+Z) to the direction and keeps the X axis level
        Vector3 direction = new Vector3(1, 1, 0).normalize();
        Quaternion look = new Quaternion().lookAt(direction);
        assertVector(direction.x, direction.y, direction.z, Vector3.forward.clone().applyQuaternion(look));
        // The y of the rotated X axis is 0, which means no roll.
        assertEquals(0f, Vector3.right.clone().applyQuaternion(look).y, 1e-5f);
        // Looking straight along up is the case where the direction and the up axis are parallel.
        // round(3) removes the float noise before the compare.
        assertVector(0, 1, 0, Vector3.forward.clone().applyQuaternion(new Quaternion().lookAt(Vector3.up)).round(3));

        // from a rotation matrix
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.up, 2.5f),
                new Quaternion().setFromRotationMatrix(Matrix4.makeRotationY(Matrix4.getInstance(), 2.5f)));
        // A negative angle larger than a quarter turn is used here.
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.right, -3f),
                new Quaternion().setFromRotationMatrix(Matrix4.makeRotationX(Matrix4.getInstance(), -3f)));

        // Euler angles (XYZ) round trip, as VehicleControl moves control surfaces
        Quaternion euler = new Quaternion().setFromEulerAngles(0.3f, -0.5f, 1.2f);
        // XYZ order means Rx * Ry * Rz, so z is applied to the vector first.
        Quaternion xyz = new Quaternion().rotateX(0.3f)
                .multiply(new Quaternion().rotateY(-0.5f)).multiply(new Quaternion().rotateZ(1.2f));
        assertSameRotation(xyz, euler);
        assertVector(0.3f, -0.5f, 1.2f, euler.toEulerAngles());
        // Index 2 is the z angle.
        assertEquals(1.2f, euler.getEulerAngleAt(2), 1e-5f);

        // slerp halfway, taking the short way when the quaternions have opposite signs
        Quaternion from = new Quaternion();
        Quaternion to = new Quaternion().setFromAxisAngle(Vector3.up, 1f);
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.up, 0.5f), from.slerp(to, 0.5f, new Quaternion()));
        // -q is the same rotation as q but lies on the far side of the 4D sphere. slerp must flip
        // it to take the short way, so a quarter of the way is 0.25 rad, not a turn the long way
        // round.
        Quaternion negated = to.clone().set(-to.x, -to.y, -to.z, -to.w);
        assertSameRotation(new Quaternion().setFromAxisAngle(Vector3.up, 0.25f), from.clone().slerp(negated, 0.25f));
    }
}
