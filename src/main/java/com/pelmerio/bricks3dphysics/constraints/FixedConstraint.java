/*
 * Welds two bodies. The point-to-point rows from the superclass hold a shared anchor, and three
 * angular rows lock the relative rotation. The constructor places the anchor at getCenter, stored
 * in each body's local frame. It records conj(qB) * qA at creation and fixes the angular axes to
 * world X, Y and Z, negated for A. update biases each angular row by a component of the rotation
 * drift.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.objects.Body;

public class FixedConstraint extends PointToPointConstraint {

    private final ConstraintRow row1 = new ConstraintRow();

    private final ConstraintRow row2 = new ConstraintRow();

    private final ConstraintRow row3 = new ConstraintRow();

    private final Quaternion initialRelativeRotation = new Quaternion();

    public FixedConstraint(Body bodyA, Body bodyB) {
        super(bodyA, bodyB);

        // Uses a stiffer correction than DEFAULT_ERP.
        erp = 0.4f;

        // Initialize
        Vector3 center = getCenter(new Vector3());

        // Converts the shared world center into each body's local frame and writes it into the
        // anchor vectors used by the superclass update.
        Transform.worldPointToLocal(bodyA.position, bodyA.quaternion, center, localPointA);
        Transform.worldPointToLocal(bodyB.position, bodyB.quaternion, center, localPointB);

        initialRelativeRotation.multiplyQuaternions(bodyB.quaternion.clone().conjugate(), bodyA.quaternion);

        row1.angularAxisJA.set(-1, 0, 0);
        row2.angularAxisJA.set(0, -1, 0);
        row3.angularAxisJA.set(0, 0, -1);

        row1.angularAxisJB.set(1, 0, 0);
        row2.angularAxisJB.set(0, 1, 0);
        row3.angularAxisJB.set(0, 0, 1);

        rows.add(row1);
        rows.add(row2);
        rows.add(row3);
    }

    @Override
    public void update(float timeStep) {
        super.update(timeStep);

        Quaternion relative = QuaternionPool.get();
        Quaternion qA = QuaternionPool.get();

        qA.copy(bodyA.quaternion).conjugate();

        // relative = qB * conj(qB0) * qA0 * conj(qA), which is the identity while both
        // orientations match their values at creation. In that case x, y and z are 0 and the bias
        // is 0.
        bodyB.quaternion.multiply(initialRelativeRotation, relative).multiply(qA);

        float erpInverse = erp / timeStep;
        // The quaternion's vector part serves as the angular error, biased with the opposite sign.
        row1.bias = -relative.x * erpInverse;
        row2.bias = -relative.y * erpInverse;
        row3.bias = -relative.z * erpInverse;

        QuaternionPool.free(relative).free(qA);
    }
}
