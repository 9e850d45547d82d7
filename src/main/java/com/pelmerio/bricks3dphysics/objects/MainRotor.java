package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

/**
 * Rotor engine that lifts along its own up axis. Cyclic inputs tilt the swashplate, and collective
 * scales both the blade pitch and the lift.
 */
public class MainRotor extends VehicleEngine {
  // Control inputs
  private float cyclicPitchInput = 0;
  private float cyclicRollInput = 0;
  private float collectiveInput = 0;

  // Current control values (smoothed)
  private float cyclicPitch;
  private float cyclicRoll;
  private float collective = 0;

  // Settings
  private float cyclicChangeSpeed = 4f;
  private float collectiveChangeSpeed = 4f;
  /**
   * Setters cast to byte, so degree values outside -128..127 wrap around; for example, 200 becomes
   * -56.
   */
  private byte maxCyclicPitchDegrees = 15;
  private byte maxCyclicRollDegrees = 5;
  private float collectiveRange = 0.05f;
  private float bladeSize = 0f;
  private byte bladeCount = 2;
  public final Vector3 swashplateNormal = new Vector3();

  // Scales the horizontal force applied when the chopper is pitched.
  // A value of 0 disables it.
  private byte forwardForceMultiplier = 0;

  public MainRotor() {
    // Thrust and the swashplate normal both start from the rotor's up axis, not from a horizontal
    // forward direction.
    forwardAxis = Vector3.up;
  }

  public float getCyclicPitchInput() {
    return cyclicPitchInput;
  }

  public void setCyclicPitchInput(float value) {
    cyclicPitchInput = Mathf.clamp(value, -1, 1);
  }

  public float getCyclicRollInput() {
    return cyclicRollInput;
  }

  public void setCyclicRollInput(float value) {
    cyclicRollInput = Mathf.clamp(value, -1, 1);
  }

  public float getCollectiveInput() {
    return collectiveInput;
  }

  public void setCollectiveInput(float value) {
    collectiveInput = Mathf.clamp(value, -1, 1);
  }

  // Speed at which the cyclic pitch and roll will change.
  public float getCyclicChangeSpeed() {
    return cyclicChangeSpeed;
  }

  public void setCyclicChangeSpeed(float cyclicChangeSpeed) {
    this.cyclicChangeSpeed = cyclicChangeSpeed;
  }

  // Speed at which the collective will change.
  public float getCollectiveChangeSpeed() {
    return collectiveChangeSpeed;
  }

  public void setCollectiveChangeSpeed(float collectiveChangeSpeed) {
    this.collectiveChangeSpeed = collectiveChangeSpeed;
  }

  // Chopper tilt along the transversal axis.
  public byte getMaxCyclicPitchDegrees() {
    return maxCyclicPitchDegrees;
  }

  public void setMaxCyclicPitchDegrees(int degrees) {
    this.maxCyclicPitchDegrees = (byte) degrees;
  }

  // Chopper tilt along the forward axis.
  public byte getMaxCyclicRollDegrees() {
    return maxCyclicRollDegrees;
  }

  public void setMaxCyclicRollDegrees(int degrees) {
    this.maxCyclicRollDegrees = (byte) degrees;
  }

  public float getCollectiveRange() {
    return collectiveRange;
  }

  // Sets the range that the collective input controls. [0, 1].
  public void setCollectiveRange(float range) {
    this.collectiveRange = Mathf.clamp01(range);
  }

  public float getBladeSize() {
    return bladeSize;
  }

  public void setBladeSize(float bladeSize) {
    this.bladeSize = bladeSize;
  }

  public byte getBladeCount() {
    return bladeCount;
  }

  public void setBladeCount(int count) {
    this.bladeCount = (byte) count;
  }

  public float getCollective() {
    return collective;
  }

  public byte getForwardForceMultiplier() {
    return forwardForceMultiplier;
  }

  public void setForwardForceMultiplier(byte forwardForceMultiplier) {
    this.forwardForceMultiplier = forwardForceMultiplier;
  }

  /**
   * Updates the swashplate normal vector that determines the orientation of the
   * main rotor blades.
   */
  @Override
  protected void updateRotation(float delta, float throttle) {
    // The throttle argument is ignored and 1 is passed instead, so lift is governed by collective
    // rather than throttle.
    super.updateRotation(delta, 1);

    // Blend the roll / pitch / collective values from the inputs to final
    // values. The reason is to get smooth rotor control.

    cyclicPitch = Mathf.lerp(cyclicPitch, cyclicPitchInput, cyclicChangeSpeed * delta);
    cyclicRoll = Mathf.lerp(cyclicRoll, cyclicRollInput, cyclicChangeSpeed * delta);
    collective = Mathf.lerp(collective, collectiveInput, delta * collectiveChangeSpeed);

    final Quaternion swashplateRotation = QuaternionPool.get();
    final Quaternion tempRotation = QuaternionPool.get();

    // Rotate around z-axis first
    swashplateRotation.rotateZ(Mathf.toRadians(-cyclicRoll * maxCyclicRollDegrees));

    // Then rotate around x-axis
    tempRotation.rotateX(Mathf.toRadians(cyclicPitch * maxCyclicPitchDegrees));
    // The order of the factors cannot be swapped, because quaternion products are not commutative.
    swashplateRotation.multiply(tempRotation);

    // Update the swash plate normal vector.
    this.swashplateNormal.copy(forwardAxis).applyQuaternion(swashplateRotation);

    QuaternionPool.free(swashplateRotation).free(tempRotation);
  }

