package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.QuaternionPool;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;

import java.util.ArrayList;

/**
 * Boat physics. Buoyancy is summed over a grid of hull voxels, engine thrust is scaled by each
 * engine's submersion, and steering is a torque about the hull's up axis.
 */
public class SeaVehicle extends Vehicle {
  // Voxel grid for buoyancy calculation
  private final ArrayList<Vector3> voxels = new ArrayList<>(0);
  private final Vector3 forcePerVoxel = new Vector3();
  private final Vector3 voxelSize = new Vector3();
  private WaterMesh waterMesh;

  // Control inputs
  private float steeringInput;
  private float throttleInput = 0f;
  private float throttle;

  private float throttleChangeSpeed = 0.6f;
  private float steeringForce = 12f;
  private float voxelScale = 0.5f;

  /* Multiplier of the vehicle weight used as the total buoyancy force. */
  private float buoyancyForce = 3f;
  private boolean needsUpdate = false;

  {
    // An instance initializer runs before the constructor body, so this damping applies to every
    // instance.
    this.body.setLinearDamping(0.7f);
    this.body.setAngularDamping(0.7f);
  }

  public SeaVehicle() {
    super();
  }

  @Override
  public void addToWorld(World world) {
    super.addToWorld(world);
    // The voxel grid is rebuilt on the next step, because it depends on the body's bounds.
    this.needsUpdate = true;
  }

  public float getBuoyancyForce() {
    return buoyancyForce;
  }

  public void setBuoyancyForce(float buoyancyForce) {
    this.buoyancyForce = buoyancyForce;
  }

  public float getVoxelScale() {
    return voxelScale;
  }

  /**
   * Changing the scale does not rebuild the grid; call setNeedsUpdate(true) as well. Scales above
   * 2 round to zero steps, which leaves the grid empty and disables buoyancy.
   */
  public void setVoxelScale(float voxelScale) {
    this.voxelScale = voxelScale;
  }

  public boolean isNeedsUpdate() {
    return needsUpdate;
  }

  public void setNeedsUpdate(boolean needsUpdate) {
    this.needsUpdate = needsUpdate;
  }

  public void setWaterMesh(WaterMesh waterMesh) {
    this.waterMesh = waterMesh;
  }

  public float getSteeringInput() {
    return steeringInput;
  }

  public void setSteeringInput(float input) {
    this.steeringInput = Mathf.clamp(input, -1, 1);
  }

  public float getThrottleInput() {
    return throttleInput;
  }

  public void setThrottleInput(float input) {
    this.throttleInput = Mathf.clamp(input, -1, 1);
  }

  public float getSteeringForce() {
    return steeringForce;
  }

  public void setSteeringForce(float steeringForce) {
    this.steeringForce = steeringForce;
  }

  public float getThrottleChangeSpeed() {
    return throttleChangeSpeed;
  }

  public void setThrottleChangeSpeed(float throttleChangeSpeed) {
    this.throttleChangeSpeed = throttleChangeSpeed;
  }

  /**
   * Calculates and applies the linear forces for all engines, accounting for
   * their submerged state and local offset.
   */
  private void calculateLinearForces() {
    final Vector3 worldThrust = Vector3Pool.get();
    final Vector3 forceDir = Vector3Pool.get();
    final Vector3 relativeToCoM = getCenterOfMassPosition(Vector3Pool.get());

    for (VehicleEngine engine : this.engines) {
      // Transform engine world position.
      engine.localPosition.transform(this.body.position, this.body.quaternion, worldThrust);

      // The tiny size makes this nearly a step: 0 above the surface and 1 below it.
      final float submersion = this.getSubmergedFactor(worldThrust, 0.0001f);
      forceDir.copy(engine.forwardAxis).applyQuaternion(this.body.quaternion);

      // Calculate offset from the actual center of mass for torque calculation.
      // The local vertical part of the offset is ignored.
      worldThrust.sub(relativeToCoM);
      Transform.worldDirectionToLocal(this.body.quaternion, worldThrust, worldThrust);
      worldThrust.y = 0;
      worldThrust.applyQuaternion(this.body.quaternion);

      // Apply thrust force, scaled by submersion.
      final float thrustMagnitude = this.throttle * engine.engineForce;
      final Vector3 scaledForce = forceDir.multiply(thrustMagnitude * submersion);
      this.body.applyForce(scaledForce, worldThrust);
    }

    Vector3Pool.free(worldThrust).free(forceDir).free(relativeToCoM);
  }

  private float getSubmergedFactor(Vector3 point, float size) {
    if (size <= 0 || this.waterMesh == null) return 0f;
    // The result is 0 when the point is size/2 above the water and 1 when it is size/2 below.
    // Example: size 1 and a point 0.25 under the surface give (0.25 + 0.5) / 1 = 0.75.
    return Mathf.clamp01((this.waterMesh.getWaterLevel(point.x, point.z) - point.y + 0.5f * size) / size);
  }

