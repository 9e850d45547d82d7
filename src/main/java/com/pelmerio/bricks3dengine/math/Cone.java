/*
 * Cone defined by apex origin, axis direction, a full opening angle in radians and a length. It is
 * used for point tests and for a loose axis-aligned box around it. Both methods share a static
 * scratch vector that is locked while in use.
 */
package com.pelmerio.bricks3dengine.math;

public class Cone {
    private static final Vector3 tmpVector = new Vector3();

    private float angle;
    private float distance;

    public final Vector3 direction = new Vector3();
    public final Vector3 origin = new Vector3();

    public float getAngle() {
        return angle;
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    /**
     * A point is inside when it is no farther than distance from origin and lies within half the
     * angle of direction.
     */
    public boolean contains(Vector3 point) {
        synchronized (tmpVector) {
            tmpVector.subVectors(point, origin);

            float length = tmpVector.length();
            if (length > distance) return false;

            return direction.angleTo(tmpVector) <= (angle * 0.5f);
        }
    }

    public Box3 getAABB(Box3 result) {
        synchronized (tmpVector) {
            tmpVector.copy(direction).multiply(distance).add(origin);
            // The padding is the base radius, distance times the sine of the half-angle, or the
            // full distance once the half-angle reaches 90 degrees: angle π/3 with distance 10
            // pads by 5.
            float spread = angle * 0.5f >= Math.PI * 0.5 ? distance : distance * (float) Math.sin(angle * 0.5f);

            result.min.x = Math.min(tmpVector.x, origin.x) - spread;
            result.min.y = Math.min(tmpVector.y, origin.y) - spread;
            result.min.z = Math.min(tmpVector.z, origin.z) - spread;

            result.max.x = Math.max(tmpVector.x, origin.x) + spread;
            result.max.y = Math.max(tmpVector.y, origin.y) + spread;
            result.max.z = Math.max(tmpVector.z, origin.z) + spread;

            return result;
        }
    }
}