  /**
   * Updates the main rotor blade mesh bones.
   */
  @Override
  public void updateVisualObject(float delta) {
    super.updateVisualObject(delta);

    if (visualObject instanceof SkinnedMesh) {
      final Bone[] bones = ((SkinnedMesh) visualObject).getBones();

      // A mesh with fewer bones than blades is left unposed. Extra bones are never touched.
      if (bones.length < bladeCount) {
        return;
      }

      // Assume that the bone matching the blade index will be
      // rotated to match the rotor. That means that blade i matches: bone[i]

      // Go through each rotor blade
      final Vector3 xAxis = Vector3Pool.get();
      final Vector3 zAxis = Vector3Pool.get();
      final Quaternion bladeAngle = QuaternionPool.get();
      // Example: collective 1 and range 0.05 give HALF_PI * 0.05, about 0.0785 rad (4.5 degrees).
      final float collectiveAngle = collective * Mathf.HALF_PI * collectiveRange;

      for (int bladeIndex = 0; bladeIndex < bladeCount; bladeIndex++) {
        // Get the rotation of the current blade
        final float angle = (float) bladeIndex / bladeCount * Mathf.PI * 2.0f;
        bladeAngle.rotateY(angle);

        // Rotate around the blade's z axis to tilt it towards the swashplate
        final Vector3 xAxisRotated = xAxis.set(1, 0, 0).applyQuaternion(bladeAngle);
        final Vector3 zAxisRotated = zAxis.set(0, 0, 1).applyQuaternion(bladeAngle);

        final Vector3 bladeNormal = xAxisRotated.applyQuaternion(visualObject.quaternion);
        // Subtracting HALF_PI makes a blade lying perpendicular to the swashplate normal get zero
        // pitch before collective is added.
        final float bladeSwashAngle = swashplateNormal.angleTo(bladeNormal) - Mathf.HALF_PI + collectiveAngle;

        // Apply the rotation to the blade bone
        bones[bladeIndex].quaternion.setFromAxisAngle(zAxisRotated, bladeSwashAngle);
      }

      Vector3Pool.free(xAxis).free(zAxis);
      QuaternionPool.free(bladeAngle);
    }
  }

  /**
   * Applies force at the location of the main rotor blades.
   */
  @Override
  public boolean onApplyForce() {
    final Vector3 bladeVector = Vector3Pool.get();
    final Vector3 force = Vector3Pool.get();

    final Quaternion bladeRotation = QuaternionPool.get();
    final Quaternion lastRotation = QuaternionPool.get();

    // Engine force is split evenly per blade and scaled by collective, so a negative collective
    // pulls down. Example: force 100, 2 blades, collective 0.5 and factor 1 give 25 per blade.
    final float fullForce = collective * (engineForce / bladeCount) * getRotationFactor();
    final float collectiveAngle = collective * Mathf.HALF_PI * collectiveRange;
    final Body body = getVehicleBody();

    // Extract force to apply to the parent object
    for (int bladeIndex = 0; bladeIndex < bladeCount; bladeIndex++) {
      final float bladeAngle = (float) bladeIndex / bladeCount * Mathf.PI * 2.0f;

      // Direction of the blade in the rotor's space
      final Vector3 localVector = bladeVector.set(1, 0, 0).applyQuaternion(bladeRotation.rotateY(bladeAngle));

      // Rotate it according to the rotor rotation
      localVector.applyQuaternion(bladeRotation.rotateY(rotation));

      bladeRotation.rotateZ(swashplateNormal.angleTo(localVector) - Mathf.HALF_PI + collectiveAngle);

      final Quaternion rotorSwashWorldRot = bladeRotation.premultiply(lastRotation.rotateY(bladeAngle + rotation));
      final Quaternion worldRotationFinal = rotorSwashWorldRot.premultiply(body.quaternion);

      // Project the rotor position to world space.
      localPosition.transform(body.position, body.quaternion, bladeVector);

      // Blade point where the force is applied.
      force.set(0, 0, bladeSize / 2).transform(bladeVector, worldRotationFinal);

      // Add the forward axis, which is always "up" in the rotor's system.
      body.applyForce(fullForce, bladeVector.copy(forwardAxis).applyQuaternion(worldRotationFinal),
          force.sub(body.position));
    }

    // Apply forward force if the helicopter is tilted pitch wise.
    // To do this we extract how much pitch there is without the roll.

    if (forwardForceMultiplier > 0) {
      // Get the vehicle forward axis and project it to the horizontal plane
      bladeVector.copy(vehicle.forwardAxis).applyQuaternion(body.quaternion);
      // Zeroing y projects the vector onto the horizontal plane. It is not renormalized.
      bladeVector.y = 0;

      // Transform it to the chopper space and see where the forward axis is
      Transform.worldDirectionToLocal(body.quaternion, bladeVector, force);

      // pitchFactor rises from 0 at 0 degrees to 1 at 10 degrees, while noTiltFactor falls from 1
      // at 0 to 0 at 40 degrees. At 5 degrees the product is 0.5 * 0.875 = 0.4375.
      float pitchAngle = (float) Math.atan(force.y);
      float pitchFactor = Mathf.inverseLerp(0, Mathf.toRadians(10), pitchAngle);
      float noTiltFactor = Mathf.inverseLerp(Mathf.toRadians(40), 0, pitchAngle);

      float forwardForce = fullForce * pitchFactor * noTiltFactor * forwardForceMultiplier;
      body.applyForce(forwardForce, bladeVector);
    }

    Vector3Pool.free(bladeVector).free(force);
    QuaternionPool.free(bladeRotation).free(lastRotation);

    return true;
  }
}
