/*
 * Defines a flying enemy type for the destroy-enemies challenge. init loads one model and derives
 * the shared collider boxes, mass and base hit points; create then clones that model for each
 * element and wraps it in a gravity-free aerial physics vehicle that an autonomous pilot steers
 * toward random points. Per-element state is kept in element.attributes under "hp",
 * "autonomousVehicle" and "particleSystem", and animateElement, onTargetHit, onTargetLock and
 * onDestroy read it back, so create must run for an element before they do. animateElement picks
 * new targets, scales the exhaust by throttle and plays an engine sound that fades with distance;
 * a hit that drops hp to zero removes the element with an explosion.
 */
package com.pelmerio.hyperflight.challenge.enemies;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.pelmerio.bricks3dengine.ai.AutonomousVehicle;
import com.pelmerio.bricks3dengine.camera.TargetCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.VehicleEngine;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.hyperflight.app.DebugMode;
import com.pelmerio.hyperflight.challenge.DestroyEnemiesChallenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.ColliderShape;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.vehiclecontrol.ParticleSystems;
import com.pelmerio.hyperflight.vehiclecontrol.StageManager;

import java.util.ArrayList;

public class Enemy2 extends BaseEnemy {
    /**
     * One box collider per visible model part, built once in init and added to every element's
     * body in create.
     */
    private final ArrayList<ShapeChild> shapes = new ArrayList<>();
    /**
     * Vertical centre of the region random targets are drawn from, in world units.
     */
    private final short wanderOffsetY = 22000;
    /**
     * x is used as the width on both the x and z axes and y as the height band; see generateTarget
     * for the resulting ranges.
     */
    private final Vector2 wanderBoxSize = new Vector2(225216, 2000);
    /**
     * Starting hit points for every element, derived in init from the model's overall bounding
     * radius.
     */
    private int baseHP;
    /**
     * Sum of the computed masses of all model parts, including the "Decals" part that gets no
     * collider.
     */
    private float mass;
    private Object3D enemyObject; // base object shared among instances

    /**
     * gameTime of the last retarget caused by onTargetLock; it is one field for all elements, not
     * one per element.
     */
    private float lastTime;

    public Enemy2(@NonNull DestroyEnemiesChallenge challenge) {
        super(challenge);
    }

    @WorkerThread
    @Override
    public void init() {
        // Runs off the main thread, so the model loading, collider building, emitter creation and
        // sound registration are all done before any element is created.
        enemyObject = OBJLoader.load(challenge.vehicleControl.activity, "models/challenge/enemies/enemy-2/enemy-2.obj");
        Box3 elementBounds = new Box3();
        Box3 geometryBounds = new Box3();
        // Each part with geometry, except "Decals", gets a box sized to its own vertex bounds and
        // centred on them, and those bounds are merged into elementBounds for the hit-point
        // calculation.
        enemyObject.forEach(object3D -> {
            mass += ColliderShape.computeMass(object3D.getGeometry());
            Geometry geometry = object3D.getGeometry();
            if (!object3D.getName().equals("Decals") && geometry != null) {
                geometryBounds.setFromArray(geometry.vertices.array());
                elementBounds.union(geometryBounds);
                Vector3 size = geometryBounds.getSize();
                shapes.add(new ShapeChild(new BoxShape(size.x, size.y, size.z), geometryBounds.getCenter(), null));
            }
            return true;
        });
        // A larger model radius gives calculateHP a larger input, so every element starts with the
        // same HP derived from the whole model's size.
        baseHP = calculateHP(elementBounds.getRadius());
        challenge.vehicleControl.particleSystems.createExplosionParticleEmitters();
        challenge.vehicleControl.activity.soundHandler.addSound("enemy_engine", "sounds/jet_engine.ogg", true);
    }

