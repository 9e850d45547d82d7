/*
 * Holds two anchor points apart with a single row along the line between their world positions.
 * With the limit off, the distance is driven to maxDistance; with it on, the row is active only
 * outside [minDistance, maxDistance]. The constructor sets maxDistance to the distance at
 * creation, and minDistance starts at 0. update recomputes the direction, the lever arms and the
 * bias every step.
 */
package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

public class DistanceConstraint extends Constraint {

    private final ConstraintRow row = new ConstraintRow();

    private boolean limitEnabled = false;

    private float maxDistance;

    private float minDistance;

    public DistanceConstraint(Body bodyA, Body bodyB) {
        // Anchors sit at each body's origin.
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    public DistanceConstraint(Body bodyA, Vector3 localPointA, Body bodyB, Vector3 localPointB) {
        super(bodyA, localPointA, bodyB, localPointB);

        // Find worldPoints of begin and end
        Vector3 worldA = localPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 worldB = localPointB.clone().transform(bodyB.position, bodyB.quaternion);

        // The rest length is taken from the body poses at construction.
        maxDistance = worldA.distanceTo(worldB);

        this.rows.add(row);
    }

    public boolean isLimitEnabled() {
        return limitEnabled;
    }

    public void setLimitEnabled(boolean limitEnabled) {
        this.limitEnabled = limitEnabled;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
    }

    public float getCurrentDistance() {
        Vector3 worldA = Vector3Pool.get();
        Vector3 worldB = Vector3Pool.get();

        localPointA.transform(this.bodyA.position, bodyA.quaternion, worldA);
        localPointB.transform(this.bodyB.position, bodyB.quaternion, worldB);

        float distance = worldA.distanceTo(worldB);

        Vector3Pool.free(worldA).free(worldB);

        return distance;
    }

    @Override
    public void update(float timeStep) {
        Vector3 worldA = Vector3Pool.get();
        Vector3 worldB = Vector3Pool.get();
        Vector3 ni = Vector3Pool.get();

        localPointA.transform(bodyA.position, bodyA.quaternion, worldA);
        localPointB.transform(bodyB.position, bodyB.quaternion, worldB);

        ni.subVectors(worldA, worldB);

        float distance = ni.length();

        float limit;
        // The Jacobian puts ni = worldA - worldB on B and -ni on A, so a positive impulse pulls
        // the anchors together. Below minDistance, the impulse is limited to 0 or less, which
        // pushes them apart. Above maxDistance, it is limited to 0 or more, which pulls them
        // together.
        if (limitEnabled) {
            if (distance < minDistance) {
                row.minImpulse = -Float.MAX_VALUE;
                row.maxImpulse = 0;
                limit = minDistance;
            } else if (distance > maxDistance) {
                row.minImpulse = 0;
                row.maxImpulse = Float.MAX_VALUE;
                limit = maxDistance;
            } else {
                // Inside the range, the row is turned off and the method returns early; the pool
                // vectors must still be freed on this path.
                row.enabled = false;
                Vector3Pool.free(worldA).free(worldB).free(ni);
                return;
            }
        } else {
            row.minImpulse = -Float.MAX_VALUE;
            row.maxImpulse = Float.MAX_VALUE;
            limit = maxDistance;
        }

        row.enabled = true;

        ni.normalize();

        ni.negate(row.linearAxisJA);
        row.linearAxisJB.copy(ni);

        // Lever arms run from each body's position to its world anchor, crossed with the
        // direction; A's is negated to match its negated linear axis.
        worldA.sub(bodyA.position, row.angularAxisJA);
        row.angularAxisJA.cross(ni);
        row.angularAxisJA.negate();

        worldB.sub(bodyB.position, row.angularAxisJB);
        row.angularAxisJB.cross(ni);

        float erpInverse = erp / timeStep;
        // Example: distance 2.5, limit 2, erp 0.2, timeStep 1/60 gives (0.5) * 12 = 6.
        row.bias = (distance - limit) * erpInverse;

        Vector3Pool.free(worldA).free(worldB).free(ni);
    }
}
