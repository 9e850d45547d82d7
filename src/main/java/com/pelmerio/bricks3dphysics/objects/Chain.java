/*
 * Simulates a sagging chain drawn between anchor points on two bodies, while the pull between the
 * bodies comes from a distance constraint created here. The constraint's overrides register the
 * chain with the world when the constraint is added, which builds the links, and unregister it on
 * removal. After each world step the end points are pinned to the anchors, free points move by
 * Verlet integration, and the links are relaxed toward their rest lengths. Before rendering, link
 * midpoints and directions are interpolated and handed to a listener. An optional motor lengthens
 * or shortens the constraint over time and rebuilds the links when the gap changes.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.DistanceConstraint;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class Chain implements EventListeners.OnPostStepListener, EventListeners.OnUpdateVisualObjectListener {
    /**
     * Added once per post-step to every free point as a raw displacement, not scaled by the time
     * step.
     */
    public final Vector3 gravity = new Vector3(0, -0.1F, 0);

    private final DistanceConstraint constraint;
    /**
     * Null until invalidate runs, and cleared again on removal from the world; holds linkCount + 1
     * entries with both ends fixed.
     */
    private Point[] points;
    private Line[] lines;
    private int linkCount = 6;
    private float drag = 0.95F;
    private byte iterations = 10;
    private Object tag;

    /**
     * Set at construction to the constraint's initial max distance; it is the motor's lower clamp
     * bound.
     */
    private final float minDistance;
    /**
     * Motor-driven length, clamped to minDistance..maxDistance and written into the constraint on
     * each update.
     */
    private float targetDistance;
    private float previousDistance; // Used to detect if the distance has changed.
    /**
     * Upper clamp bound for the motor; only setMaxDistance changes it.
     */
    private float maxDistance;
    private float motorTargetVelocity;
    private boolean motorEnabled;

    private OnUpdateVisualObjectListener onUpdateVisualObjectListener;

    public Chain(Body bodyA, Vector3 pointA, Body bodyB, Vector3 pointB) {
        // Inside the anonymous constraint below, this means the constraint, so the chain is
        // captured here for the listener calls.
        var self = this;

        this.constraint = new DistanceConstraint(bodyA, pointA, bodyB, pointB) {
            @Override
            public void update(float timeStep) {
                if (motorEnabled) {
                    // For example, velocity 0.5 and timeStep 0.1 move the target by 0.05 before
                    // clamping.
                    targetDistance += motorTargetVelocity * timeStep;
                    targetDistance = Mathf.clamp(targetDistance, Chain.this.minDistance, Chain.this.maxDistance);
                    this.setMaxDistance(targetDistance);

                    float distance = getCurrentDistance();
                    // A change in actual distance beyond 1% of bodyB's bounding radius (0.02 for
                    // radius 2) rebuilds the links as a straight line at the new length.
                    float sensitivity = bodyB.computeBoundingRadius() * 0.01F;
                    if (!Mathf.isAlmostZero(distance - previousDistance, sensitivity)) {
                        Chain.this.invalidate();
                    }
                    previousDistance = distance;
                }

                // Runs after the motor, so the constraint solves against the updated max distance.
                super.update(timeStep);
            }

            @Override
            public void onAddToWorld(World world) {
                super.onAddToWorld(world);

                world.addEventListener((EventListeners.OnPostStepListener) self);
                world.addEventListener((EventListeners.OnUpdateVisualObjectListener) self);

                // Builds points and lines once the chain is registered, so onPostStep has arrays
                // to work on.
                Chain.this.invalidate();
            }

            @Override
            public void onRemoveFromWorld(World world) {
                super.onRemoveFromWorld(world);

                world.removeEventListener((EventListeners.OnPostStepListener) self);
                world.removeEventListener((EventListeners.OnUpdateVisualObjectListener) self);

                // invalidate rebuilds these if the constraint is added again.
                Chain.this.points = null;
                Chain.this.lines = null;
            }
        };

        this.constraint.setTag(this);
        this.constraint.setLimitEnabled(true);

        this.minDistance = targetDistance = constraint.getMaxDistance();
    }

    public Chain(Body bodyA, Body bodyB) {
        this(bodyA, Vector3.zero, bodyB, Vector3.zero);
    }

    // Accessors

    public DistanceConstraint getConstraint() {
        return constraint;
    }

    public float getDrag() {
        return drag;
    }

    public void setDrag(float drag) {
        this.drag = drag;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        // The byte cast wraps values outside -128..127, e.g. 200 becomes -56, and solve then runs
        // no pass.
        this.iterations = (byte) iterations;
    }

    public int getLinkCount() {
        return linkCount;
    }

    public void setLinkCount(int linkCount) {
        this.linkCount = linkCount;
    }

    public void setOnUpdateVisualObjectListener(OnUpdateVisualObjectListener listener) {
        onUpdateVisualObjectListener = listener;
    }

    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    public void setMotorTargetVelocity(float velocity) {
        motorTargetVelocity = velocity;
    }

    public boolean isMotorEnabled() {
        return motorEnabled;
    }

    public void setMotorEnabled(boolean enabled) {
        motorEnabled = enabled;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float distance) {
        this.maxDistance = distance;
        // Sets the constraint's limit at once as well as the motor's upper bound.
        this.constraint.setMaxDistance(distance);
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    // Interface

    public void invalidate() {
        // Rebuilds the chain as a straight line between the current world anchors, discarding any
        // sag or motion; with linkCount 6 and anchors 3 apart it makes 7 points at curve
        // parameters 0, 1/6 … 1 and 6 lines of rest length 0.5.
        var worldPointA = constraint.localPointA.clone().transform(constraint.bodyA.position, constraint.bodyA.quaternion);
        var worldPointB = constraint.localPointB.clone().transform(constraint.bodyB.position, constraint.bodyB.quaternion);
        var curve = new LineCurve3(worldPointA, worldPointB);

        Point previousPoint = null;
        this.points = new Point[linkCount + 1];
        this.lines = new Line[linkCount];

        for (var i = 0; i <= linkCount; i++) {
            var point = new Point();
            curve.getPoint((float) i / linkCount, point.position);
            // Equal previous and current positions give each new point zero initial velocity.
            point.previousPosition.copy(point.position);
            // Only the two end points are fixed; onPostStep pins them to the anchors.
            point.fixed = i == 0 || i == linkCount;

            if (previousPoint != null) {
                var line = new Line(previousPoint, point);
                line.updatePosition();
                this.lines[i - 1] = line;
            }

            this.points[i] = point;
            previousPoint = point;
        }
    }

    private void updatePoints() {
        // Verlet step: the last displacement, scaled by drag, carries forward, e.g. a point that
        // moved 0.2 last step moves 0.19 now plus gravity; fixed points stay put.
        var velocity = Vector3Pool.get();
        for (var point : points) {
            if (!point.fixed) {
                velocity.subVectors(point.position, point.previousPosition).multiply(drag);
                point.previousPosition.copy(point.position);
                point.position.add(velocity).add(gravity);
            }
        }

        Vector3Pool.free(velocity);
    }

    private void solve() {
        // Each pass nudges every line toward its rest length, with corrections ending as half the
        // length error along the line; for rest 0.5 and actual 0.6 the factor is -0.1/0.6*0.5 ≈
        // -0.083, so two free points each move 0.05 toward each other.
        var corrections = Vector3Pool.get();

        for (var i = 0; i < iterations; i++) {
            for (var line : lines) {
                corrections.subVectors(line.pointB.position, line.pointA.position);

                var dist = corrections.length();
                var factor = (line.distance - dist) / dist * 0.5F;

                corrections.multiply(factor);

                // With one end fixed, the free end takes the whole error (twice the half
                // correction); with both ends fixed, nothing moves.
                if (line.pointB.fixed && !line.pointA.fixed) {
                    line.pointA.position.multiplyAdd(-2, corrections);
                } else if (line.pointA.fixed && !line.pointB.fixed) {
                    line.pointB.position.multiplyAdd(2, corrections);
                } else if (!line.pointA.fixed && !line.pointB.fixed) {
                    line.pointA.position.sub(corrections);
                    line.pointB.position.add(corrections);
                }
            }
        }

        Vector3Pool.free(corrections);
    }

    // Events

    @Override
    public void onPostStep(float timeStep) {
        // Pins the end points to where the anchors are after this step, before the free points are
        // integrated.
        constraint.localPointA.transform(constraint.bodyA.position, constraint.bodyA.quaternion, points[0].position);
        constraint.localPointB.transform(constraint.bodyB.position, constraint.bodyB.quaternion, points[points.length - 1].position);

        updatePoints();
        solve();

        // Keeps the old midpoints and directions as previous values, so rendering can blend
        // between steps.
        for (var line : lines) {
            line.updatePosition();
        }
    }

    @Override
    public void onUpdateVisualObject(float factor) {
        // Without a listener nothing is computed.
        if (onUpdateVisualObjectListener == null) return;

        var lerpedPosition = Vector3Pool.get();
        var lerpedDirection = Vector3Pool.get();

        for (var i = 0; i < lines.length; i++) {
            // factor blends from the previous state (0) to the current one (1), e.g. 0.5 gives the
            // midway position.
            lines[i].previousPosition.lerp(lines[i].position, factor, lerpedPosition);
            lines[i].previousDirection.lerp(lines[i].direction, factor, lerpedDirection);

            // The two pooled vectors are overwritten for the next line, so a listener that keeps
            // them must copy them.
            onUpdateVisualObjectListener.onUpdateVisualObject(this, i, lerpedPosition, lerpedDirection, lines[i].distance);
        }

        Vector3Pool.free(lerpedPosition).free(lerpedDirection);
    }

    // Classes

    private static class Point {
        /**
         * The difference between position and previousPosition is the point's Verlet velocity.
         */
        private final Vector3 position = new Vector3();
        private final Vector3 previousPosition = new Vector3();
        /**
         * Fixed points are neither integrated nor moved by solve.
         */
        private boolean fixed = false;
    }

    private static class Line {
        /**
         * Midpoint of the two points; direction is the unit vector from pointA to pointB.
         */
        private final Vector3 position = new Vector3();
        private final Vector3 previousPosition = new Vector3();
        private final Vector3 direction = new Vector3();
        private final Vector3 previousDirection = new Vector3();
        private final Point pointA, pointB;
        /**
         * Rest length, taken from the points' spacing when the line is created and never changed.
         */
        private final float distance;

        private Line(Point pointA, Point pointB) {
            this.pointA = pointA;
            this.pointB = pointB;

            this.distance = pointA.position.distanceTo(pointB.position);
        }

        private void updatePosition() {
            this.previousPosition.copy(position);
            this.previousDirection.copy(direction);

            this.position.addVectors(pointB.position, pointA.position).multiply(0.5F);
            this.direction.subVectors(pointB.position, pointA.position).normalize();
        }
    }

    public interface OnUpdateVisualObjectListener {
        /**
         * Called for each line per render update; index counts from the bodyA end, and length is
         * the rest length.
         */
        void onUpdateVisualObject(Chain chain, int index, Vector3 position, Vector3 direction, float length);
    }
}