  /**
   * Calculate the buoyancy force based on how much of the vessel is under water.
   */
  private void applyBuoyancyForce() {
    if (this.waterMesh == null || this.voxels.isEmpty()) return;

    final Vector3 voxelWorldPos = Vector3Pool.get();
    final Vector3 buoyancyForce = Vector3Pool.get();
    final Vector3 waterNormal = Vector3Pool.get();
    final Vector3 relativeToCoM = getCenterOfMassPosition(Vector3Pool.get());

    // Split the force opposing gravity between all voxels.
    final Quaternion waterTiltRotation = QuaternionPool.get();
    this.forcePerVoxel.copy(this.world.getGravity()).negate();
    // When fully submerged, the total lift equals weight times buoyancyForce. Example: mass 1000,
    // gravity 9.81, factor 3 and 8 voxels give 3678.75 per voxel.
    this.forcePerVoxel.multiply(this.body.getMass() * this.buoyancyForce).divide(this.voxels.size());

    // Each voxel can be submerged to a certain degree.
    for (Vector3 voxel : this.voxels) {
      voxel.transform(this.body.position, this.body.quaternion, voxelWorldPos);

      final float submergedLevel = this.getSubmergedFactor(voxelWorldPos, this.voxelSize.y);

      // Calculate the normal vector to the water level at the voxel.
      this.waterMesh.getWaterNormal(voxelWorldPos.x, voxelWorldPos.z, waterNormal);
      // At full submersion the slerp reaches identity, so the force points along upAxis.
      waterTiltRotation.setFromUnitVectors(upAxis, waterNormal);

      waterTiltRotation.slerp(Quaternion.identity, submergedLevel); // submergedLevel 0 means along the water normal
      buoyancyForce.copy(this.forcePerVoxel).multiply(submergedLevel).applyQuaternion(waterTiltRotation);

      // Calculate the torque arm from the center of mass to the voxel position.
      // This is also the application point of the buoyancy force.
      voxelWorldPos.sub(relativeToCoM);

      this.body.applyForce(buoyancyForce, voxelWorldPos);
    }

    Vector3Pool.free(voxelWorldPos).free(buoyancyForce).free(waterNormal).free(relativeToCoM);
    QuaternionPool.free(waterTiltRotation);
  }

  /**
   * Calculates the physics using discretized points around the hull of the vessel.
   */
  @Override
  protected void step(float delta) {
    super.step(delta);

    this.throttle = Mathf.lerp(this.throttle, this.throttleInput, this.throttleChangeSpeed * delta);
    // Rebuilding happens before any force uses the voxel list.
    if (this.needsUpdate) {
      cutIntoVoxels();
      this.needsUpdate = false;
    }

    // Update the rotation of all the engines
    for (VehicleEngine vehicleEngine : this.engines) {
      vehicleEngine.updateRotation(delta, this.throttleInput);
    }

    applyBuoyancyForce();
    calculateLinearForces();

    // Calculate torque to apply on the hull to turn the vessel
    final Vector3 turnAxis = Vector3Pool.get();
    turnAxis.copy(upAxis).applyQuaternion(this.body.quaternion); // The world axis to turn around

    // Compute the required turning torque from the total engine force
    final float enginePower = getTotalEngineForce();
    // Steering scales with total engine force, not with throttle. The boat therefore turns even at
    // zero throttle, and a boat with no engines cannot turn.
    final float steerTorque = this.steeringInput * enginePower * this.steeringForce;
    this.body.applyTorque(steerTorque, turnAxis);

    Vector3Pool.free(turnAxis);
  }

  private float getTotalEngineForce() {
    float enginePower = 0;
    for (VehicleEngine engine : this.engines) {
      enginePower += engine.engineForce;
    }
    return enginePower;
  }

  /**
   * Creates discretized approximation of the hull into a grid of voxels.
   * Stores their positions in the body's local space.
   */
  private void cutIntoVoxels() {
    this.voxels.clear();
    this.body.computeAABB();
    this.body.aabb.getSize(this.voxelSize);
    this.voxelSize.multiply(this.voxelScale);

    // The same step count is used on every axis. Scale 0.5 gives 2 steps, or 8 voxels, and 0.25
    // gives 64.
    final int nSteps = Math.round(1 / this.voxelScale);

    for (int xi = 0; xi < nSteps; xi++) {
      for (int yi = 0; yi < nSteps; yi++) {
        for (int zi = 0; zi < nSteps; zi++) {
          // World position of voxel center.
          final float worldX = this.body.aabb.min.x + this.voxelSize.x * (xi + 0.5f);
          final float worldY = this.body.aabb.min.y + this.voxelSize.y * (yi + 0.5f);
          final float worldZ = this.body.aabb.min.z + this.voxelSize.z * (zi + 0.5f);
          final Vector3 voxelPos = new Vector3(worldX, worldY, worldZ);
          // Voxels are stored in local space so they follow the body. The grid still matches the
          // world-aligned box from the moment it was built.
          Transform.worldPointToLocal(body.position, body.quaternion, voxelPos, voxelPos);
          this.voxels.add(voxelPos);
        }
      }
    }
  }

  @Override
  protected void onUpdateVisualObject(float delta) {
    super.onUpdateVisualObject(delta);

    int engineCount = this.engines.size();
    for (int i = 0; i < engineCount; i++) {
      this.engines.get(i).updateVisualObject(delta);
    }
  }
}
