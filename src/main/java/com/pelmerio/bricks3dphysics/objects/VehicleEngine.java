/*
 * Holds one vehicle engine's spin state and settings. updateRotation eases rotationVelocity toward
 * a target set by powered, maxRotationVelocity and throttle, then adds it to rotation.
 * updateVisualObject turns that rotation, interpolated from the previous step, into an orientation
 * about forwardAxis for the visual object and any attached shapes. The owning Vehicle is assigned
 * through the vehicle's addEngine and removeEngine.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

import java.util.List;

public class VehicleEngine {
    public final Vector3 localPosition = new Vector3();
    public final Quaternion localQuaternion = new Quaternion();
    protected float engineForce;
    /**
     * Added to rotation once per updateRotation call, so it is an angle per call.
     */
    protected float rotationVelocity;
    protected List<ShapeChild> shapes;
    protected Vector3 forwardAxis = Vector3.forward;
    protected boolean powered = true;
	/**
	 * Target velocity while powered; getRotationFactor divides by it.
	 */
	protected float maxRotationVelocity = 0.7f;
    protected float rotation = 0f;
    /**
     * Rotation before the latest updateRotation call, used as the start point for visual
     * interpolation.
     */
    private float previousRotation = 0f;
	/**
	 * Multiplied by the step time to give the lerp fraction toward the target velocity.
	 */
	protected float rotationChangeSpeed = 0.4f;
    private Object tag;
    protected Object3D visualObject;
    protected Vehicle vehicle;

    public List<ShapeChild> getShapes() {
        return shapes;
    }

    public void setShapes(List<ShapeChild> shapes) {
        this.shapes = shapes;
    }

    public float getEngineForce() {
        return engineForce;
    }

    public void setEngineForce(float value) {
        engineForce = value;
    }

    public boolean isPowered() {
        return powered;
    }

    public void setPowered(boolean value) {
        powered = value;
    }

    public float getRotationVelocity() {
        return rotationVelocity;
    }

    public void setRotationVelocity(float value) {
        rotationVelocity = value;
    }

    public void setMaxRotationVelocity(float value) {
        maxRotationVelocity = value;
    }

    public float getMaxRotationVelocity() {
        return maxRotationVelocity;
    }

    public void setRotationChangeSpeed(float value) {
        rotationChangeSpeed = value;
    }

    public float getRotation() {
        return rotation;
    }

    public void updateVisualObject(float interpolation) {
        if (visualObject != null) {
            // Interpolates between the last two updateRotation results so the visual moves
            // smoothly between physics steps.
            float rot = Mathf.lerp(previousRotation, rotation, interpolation);

            // The spin about forwardAxis is combined with the fixed localQuaternion mounting
            // orientation.
            visualObject.quaternion.setFromAxisAngle(forwardAxis, rot);
            visualObject.quaternion.multiply(localQuaternion);

            if (shapes != null) {
                for (ShapeChild shape : shapes) {
                    // Shapes copy the orientation before the Bone conversion below, so they keep
                    // the unconverted value.
                    shape.quaternion.copy(visualObject.quaternion);
                }
            }

            if (visualObject instanceof Bone) {
                // A Bone's quaternion is rewritten relative to its parent's orientation.
                Transform.worldQuaternionToLocal(visualObject.getParent().quaternion, visualObject.quaternion);
            }
        }
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

	public Body getVehicleBody() {
		return vehicle != null ? vehicle.getBody() : null;
	}

    protected void updateRotation(float time, float throttle) {
        previousRotation = rotation;

        // With a nonzero engineForce and a negative throttle the velocity is left unchanged.
        // Otherwise it eases toward maxRotationVelocity times throttle (or times 1 when
        // engineForce is zero or negative), or toward 0 when unpowered.
        if (engineForce == 0 || throttle >= 0f) {
            float targetVelocity = powered ? maxRotationVelocity : 0f;
            float acceleration = engineForce > 0 ? throttle : 1f;

            // For example, a target of 0.7 × 0.5 = 0.35 with time 0.02 and rotationChangeSpeed 0.4
            // gives a fraction of 0.008, so a velocity of 0 rises to 0.0028.
            rotationVelocity = Mathf.lerp(rotationVelocity, targetVelocity * acceleration, time * rotationChangeSpeed);
        }

        rotation += rotationVelocity;
    }

	public float getRotationFactor() {
		// Also returns 0 when maxRotationVelocity is NaN or not positive, which avoids dividing by
		// zero. For example, 0.35 / 0.7 gives 0.5, and results are capped at 1.
		if (!powered || !(maxRotationVelocity > 0)) return 0;
		return Math.min(1f, rotationVelocity / maxRotationVelocity);
	}

    public Object getTag() {
        return tag;
    }

    public void setTag(Object value) {
        tag = value;
    }

    public Object3D getVisualObject() {
        return visualObject;
    }

    public void setVisualObject(Object3D value) {
        visualObject = value;
    }

    public Vector3 getForwardAxis() {
        return forwardAxis;
    }

    public void setForwardAxis(Vector3 value) {
        forwardAxis = value;
    }

    protected float calculateTorqueMultiplier() {
        return Float.NaN;
    }

    protected boolean onApplyForce() {
        return false;
    }
}
