/*
 * Drives a rotor whose blades share one smoothed collective pitch, with no cyclic control.
 * updateRotation moves the collective toward its input. updateVisualObject turns each blade bone
 * by that pitch, and onApplyForce pushes the vehicle body along the rotor's forward axis at one
 * point per blade. The smoothed collective sets both the drawn pitch and the thrust size, so a
 * negative collective reverses the thrust.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

public class TailRotor extends VehicleEngine {
  // Control input
  private float collectiveInput = 0;

  // Current control values (smoothed)
  private float collective = 0;

  // Settings
  private float collectiveChangeSpeed = 4f;
  /**
   * Scales both the drawn blade pitch, as a fraction of a right angle, and the thrust in
   * onApplyForce.
   */
  private float collectiveRange = 0.05f;
  private float bladeSize = 0f;
  /**
   * Blades are spaced evenly around the hub; blade i sits at i / bladeCount of a full turn and
   * drives bone i.
   */
  private byte bladeCount = 2;

  public float getCollectiveInput() {
    return collectiveInput;
  }

  public void setCollectiveInput(float value) {
    collectiveInput = Mathf.clamp(value, -1, 1);
  }

  // Speed at which the collective will change.
  public float getCollectiveChangeSpeed() {
    return collectiveChangeSpeed;
  }

  public void setCollectiveChangeSpeed(float collectiveChangeSpeed) {
    this.collectiveChangeSpeed = collectiveChangeSpeed;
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

  @Override
  protected void updateRotation(float delta, float throttle) {
    // The throttle argument is ignored and the base update always gets full throttle, so the
    // thrust is set by the collective.
    super.updateRotation(delta, 1);
    // Moves delta * speed of the way toward the input each step; with speed 4 and delta 0.016, it
    // closes about 6.4% of the gap.
    this.collective = Mathf.lerp(this.collective, this.collectiveInput, delta * this.collectiveChangeSpeed);
  }

  @Override
  public void updateVisualObject(float delta) {
    super.updateVisualObject(delta);

    if (this.visualObject instanceof SkinnedMesh) {
      final Bone[] bones = ((SkinnedMesh) this.visualObject).getBones();
      if (bones.length < this.bladeCount) return;

      final Vector3 tempVector = Vector3Pool.get();
      final Quaternion rotationQuaternion = QuaternionPool.get();
      // With collective 1 and the default range 0.05, this is 0.05 * π/2 ≈ 0.0785 rad, about 4.5°.
      final float collectiveAngle = this.collective * Mathf.HALF_PI * this.collectiveRange;

      for (int bladeIndex = 0; bladeIndex < this.bladeCount; bladeIndex++) {
        final float angle = (float) bladeIndex / this.bladeCount * Mathf.PI * 2.0f;

        // Blade pitch axis, rotated around the rotor's z axis.
        rotationQuaternion.rotateZ(angle);
        final Vector3 bladeRotationAxis = tempVector.set(0, 1, 0).applyQuaternion(rotationQuaternion);
        final Quaternion bladeRotationQuaternion = bones[bladeIndex].quaternion;
        bladeRotationQuaternion.setFromAxisAngle(bladeRotationAxis, collectiveAngle);
      }

      Vector3Pool.free(tempVector);
      QuaternionPool.free(rotationQuaternion);
    }
  }

  @Override
  public boolean onApplyForce() {
    final Vector3 tempVector = Vector3Pool.get();
    final Vector3 bladeVector = Vector3Pool.get();
    final Quaternion bladeRotationQuaternion = QuaternionPool.get();

    float baseEngineForce = this.collective * (this.engineForce / this.bladeCount);
    // Per-blade thrust; engine force 100, two blades, collective 0.5, rotation factor 1 and range
    // 0.05 give 0.5 * 50 * 0.05 = 1.25.
    float force = baseEngineForce * getRotationFactor() * this.collectiveRange;
    final Body body = getVehicleBody();

    for (int bladeIndex = 0; bladeIndex < this.bladeCount; bladeIndex++) {
      final float angle = (float) bladeIndex / this.bladeCount * Mathf.PI * 2.0f;
      bladeRotationQuaternion.rotateZ(angle + this.rotation);

      // tempVector holds the rotor's world position until the blade point is built from it, then
      // is reused as the thrust direction.
      this.localPosition.transform(
        body.position,
        body.quaternion,
        tempVector
      );

      // Blade point where the force is applied, relative to the body.
      bladeVector.set(0, this.bladeSize / 2, 0).transform(tempVector, bladeRotationQuaternion);
      // The lever arm is measured from the body's position.
      final Vector3 distanceVector = bladeVector.sub(body.position);

      // Forward axis points in the direction of thrust.
      final Vector3 forwardDir = tempVector.copy(this.forwardAxis).applyQuaternion(body.quaternion);
      body.applyForce(force, forwardDir, distanceVector);
    }

    Vector3Pool.free(tempVector)
      .free(bladeVector);

    QuaternionPool.free(bladeRotationQuaternion);
    return true;
  }
}