    @Override
    public void create(@NonNull Element element) {
        // The target is drawn first because the start orientation is derived from it before the
        // object is positioned.
        Vector3 target = generateTarget();
        StageManager stageManager = challenge.vehicleControl.getStageManager();
        element.object = enemyObject.clone();
        element.startQuaternion.lookAt(target);
        element.object.position.copy(element.startPosition);
        element.object.quaternion.copy(element.startQuaternion);
        // The HP is stored per element so that damage on one clone does not affect the others.
        element.attributes.put("hp", baseHP);
        stageManager.getContainer().addChild(element.object);
        AerialVehicle aerialVehicle = new AerialVehicle();
        aerialVehicle.setMaxSpeed(8888.889f);
        aerialVehicle.setMaxTorqueForce(500e6f);
        aerialVehicle.setAutoLevelFactor(0.5f);
        aerialVehicle.setTorqueForce(100);
        // Zero gravity keeps the vehicle flying level at its target heights without needing lift
        // to hold it up.
        aerialVehicle.setGravityMultiplier(0);
        aerialVehicle.setWingArea(0.5f);
        VehicleEngine engine = new VehicleEngine();
        engine.setEngineForce(4774400);
        aerialVehicle.addEngine(engine);
        Body body = aerialVehicle.getBody();
        body.setTag(element);
        body.setMass(mass);
        body.children.addAll(shapes);
        body.setVisualObject(element.object);
        // Launches at 2000 units along local +z rotated by the start orientation, so the element
        // is already moving the way it faces at spawn.
        body.linearVelocity.set(0, 0, 1).applyQuaternion(element.startQuaternion).multiply(2000);
        // Mass properties and the bounding box must be refreshed after the mass and collider
        // children change, and before the body joins the world.
        body.updateMassProperties();
        body.setAABBNeedsUpdate(true);
        aerialVehicle.addToWorld(challenge.vehicleControl.physicsManager.world);
        AutonomousVehicle autonomousVehicle = new AutonomousVehicle(aerialVehicle);
        autonomousVehicle.setLateralWanderRadius(400);
        autonomousVehicle.setMaxPitchDegrees(20);
        autonomousVehicle.setMaxRollDegrees(60);
        autonomousVehicle.setTarget(target);
        element.attributes.put("autonomousVehicle", autonomousVehicle);
        createParticleSystem(element);
        // In this debug mode the camera follows the new element and a red sphere marks its target;
        // animateElement moves that sphere when the target changes.
        if (DebugMode.isEnabled(DebugMode.ENEMY_VIEW)) {
            TargetCamera camera = challenge.vehicleControl.getCamera();
            camera.setCameraRayTest(null);
            camera.setTargetObject(element.object);
            Mesh targetMesh = new Mesh(new SphereGeometry(50), new MeshMaterial(0xFF0000));
            targetMesh.position.copy(target);
            targetMesh.setName("targetMesh");
            stageManager.getContainer().addChild(targetMesh);
        }
    }

    @MainThread
    @Override
    public void animateElement(float gameTime, @NonNull Element element) {
        AutonomousVehicle autonomousVehicle = (AutonomousVehicle) element.attributes.get("autonomousVehicle");
        // A vehicle within 1000 units of its target is given a new random one, so it keeps
        // wandering instead of circling one point.
        if (element.object.position.distanceTo(autonomousVehicle.getTarget()) < 1000) {
            autonomousVehicle.setTarget(generateTarget());
            if (DebugMode.isEnabled(DebugMode.ENEMY_VIEW)) {
                Object3D targetMesh = challenge.vehicleControl.getStageManager().getContainer().getChildByName("targetMesh");
                targetMesh.position.copy(autonomousVehicle.getTarget());
            }
        }
        AerialVehicle aerialVehicle = autonomousVehicle.vehicle;
        ParticleSystem particleSystem = (ParticleSystem) element.attributes.get("particleSystem");
        // Throttle is clamped to 0..1; because createParticleSystem sets each emitter's
        // acceleration to (0,0,-1), a throttle of 0.5 gives an exhaust velocity of (0,0,-250).
        float throttle = Mathf.clamp01(aerialVehicle.getThrottle());
        for (int i = 0, j = particleSystem.getEmitterCount(); i < j; ++i) {
            ParticleEmitter emitter = particleSystem.getEmitterAt(i);
            emitter.velocity.copy(emitter.acceleration).multiply(500 * throttle);
        }
        particleSystem.update(gameTime);
        // Particles are updated before the vehicle, so the exhaust uses this frame's throttle
        // reading taken before the pilot adjusts it.
        autonomousVehicle.update(gameTime);
        if (challenge.vehicleControl.activity.soundHandler.isEnabled()) {
            float squaredDistance = element.object.position.distanceToSq(challenge.vehicleControl.cameraWorldPosition);
            // 225000000 is 15000 squared, so the engine is heard only within 15000 units of the
            // camera; comparing squared distances avoids a square root.
            if (squaredDistance < 225000000) {
                VehicleEngine engine = aerialVehicle.getEngines().get(0);
                // The pitch rises linearly with engine spin: half of maximum rotation velocity
                // gives lerp(0.5, 1.3, 0.5) = 0.9.
                float pitch = Mathf.lerp(0.5f, 1.3f, engine.getRotationVelocity() / engine.getMaxRotationVelocity());
                float volume = SoundUtils.calculateVolume(squaredDistance, 15000, 0.01f, 0.6f);
                challenge.vehicleControl.activity.soundHandler.play("enemy_engine", volume, pitch);
            }
        }
    }

