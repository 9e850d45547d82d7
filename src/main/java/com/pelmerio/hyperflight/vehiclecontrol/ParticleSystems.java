/*
 * Keeps up to three particle systems for a vehicle control: an opaque one, a transparent one and a
 * local one. Each getter creates its system on first use, so update, addToScene and onDestroy skip
 * any system that was never requested. createExplosionParticleEmitters must run before
 * triggerExplosionParticleEmitters, which otherwise returns at once. It registers pooled fireball,
 * debris and smoke emitters along with an explosion sound. addToScene attaches only systems that
 * hold emitters, and onDestroy releases the systems and removes the sound if it was added.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;

/**
 * Particle system instances used by vehicle control.
 */
public class ParticleSystems implements EventListeners.OnDestroyListener {
    /**
     * Stays null until its getter first runs; the other methods either check for null or depend on
     * a getter having run.
     */
    private ParticleSystem opaqueParticleSystem;
    private ParticleSystem transparentParticleSystem;
    private ParticleSystem localParticleSystem;
    /**
     * Set at the end of createExplosionParticleEmitters. It stops pools and sound from being
     * registered twice, lets the triggers run, and tells onDestroy to remove the sound.
     */
    private boolean hasExplosionParticleEmitters = false;

    private final VehicleControl vehicleControl;

