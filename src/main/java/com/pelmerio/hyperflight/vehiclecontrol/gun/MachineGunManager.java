/*
 * Fires fast sprite bullets that fly in straight lines, with muzzle sparks on each barrel and
 * pooled spark bursts where bullets hit. init builds one spark emitter per attached piece, keyed
 * by the piece's collider mesh id, so it must run after the pieces are added. update keeps those
 * emitters placed at each Front marker and lit only while firing. Hits on dynamic bodies also push
 * them along the bullet's path.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class MachineGunManager extends GunManager {
    /**
     * Keyed by collider mesh id so that removeGunPiece can find a piece's emitter.
     */
    private final SparseArray<ParticleEmitter> gunSparkEmitters = new SparseArray<>();
    /**
     * Shared by every bullet sprite and built when the first bullet is created.
     */
    private SpriteMaterial material;

    public MachineGunManager(VehicleControl vehicleControl, GunPiece gun) {
        super(vehicleControl, gun);
        bulletSpeed = 10000;
        // At 10000 units per second, a bullet expires after 20000 units, about two seconds of
        // flight.
        maxBulletTravelDistance = 20000;
        bulletsPerSecond = 6;
        // Spreads spawn points over the Front marker's radius.
        randomizeBullet = true;
    }

    @Override
    public void removeGunPiece(PieceView gunPieceView) {
        super.removeGunPiece(gunPieceView);
        ParticleEmitter gunSparkEmitter = gunSparkEmitters.get(gunPieceView.colliderMesh.id);
        vehicleControl.particleSystems.getLocalParticleSystem().removeEmitter(gunSparkEmitter);
        gunSparkEmitters.remove(gunPieceView.colliderMesh.id);
    }

    @Override
    public void init() {
        // The map is rebuilt from the pieces attached at this point.
        gunSparkEmitters.clear();
        ParticleSystem localParticleSystem = vehicleControl.particleSystems.getLocalParticleSystem();
        for (PieceView gunPieceView : gunPieces) {
            ParticleEmitter gunSparkEmitter = new ParticleEmitter();
            gunSparkEmitter.setTag(gunPieceView);
            gunSparkEmitter.setSprite(ParticleSystem.Sprite.SMOKE);
            gunSparkEmitter.setParticleCount(50);
            gunSparkEmitter.positionSpread.set(6);
            gunSparkEmitter.setSize(24, 24, 12, 2);
            gunSparkEmitter.setMaxAge(0.25f);
            gunSparkEmitter.setColor(0xffffffff, 0xffffff00, 0xffff0000, 0xffff0000);
            gunSparkEmitter.setAlive(false);
            gunSparkEmitters.put(gunPieceView.colliderMesh.id, gunSparkEmitter);
            localParticleSystem.addEmitter(gunSparkEmitter);
        }
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        emitter.setAccelerationDistribution(ParticleEmitter.Distribution.BOX);
        emitter.setMaxAge(0.5f);
        emitter.setDuration(0.05f);
        emitter.setRadius(16);
        emitter.velocity.set(250);
        emitter.acceleration.set(0, -150, 0);
        emitter.setSize(32, 0);
        emitter.setOpacity(1f, 0f);
        emitter.setColor(0xffffff00, 0xffff0000);
        emitter.setParticleCount(100);
        // Registers this emitter as a pool under the name that onImpact triggers.
        vehicleControl.particleSystems.getTransparentParticleSystem().addPool("impact_spark", 5, emitter);
    }

    @Override
    synchronized public void onImpact(Bullet bullet, Body body) {
        if (body != null) {
            // The bullet's position is already the hit point, set by performRayTest.
            vehicleControl.particleSystems.getTransparentParticleSystem().triggerEmitter("impact_spark", bullet.getPosition());
            if (body.getType() == Body.Type.DYNAMIC) {
                // The impulse has magnitude 20000 along the bullet's direction: a velocity of
                // (10000, 0, 0) gives (20000, 0, 0). It is applied at the hit point's offset from
                // the body position rather than at the body's center.
                impulse.copy(bullet.velocity).normalize().multiply(20000);
                localPosition.copy(bullet.getPosition()).sub(body.position);
                body.applyImpulse(impulse, localPosition);
            }
        }
        // The effects run before the parent call, which removes the bullet from the active list
        // and returns it to the pool.
        super.onImpact(bullet, body);
    }

    @Override
    public synchronized void update(float deltaTime) {
        for (int i = gunSparkEmitters.size() - 1; i >= 0; i--) {
            ParticleEmitter emitter = gunSparkEmitters.valueAt(i);
            PieceView gunPieceView = (PieceView) emitter.getTag();
            // Sparks show only while the trigger is held and ammo remains.
            emitter.setAlive(shooting && ammo > 0);
            emitter.velocity.set(0, 0, 300).applyQuaternion(gunPieceView.viewMesh.quaternion);
            // Every machine gun piece must have a Front marker. The emitter sits at the marker's
            // center, placed by the view mesh's own position and quaternion rather than its world
            // values.
            gunPieceView.piece.getMarkerByName("Front").getCenter(emitter.position).transform(gunPieceView.viewMesh.position, gunPieceView.viewMesh.quaternion);
        }
        super.update(deltaTime);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPieceView, Vector3 spawnPosition, Quaternion spawnQuaternion) {
        if (material == null) {
            Texture texture = new Texture(vehicleControl.activity, R.drawable.bullet_sprite_1);
            texture.setFilter(Filter.LINEAR);
            material = new SpriteMaterial(texture);
            material.setTransparent(true);
            material.setPremultipliedAlpha(true);
        }
        Sprite bullet3D = new Sprite();
        bullet3D.setWidth(44);
        bullet3D.setHeight(44);
        bullet3D.setRenderOrder(1);
        bullet3D.setMaterial(material);
        // deactivate keeps this sprite, so a pooled bullet reuses it.
        bullet.entity = bullet3D;
    }
}