    /**
     * Adds one jet exhaust emitter for each model part whose name starts with "ConeHollow",
     * attached to the element's object so the emitters move with it.
     */
    private void createParticleSystem(@NonNull Element element) {
        ParticleSystem particleSystem = new ParticleSystem(challenge.vehicleControl.activity);
        element.attributes.put("particleSystem", particleSystem);
        element.object.addChild(particleSystem.getObject());
        Box3 geometryBounds = new Box3();
        element.object.forEach(object3D -> {
            if (object3D.getName().startsWith("ConeHollow")) {
                geometryBounds.setFromArray(object3D.getGeometry().vertices.array());
                ParticleEmitter emitter = ParticleSystems.createJetEngineParticleEmitter(0.75f * geometryBounds.getRadius());
                Vector3 center = geometryBounds.getCenter();
                // Each emitter sits at the part's centre in x and y but at its minimum z, which is
                // the rear face, and points toward -z.
                emitter.position.set(center.x, center.y, geometryBounds.min.z);
                emitter.acceleration.set(0, 0, -1);
                particleSystem.addEmitter(emitter);
            }
            return true;
        });
    }

    @Override
    public void onDestroy() {
        // Every element in the challenge is expected to hold a "particleSystem" attribute, which
        // create always sets.
        for (Element element : challenge.elements) {
            ParticleSystem particleSystem = (ParticleSystem) element.attributes.get("particleSystem");
            particleSystem.onDestroy();
        }
        challenge.vehicleControl.activity.soundHandler.removeSound("enemy_engine");
    }

    @Override
    public void onTargetHit(@NonNull Element element, @NonNull GunPiece gunPiece) {
        // Example: with 30 hp and a gun damage of 45 the result is -15, so the element explodes
        // and is removed; otherwise the reduced hp is stored.
        int health = element.attributes.getInt("hp") - gunPiece.getDamage();
        if (health <= 0) {
            challenge.vehicleControl.particleSystems.triggerExplosionParticleEmitters(element.object.position, ParticleSystems.Size.MEDIUM);
            challenge.removeElement(element);
        }
        else {
            element.attributes.put("hp", health);
        }
    }

    @Override
    public void onTargetLock(@NonNull Element element, float gameTime) {
        // Locking on makes the target jump to a new random point, but at most once every 2 time
        // units across all elements, except that gameTime 0 always retargets; for example, a
        // lastTime of 2.5 and a gameTime of 5 gives a gap of 2.5, so it retargets.
        if (gameTime == 0 || gameTime - lastTime > 2) {
            AutonomousVehicle autonomousVehicle = (AutonomousVehicle) element.attributes.get("autonomousVehicle");
            autonomousVehicle.setTarget(generateTarget());
            lastTime = gameTime;
        }
    }

    @NonNull
    private Vector3 generateTarget() {
        Vector3 target = new Vector3();
        // x and z fall in [-112608, 112608) and y falls in [21000, 23000), which is 22000 plus or
        // minus 1000.
        target.x = (float) ((Math.random() * wanderBoxSize.x) - (wanderBoxSize.x * 0.5f));
        target.y = wanderOffsetY + (float) ((Math.random() * wanderBoxSize.y) - (wanderBoxSize.y * 0.5f));
        target.z = (float) ((Math.random() * wanderBoxSize.x) - (wanderBoxSize.x * 0.5f));
        return target;
    }
}
