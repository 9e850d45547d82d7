package com.pelmerio.bricks3dphysics.constraints;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Vector;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.objects.Body;

/**
 * The constraint that spring between two objects.
 */
public class SpringConstraint extends SliderConstraint {

    private float stiffness = 100;
    private float damping = 1;

    /**
     * These hide SliderConstraint's fields of the same names. The setters here write only these,
     * and update copies the values into super's fields.
     */
    protected float motorTargetVelocity;
    protected boolean motorEnabled = false;

    /**
     * Pivot distance at creation; the visual mesh is built at this length, so its Z scale is 1 at
     * that distance.
     */
    private final float initialDistance;
    private Object3D visualObject;

    public SpringConstraint(Body bodyA, Vector3 pivotPointA, Vector3 sliderAxis, Body bodyB, Vector3 pivotPointB) {
        super(bodyA, pivotPointA, sliderAxis, bodyB, pivotPointB);

        Vector3 piA = pivotPointA.clone().transform(bodyA.position, bodyA.quaternion);
        Vector3 piB = pivotPointB.clone().transform(bodyB.position, bodyB.quaternion);

        this.initialDistance = piB.distanceTo(piA);
    }

    /**
     * Calculate the stiffness for the given oscillation frequency (in Hz), using k = m * w^2,
     * where m is the reduced mass of the two bodies and w = 2π * f is the angular frequency.
     */
    public static float calculateStiffness(Body bodyA, Body bodyB, float frequency) {
        float massA = bodyA.getMass();
        float massB = bodyB.getMass();
        float reducedMass;

        // A mass <= 0 on one side uses the other body's mass. If both are <= 0, the result is not
        // positive. Masses 2 and 2 give 1, so at 1 Hz (w ≈ 6.28) k ≈ 39.5.
        if (massA > 0 && massB > 0){
            reducedMass = (massA * massB) / (massA + massB);
        } else if (massA > 0) {
            reducedMass = massA;
        } else {
            reducedMass = massB;
        }

        float angularFrequency = frequency * 2 * (float) Math.PI;

        return reducedMass * angularFrequency * angularFrequency;
    }

    public float getInitialDistance() {
        return initialDistance;
    }

    public float getStiffness() {
        return stiffness;
    }

    public void setStiffness(float stiffness) {
        this.stiffness = stiffness;
    }

    public float getDamping() {
        return damping;
    }

    public void setDamping(float damping) {
        this.damping = damping;
    }

    @Override
    public float getMotorTargetVelocity() {
        return motorTargetVelocity;
    }

    @Override
    public void setMotorTargetVelocity(float motorTargetVelocity) {
        this.motorTargetVelocity = motorTargetVelocity;
    }

    @Override
    public void setMotorEnabled(boolean motorEnabled) {
        this.motorEnabled = motorEnabled;
    }

    @Override
    public void update(float dt) {
        Vector3 pointAW = Vector3Pool.get();
        Vector3 pointBW = Vector3Pool.get();
        Vector3 constraintAxisA = Vector3Pool.get();

        constraintAxisA.copy(this.axis).applyQuaternion(bodyA.quaternion);

        this.localPointA.transform(bodyA.position, bodyA.quaternion, pointAW);
        this.localPointB.transform(bodyB.position, bodyB.quaternion, pointBW);

        float currentPosition = this.getCurrentPosition();

        // Relative velocity of the pivot points along the axis.
        float relativeVelocity = 0 - bodyA.getVelocityAlongNormal(pointAW.sub(bodyA.position), constraintAxisA)
                + bodyB.getVelocityAlongNormal(pointBW.sub(bodyB.position), constraintAxisA);

        // Spring
        float force = -this.stiffness * currentPosition;

        // Check whether the position is within the limits, with a small tolerance.
        float tinyRelativePosition = 0.00003F;
        // The tolerance scales with the larger bound magnitude: bounds -1 and 2 give 2 × 0.00003 =
        // 0.00006. With both bounds 0 there is no tolerance.
        float minPosition = Math.max(Math.abs(this.lowerPosition), Math.abs(this.upperPosition));
        // Outside the limits the slider motor is switched off, so only row 6's limit handling
        // acts.
        super.motorEnabled = !this.isLimitsEnabled()
                || currentPosition >= this.lowerPosition - (minPosition * tinyRelativePosition)
                && currentPosition <= this.upperPosition + (minPosition * tinyRelativePosition);

        // If this class's motor is on, its target velocity replaces the spring force as the slider
        // motor target.
        super.motorTargetVelocity = this.motorEnabled ? this.motorTargetVelocity : force;
        // Damping enters only through the force cap. With force -10, damping 1, relative velocity
        // 0.5 and dt 0.01, the cap is |-10 - 50| = 60.
        this.motorMaxForce = Math.abs(force - this.damping * relativeVelocity / dt);

        Vector3Pool.free(pointAW)
                .free(pointBW)
                .free(constraintAxisA);

        // This must come last because super.update reads the motor fields set above.
        super.update(dt);
    }

