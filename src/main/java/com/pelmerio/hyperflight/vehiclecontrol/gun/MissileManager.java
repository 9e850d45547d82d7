/*
 * Fires gun pieces as missiles. Each shot turns one attached piece into a flying mesh with a smoke
 * trail and detaches that piece from the vehicle. When a target is locked, the missile steers
 * toward it. While the gun is selected in a challenge to destroy floating targets or enemies, each
 * update looks for the nearest challenge element inside a vision cone ahead of the vehicle. Once
 * the same element has stayed nearest for more than three seconds, it becomes the locked target.
 * The trail particle system is kept as the bullet mesh's tag, and update, onImpact and onDestroy
 * read it back from there.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.ai.Agent;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.ai.SteeringBehavior;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Cone;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.sound.ToneGenerator;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.challenge.Challenge;
import com.pelmerio.hyperflight.challenge.DestroyEnemiesChallenge;
import com.pelmerio.hyperflight.challenge.DestroyFloatingTargetsChallenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class MissileManager extends GunManager {
    /**
     * Built lazily, together with targetSprite, on the first lock attempt; the sprite stays null
     * until then, which clearTargetLock checks for.
     */
    private Cone vision;
    private Sprite targetSprite;
    /**
     * Element that was nearest inside the cone on the previous update; the lock timer only runs
     * while it stays nearest.
     */
    private Element currentTarget;
    /**
     * Set once currentTarget has been held past three seconds; onCreateBullet reads it to decide
     * whether a new missile homes.
     */
    private Element lockedTarget;
    /**
     * Seconds the current target has been held; clearTargetLock resets it to zero.
     */
    private float elapsedTime = 0;

    public MissileManager(@NonNull VehicleControl vehicleControl, @NonNull GunPiece piece) {
        super(vehicleControl, piece);
        this.bulletSpeed = 8000;
        // Unguided missiles expire after 20000 units; onCreateBullet raises this to 60000 for
        // homing ones.
        this.maxBulletTravelDistance = 20000;
        this.bulletsPerSecond = 5;
        this.bulletPool = null;
    }

    /**
     * Builds a trail emitter that pushes particles backward along -z at 600 units per second,
     * fading from yellow through red to dark grey; each missile gets its own system.
     */
    @NonNull
    private ParticleSystem createParticleSystem() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.CLOUD);
        emitter.setMaxAge(0.5f);
        emitter.setParticleCount(90);
        emitter.velocity.set(0, 0, -600);
        emitter.positionSpread.set(10);
        emitter.setSize(16, 64, 32, 16);
        emitter.setColor(0xFFFFFF00, 0xFFFF0000, 0x101010, 0x101010);
        emitter.setOpacity(0.2f, 0.2f, 0.2f, 0.1f);
        ParticleSystem particleSystem = new ParticleSystem(vehicleControl.activity);
        particleSystem.addEmitter(emitter);
        // Pre-warm the trail in 60 fps steps
        int steps = (int) (emitter.getMaxAge() / 0.016666668f);
        // With a 0.5 s max age this runs about 30 steps, so the trail is already full length when
        // the missile appears.
        for (int ii = 0; ii < steps; ii++) particleSystem.update(0.016666668f);
        return particleSystem;
    }

    @Override
    public void addGunPiece(@NonNull PieceView pieceView) {
        super.addGunPiece(pieceView);
        // Each attached gun piece adds one missile to the ammo count.
        this.ammo ++;
    }

    @Override
    public void init() {
        // Explosion emitters must exist before onImpact triggers them; the lock tone is a triangle
        // wave registered here and removed again in onDestroy.
        vehicleControl.particleSystems.createExplosionParticleEmitters();
        short[] waveform = ToneGenerator.generate(SoundUtils.Waveshape.TRIANGLE);
        vehicleControl.activity.soundHandler.addSound("target_lock", waveform, 1, 44100, true, false);
    }

    @Override
    protected void onCreateBullet(@NonNull Bullet bullet, @NonNull PieceView pieceView, @NonNull Vector3 position, @NonNull Quaternion rotation) {
        // A negative ammo count returns before bullet.entity is set.
        if (this.ammo < 0) return;

        // Create the bullet entity
        Geometry geometry = piece.getGeometry();
        Box3 boundingBox = geometry.getBoundingBox();
        ParticleSystem particleSystem = createParticleSystem();
        // Places the trail emitter half the piece's depth behind its center, at the rear of the
        // bounding box.
        particleSystem.getEmitterAt(0).position.set(0, 0, -boundingBox.getSize().z / 2);
        Mesh entity = new Mesh(geometry, pieceView.viewMesh.getMaterial());
        // The tag is the only link from the missile to its trail.
        entity.setTag(particleSystem);
        entity.addChild(particleSystem.getObject());

        // Home in on the locked target, if any
        if (this.lockedTarget != null) {
            // Homing missiles may fly three times farther than the 20000-unit default.
            bullet.setMaxTravelDistance(60000);
            SteeringAgent agent = new SteeringAgent(entity);
            agent.setMaxTurnRate(0);
            SteeringBehavior.SeekBehavior seekBehavior = new SteeringBehavior.SeekBehavior();
            seekBehavior.setTarget(this.lockedTarget.object.position);
            agent.addBehavior(seekBehavior);
            SteeringBehavior.ForwardBehavior forwardBehavior = new SteeringBehavior.ForwardBehavior();
            forwardBehavior.setWeight(0.1f);
            agent.addBehavior(forwardBehavior);
            // The missile starts with the vehicle body's velocity at the launch point, so it
            // inherits the vehicle's motion, rotation included.
            vehicleControl.getVehicleBody().getVelocityAtWorldPoint(position, agent.velocity);
            // With a lock, bullet.entity is the agent rather than the mesh, which is why the other
            // methods unwrap it through getSyncObject.
            bullet.entity = agent;
        } else {
            bullet.entity = entity;
        }

        // The fired piece is detached from the vehicle, since the missile takes its place.
        vehicleControl.disconnectPiece(pieceView, true);
    }

    @Override
    public synchronized void onImpact(@NonNull Bullet bullet, @NonNull Body body) {
        super.onImpact(bullet, body);

        // Start the explosion particles
        vehicleControl.particleSystems.triggerExplosionParticleEmitters(bullet.getPosition());

        // Destroy the trail particles
        Object3D object3D = bullet.entity instanceof Object3D ? (Object3D) bullet.entity : ((Agent) bullet.entity).getSyncObject();
        ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
        particleSystem.onDestroy();
    }

    @Override
    protected synchronized void update(float delta) {
        super.update(delta);
        // Lock tracking runs only while this gun is selected and still has pieces to fire;
        // otherwise any partial or full lock is dropped on every update.
        if (selected && !this.gunPieces.isEmpty()) {
            acquireTargetLock(delta);
        } else {
            clearTargetLock();
        }
        // Each active missile advances its trail by the frame delta.
        for (Bullet bullet : this.activeBullets) {
            Object3D object3D = bullet.entity instanceof Object3D ? (Object3D) bullet.entity : ((Agent) bullet.entity).getSyncObject();
            ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
            particleSystem.update(delta);
        }
    }

    /**
     * Picks the nearest challenge element inside the vision cone. The same element must be nearest
     * on consecutive calls for the timer to run, and a different one restarts it.
     */
    private void acquireTargetLock(float delta) {
        Challenge challenge = vehicleControl.getChallenge();
        // Only challenges with targets to destroy allow locking; for any other challenge the
        // existing lock state is left untouched.
        if (!(challenge instanceof DestroyFloatingTargetsChallenge) &&
                !(challenge instanceof DestroyEnemiesChallenge)) {
            return;
        }
        if (vision == null) {
            vision = new Cone();
            // A 30 degree cone reaching 60000 units, the same as the homing missile range.
            vision.setAngle(Mathf.toRadians(30));
            vision.setDistance(60000);
            Texture texture = new Texture(vehicleControl.activity, R.drawable.target_lock);
            texture.setFilter(Filter.NEAREST);
            SpriteMaterial spriteMaterial = new SpriteMaterial(texture);
            spriteMaterial.setColor(0xFF0000);
            // With depth testing off and a high render order, the marker draws over scene
            // geometry.
            spriteMaterial.setDepthTest(false);
            targetSprite = new Sprite(spriteMaterial);
            targetSprite.setWidth(24);
            targetSprite.setHeight(24);
            targetSprite.setFixedSize(true);
            targetSprite.setRenderOrder(100);
        }
        // The cone points along the vehicle's local +z axis, turned into world space.
        vision.direction.set(0, 0, 1).applyQuaternion(vehicleControl.vehicleMesh.quaternion);
        vision.origin.copy(vehicleControl.vehicleMesh.position);
        // Squared distances avoid a square root; starting at Float.MAX_VALUE lets the first
        // element in the cone win.
        float distance = Float.MAX_VALUE;
        Element nearestTarget = null;
        for (Element target : challenge.elements) {
            if (vision.contains(target.object.position)) {
                float targetDistance = target.object.position.distanceToSq(vehicleControl.vehicleMesh.position);
                if (targetDistance < distance) {
                    distance = targetDistance;
                    nearestTarget = target;
                }
            }
        }
        if (nearestTarget != null) {
            if (currentTarget == nearestTarget) {
                // The target was sighted
                targetSprite.position.copy(nearestTarget.object.position);
                vehicleControl.getStageManager().getContainer().addChild(targetSprite);

                if (elapsedTime <= 3) {
                    // Progressively adjusts the target lock sound volume and the sprite opacity
                    float vol = Math.max(0, SoundUtils.waveform(SoundUtils.Waveshape.TRIANGLE, elapsedTime * 4));
                    vehicleControl.activity.soundHandler.play("target_lock", Mathf.min(0.4f, vol));
                    targetSprite.getMaterial().setOpacity(vol);
                } else {
                    // Locks the target
                    vehicleControl.activity.soundHandler.play("target_lock", 0.4f);
                    targetSprite.getMaterial().setOpacity(1);
                    // At 60 fps this happens after about 180 held frames; missiles fired from then
                    // on home in on this element.
                    lockedTarget = currentTarget;
                }

                // The challenge is told the held time on every call, both before and after
                // locking.
                challenge.onTargetLock(currentTarget, elapsedTime);

                // The timer advances only after the challenge is told, so the first held call
                // reports 0.
                elapsedTime += delta;
            } else {
                // A new target was sighted
                clearTargetLock();
                currentTarget = nearestTarget;
            }
        } else {
            clearTargetLock();
        }
    }

    /**
     * Returns the lock to its empty state. It runs on every unselected update, so it must also
     * handle a state that is already cleared.
     */
    private void clearTargetLock() {
        if (targetSprite != null) targetSprite.remove();
        currentTarget = null;
        lockedTarget = null;
        elapsedTime = 0;
        vehicleControl.activity.soundHandler.stop("target_lock");
    }

    @Override
    public void onDestroy() {
        // Trails of missiles still in flight are destroyed before super.onDestroy runs.
        for (Bullet bullet : this.activeBullets) {
            Object3D object3D = bullet.entity instanceof Object3D ? (Object3D) bullet.entity : ((Agent) bullet.entity).getSyncObject();
            ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
            particleSystem.onDestroy();
        }
        vehicleControl.activity.soundHandler.removeSound("target_lock");
        super.onDestroy();
    }
}