    public ParticleSystems(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    public ParticleSystem getOpaqueParticleSystem() {
        if (opaqueParticleSystem == null) {
            opaqueParticleSystem = new ParticleSystem(vehicleControl.activity);
            // Only the opaque system turns on normal blending; the other two keep the
            // ParticleSystem default.
            opaqueParticleSystem.setNormalBlending(true);
        }
        return opaqueParticleSystem;
    }

    public ParticleSystem getTransparentParticleSystem() {
        if (transparentParticleSystem == null) {
            transparentParticleSystem = new ParticleSystem(vehicleControl.activity);
        }
        return transparentParticleSystem;
    }

    /**
     * Local particles follow the vehicle mesh.
     */
    public ParticleSystem getLocalParticleSystem() {
        if (localParticleSystem == null) {
            localParticleSystem = new ParticleSystem(vehicleControl.activity);
        }
        return localParticleSystem;
    }

    /**
     * Update controlled particle systems.
     */
    public void update(float timeStep) {
        if (opaqueParticleSystem != null) {
            opaqueParticleSystem.update(timeStep);
        }
        if (transparentParticleSystem != null) {
            transparentParticleSystem.update(timeStep);
        }
        if (localParticleSystem != null) {
            localParticleSystem.update(timeStep);
        }
    }

    /**
     * Add controlled particle systems to the scene.
     */
    public void addToScene() {
        Scene scene = vehicleControl.activity.getScene();
        // A system is added only when it holds at least one emitter, so a system that was created
        // but stayed empty is kept out of the scene graph.
        if (opaqueParticleSystem != null && opaqueParticleSystem.getEmitterCount() > 0) {
            scene.addChild(opaqueParticleSystem.getObject());
        }
        if (transparentParticleSystem != null && transparentParticleSystem.getEmitterCount() > 0) {
            scene.addChild(transparentParticleSystem.getObject());
        }
        if (localParticleSystem != null && localParticleSystem.getEmitterCount() > 0) {
            // The local system becomes a child of the vehicle mesh rather than of the scene, which
            // is why its particles follow the vehicle.
            vehicleControl.vehicleMesh.addChild(localParticleSystem.getObject());
        }
    }

    /**
     * Destroy controlled particle systems.
     */
    @Override
    public void onDestroy() {
        if (opaqueParticleSystem != null) {
            opaqueParticleSystem.onDestroy();
        }
        if (transparentParticleSystem != null) {
            transparentParticleSystem.onDestroy();
        }
        if (localParticleSystem != null) {
            localParticleSystem.onDestroy();
        }
        // Only createExplosionParticleEmitters adds the explosion sound, so the sound is removed
        // only when that method ran.
        if (hasExplosionParticleEmitters) {
            vehicleControl.activity.soundHandler.removeSound("explosion");
        }
    }

    /**
     * Create the explosion particle emitters.
     */
    public void createExplosionParticleEmitters() {
        // A second call returns here, so the pools and the sound are registered only once.
        if (hasExplosionParticleEmitters) return;
        vehicleControl.activity.soundHandler.addSound("explosion", "sounds/explosion.ogg", false);
        ParticleSystem opaqueParticleSystem = getOpaqueParticleSystem();
        ParticleSystem transparentParticleSystem = getTransparentParticleSystem();
        ParticleEmitter emitter;
        emitter = new ParticleEmitter();
        emitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setRadius(PhysicsManager.SCALE / 4f);
        emitter.positionSpread.set(PhysicsManager.SCALE / 4f);
        emitter.velocity.set(PhysicsManager.SCALE * 2.34375f);
        emitter.acceleration.set(-PhysicsManager.SCALE * 0.46875f);
        emitter.setParticleCount(100);
        // With SCALE at 64 these sizes come out as 24, 168 and 144, the same values the fireball
        // trigger callback sets at scale 1.
        emitter.setSize(PhysicsManager.SCALE * 24f / 64f, PhysicsManager.SCALE * 168f / 64f,
                PhysicsManager.SCALE * 144f / 64f);
        emitter.setOpacity(0.8f, 0.6f, 0f);
        emitter.setMaxAge(1.4f);
        emitter.setDuration(0.014f);
        emitter.setColor(0xFFE400, 0xFF4600, 0x330E00);
        // Each pool is registered under a name with a count of 4, and
        // triggerExplosionParticleEmitters looks the emitters up by these exact names.
        transparentParticleSystem.addPool("explosion_fireball", 4, emitter);
        emitter = new ParticleEmitter();
        emitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        emitter.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        emitter.setSprite(ParticleSystem.Sprite.DEBRIS);
        emitter.setMaxAge(2f);
        emitter.setRadius(PhysicsManager.SCALE / 4f);
        emitter.setActiveMultiplier(40);
        emitter.velocity.set(PhysicsManager.SCALE * 3.90625f);
        emitter.acceleration.set(0, -PhysicsManager.SCALE * 1.5625f, 0);
        // SCALE * 10 / 64 equals 10, which matches the debris size the trigger sets at scale 1.
        emitter.setSize(PhysicsManager.SCALE * 10f / 64f);
        emitter.setSizeSpread(PhysicsManager.SCALE * 8f / 64f);
        emitter.setAngle((float) Math.PI);
        emitter.setAngleSpread((float) Math.PI);
        emitter.setOpacity(0.6f, 0f);
        emitter.setColor(0x330E00, 0x800000, 0x800000);
        emitter.setParticleCount(80);
        opaqueParticleSystem.addPool("explosion_debris", 4, emitter);
        emitter = new ParticleEmitter();
        emitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setParticleCount(40);
        emitter.positionSpread.set(PhysicsManager.SCALE * 10f / 64f);
        emitter.setMaxAge(2f);
        emitter.setActiveMultiplier(100);
        emitter.velocity.set(PhysicsManager.SCALE * 1.25f, PhysicsManager.SCALE * 0.46875f,
                PhysicsManager.SCALE * 1.5625f);
        // This works out to 288, the size the smoke trigger sets at scale 1.
        emitter.setSize(PhysicsManager.SCALE * 288f / 64f);
        emitter.setColor(0x606060);
        emitter.setOpacity(0f, 0f, 0.2f, 0f);
        opaqueParticleSystem.addPool("explosion_smoke", 4, emitter);
        hasExplosionParticleEmitters = true;
    }

    public void triggerExplosionParticleEmitters(Vector3 position) {
        // Defaults to Size.SMALL, whose scale of 1 reproduces the sizes set when the pools were
        // built.
        triggerExplosionParticleEmitters(position, Size.SMALL);
    }

    /**
     * Trigger explosion particle emitters in the given location.
     */
    public void triggerExplosionParticleEmitters(Vector3 position, Size size) {
        // Past this check both system fields are non-null, because createExplosionParticleEmitters
        // fetched them through their getters before it set the flag.
        if (!hasExplosionParticleEmitters) return;
        float sizeScale = size.scale();
        // Each callback rescales the pooled emitter before it fires. For Size.LARGE (scale 6) the
        // fireball sizes become 144, 1008 and 864, the debris size becomes 60 and the smoke size
        // becomes 1728.
        transparentParticleSystem.triggerEmitter("explosion_fireball", position, (ParticleEmitter emitter) -> {
            emitter.setSize(24f * sizeScale, 168f * sizeScale, 144f * sizeScale);
            return true;
        });
        opaqueParticleSystem.triggerEmitter("explosion_debris", position, (ParticleEmitter emitter) -> {
            emitter.setSize(10f * sizeScale);
            return true;
        });
        opaqueParticleSystem.triggerEmitter("explosion_smoke", position, (ParticleEmitter emitter) -> {
            emitter.setSize(288f * sizeScale);
            return true;
        });
        // The sound plays only when the handler is enabled. Its volume is computed from the
        // distance between the explosion and the camera's world position.
        if (vehicleControl.activity.soundHandler.isEnabled()) {
            float soundVolume = SoundUtils.calculateVolume(
                    position.distanceTo(vehicleControl.cameraWorldPosition), 30000f, 0.3f);
            vehicleControl.activity.soundHandler.play("explosion", soundVolume);
        }
    }

    /**
     * Create jet engine emitter of the given size.
     */
    public static ParticleEmitter createJetEngineParticleEmitter(float size) {
        // Static and unpooled: every call builds a new emitter. For size 10 the three size values
        // are 10, 15 and 5.
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.SMOKE);
        emitter.setSize(size, size * 1.5f, size * 0.5f);
        emitter.setColor(0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000, 0xFFFF0000);
        emitter.setMaxAge(0.2f);
        emitter.setParticleCount(50);
        // With SCALE at 64 this spread is 6.
        emitter.positionSpread.set(PhysicsManager.SCALE * 6f / 64f);
        return emitter;
    }

    /**
     * The explosion trigger methods accept a size. This enum represents the different scales
     * of the emitters.
     */
    public enum Size {
        SMALL, MEDIUM, LARGE;

        /**
         * SMALL takes the default branch and gives 1; MEDIUM gives 3 and LARGE gives 6.
         */
        float scale() {
            return switch (this) {
                case LARGE -> 6f;
                case MEDIUM -> 3f;
                default -> 1f;
            };
        }
    }
}