    /**
     * Create spring geometry
     *
     * @param radius the radius of the helix.
     * @param length the length of the straight prepared along the Z.
     */
    public static Geometry createVisualGeometry(float radius, float length) {
        return createVisualGeometry(radius, length, 8);
    }

    /**
     * Create spring geometry.
     *
     * @param radius         the radius of the helix.
     * @param maxLength      the length of the straight prepared along the Z.
     * @param numberOfCoils  the number of coils.
     */
    public static Geometry createVisualGeometry(float radius, float maxLength, int numberOfCoils) {
        // The tube radius is 17.5% of radius, and the coil radius is what remains after two tube
        // radii. For radius 1 these are 0.175 and 0.65.
        float neckDiameter = radius * 0.175F;
        float coilRadius = radius - neckDiameter * 2;
        float length = maxLength / numberOfCoils;
        Curve path = new Curve() {
            @Override
            public Vector getPoint(float t, Vector optionalTarget) {
                Vector3 point;
                if (optionalTarget != null) {
                    point = (Vector3) optionalTarget;
                } else {
                    point = new Vector3();
                }

                // This reduces to 2π·t·numberOfCoils, so t from 0 to 1 makes numberOfCoils turns
                // while z runs from 0 to maxLength.
                double rad = 2 * (float) Math.PI * t * maxLength / length;
                point.x = (float) (Math.cos(rad) * coilRadius);
                point.y = (float) (Math.sin(rad) * coilRadius);
                point.z = maxLength * t;
                return point;
            }
        };

        // center() puts the mesh around the origin, so placing the object at the pivots' midpoint
        // lines up both ends.
        return new TubeGeometry(path, neckDiameter, 100, 6).center();
    }

    public Object3D createVisualObject(int color) {
        return createVisualObject(color, 0);
    }

    /**
     * Initialize and gets the constraint view object.
     *
     * @param color  the color of the view.
     * @param radius the radius of the spring's coils, 0 by default (automatic size).
     */
    public Object3D createVisualObject(int color, float radius) {
        Vector3 pointAW = Vector3Pool.get();
        Vector3 pointBW = Vector3Pool.get();
        Vector3 constraintAxisA = Vector3Pool.get();

        constraintAxisA.copy(this.axis).applyQuaternion(bodyA.quaternion);

        this.localPointA.transform(bodyA.position, bodyA.quaternion, pointAW);
        this.localPointB.transform(bodyB.position, bodyB.quaternion, pointBW);

        float currentDistance = pointAW.distanceTo(pointBW);

        // The mesh is built only on the first call, so color and radius matter only then; later
        // calls just update the pose and stretch.
        if (this.visualObject == null) {
            // A radius of 0 means use the smaller of the two bodies' bounding radii.
            if (radius == 0) radius = Math.min(this.bodyA.computeBoundingRadius(),
                    this.bodyB.computeBoundingRadius());

            Geometry geometry = createVisualGeometry(radius, this.initialDistance);
            MeshLambertMaterial material = new MeshLambertMaterial(color);
            material.setFaceCulling(Material.FaceCulling.NONE);
            this.visualObject = new Object3D();
            this.visualObject.setName("Spring-" + bodyA.id + "_" + bodyB.id);
            this.visualObject.addChild(new Mesh(geometry, material));
        }

        // Midpoint between the two points
        this.visualObject.position.addVectors(pointAW, pointBW).multiply(0.5F);
        // Orient along the slider axis
        this.visualObject.quaternion.lookAt(constraintAxisA);
        // Stretch the spring mesh along Z
        this.visualObject.getChildAt(0).scale.z = currentDistance / this.initialDistance;

        Vector3Pool.free(pointAW)
                .free(pointBW)
                .free(constraintAxisA);

        return this.visualObject;
    }
}
