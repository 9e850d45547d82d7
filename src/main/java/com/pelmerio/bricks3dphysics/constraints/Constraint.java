/*
 * Base class for solver constraints that tie two bodies together through a list of scalar
 * ConstraintRow equations. Subclasses append their rows in their constructors and refill each
 * row's axes, bias and impulse bounds in update(timeStep). warmStart pushes each enabled row's
 * accumulated impulse back into both bodies' solve velocities. onAddToWorld clears those impulses,
 * and onAfterIterate is an empty hook that subclasses override to react to a row's result.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Constraint {

    /**
     * Error reduction fraction; subclasses turn it into a bias as erp / timeStep times a
     * positional error. For example, 0.2 with timeStep 1/60 gives 12 per unit of error.
     */
    public static final float DEFAULT_ERP = 0.2f;

    protected float erp = DEFAULT_ERP;

    /**
     * Rows are kept in insertion order; subclasses add theirs in their constructors.
     */
    public final ArrayList<ConstraintRow> rows = new ArrayList<>(6);

    /**
     * Stays null for constructors that take no anchor points; getCenter checks for that.
     */
    public final Vector3 localPointA;

    public final Vector3 localPointB;

    public Body bodyA;

    public Body bodyB;

    private Object tag;

    /**
     * Leaves bodies and anchor points null. FrictionConstraint relies on this constructor.
     */
    protected Constraint() {
        localPointA = null;
        localPointB = null;
    }

    protected Constraint(Vector3 localPointA, Vector3 localPointB) {
        this.localPointA = localPointA.clone();
        this.localPointB = localPointB.clone();
    }

    /**
     * Both bodies are woken before they are stored; a null body fails here with a
     * NullPointerException.
     */
    protected Constraint(Body bodyA, Body bodyB) {
        bodyA.setSleeping(false);
        bodyB.setSleeping(false);

        this.bodyA = bodyA;
        this.bodyB = bodyB;

        this.localPointA = null;
        this.localPointB = null;
    }

    protected Constraint(Body bodyA, Vector3 localPointA, Body bodyB, Vector3 localPointB) {
        this(localPointA, localPointB);

        bodyA.setSleeping(false);
        bodyB.setSleeping(false);

        this.bodyA = bodyA;
        this.bodyB = bodyB;
    }

    public void setERP(float erp) {
        this.erp = erp;
    }

    public abstract void update(float timeStep);

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Scales each enabled row's accumulated impulse in place, so the stored value stays scaled. It
     * then adds that impulse times the row's inverse-mass-weighted Jacobians to both bodies' solve
     * velocities. It needs the iM* vectors filled by a prior ConstraintRow.update. Disabled rows
     * keep their impulse unscaled.
     */
    public void warmStart(float weight) {
        for (ConstraintRow row : rows) {
            if (!row.enabled) continue;

            row.totalImpulse *= weight;

            bodyA.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlA);
            bodyB.solveProperties.linearVelocity.multiplyAdd(row.totalImpulse, row.iMJlB);
            bodyA.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaA);
            bodyB.solveProperties.angularVelocity.multiplyAdd(row.totalImpulse, row.iMJaB);
        }
    }

    /**
     * Zeroes accumulated impulses so a newly added constraint starts with no impulse from an
     * earlier run.
     */
    public void onAddToWorld(World world) {
        Iterator<ConstraintRow> iterator = rows.iterator();
        while (iterator.hasNext()) iterator.next().totalImpulse = 0;
    }

    public void onRemoveFromWorld(World world) {
    }

    public void onAfterIterate(ConstraintRow row) {
    }

    /**
     * Uses the midpoint of the body origins when an anchor is missing or both anchors are zero.
     * Otherwise it averages the two anchors transformed into world space. It writes into and
     * returns result.
     */
    public Vector3 getCenter(Vector3 result) {
        if (localPointA == null || localPointB == null || (localPointA.isZero() && localPointB.isZero()))
            return result.addVectors(bodyA.position, bodyB.position).multiply(0.5f);

        Vector3 worldPoint = Vector3Pool.get();

        result.setZero();

        localPointA.transform(bodyA.position, bodyA.quaternion, worldPoint);
        result.add(worldPoint);

        localPointB.transform(bodyB.position, bodyB.quaternion, worldPoint);
        result.add(worldPoint);

        Vector3Pool.free(worldPoint);

        return result.multiply(0.5f);
    }

    /**
     * Returns the fraction of the motor velocity allowed near the limits. lowLim > uppLim means no
     * limits, so 1 is returned; equal limits return 0. Example: limits 0..1, pos 0.95, vel 1,
     * timeFactor 10 gives diff 0.1; pos lies within 0.1 of the upper limit, so fact = (1 - 0.95) /
     * 0.1 = 0.5. A zero velocity, or a position already past the limit in the direction of motion,
     * yields 0.
     */
    public static float getMotorFactor(float pos, float lowLim, float uppLim, float vel, float timeFactor) {
        if (lowLim > uppLim)
            return 1.0f;
        else if (lowLim == uppLim)
            return 0.0f;

        float fact = 0.0f;
        float diff = vel / timeFactor;

        // A negative diff moves toward the lower limit, a positive one toward the upper limit.
        if (diff < 0.0f) {
            if (pos >= lowLim && pos < (lowLim - diff))
                fact = (lowLim - pos) / diff;
            else if (!(pos < lowLim)) {
                fact = 1.0f;
            }
        } else if (diff > 0.0f) {
            if (pos <= uppLim && pos > (uppLim - diff))
                fact = (uppLim - pos) / diff;
            else if (!(pos > uppLim)) {
                fact = 1.0f;
            }
        }
        return fact;
    }
}
