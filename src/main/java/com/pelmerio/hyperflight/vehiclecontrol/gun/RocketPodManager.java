/*
 * Fires the rockets of a pod gun piece one at a time. Each shot passes the ammo count to the pod
 * mesh's geometry remove call, which leaves a reduced geometry on the pod and supplies the
 * rocket's own geometry. That geometry is centered into a mesh with a short smoke trail and
 * launched from where it sat on the pod. The trail particle system lives in the rocket mesh's tag,
 * and update, onImpact and onDestroy read it back from there. The pod stays attached, and
 * onDestroy puts the piece's full geometry back on each pod view.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class RocketPodManager extends GunManager {
    public RocketPodManager(@NonNull VehicleControl vehicleControl, @NonNull GunPiece piece) {
        super(vehicleControl, piece);
        this.bulletSpeed = 8000;
        this.maxBulletTravelDistance = 20000;
        // Three rockets per second at 8000 units speed, expiring after 20000 units.
        this.bulletsPerSecond = 3;
        this.bulletPool = null;
    }

    /**
     * Same trail as the missile's, with half the particle size and a slower 400 units per second
     * backward drift.
     */
    @NonNull
    private ParticleSystem createParticleSystem() {
        ParticleEmitter emitter = new ParticleEmitter();
        emitter.setSprite(ParticleSystem.Sprite.CLOUD);
        emitter.setMaxAge(0.5f);
        emitter.setParticleCount(90);
        emitter.velocity.set(0, 0, -400);
        emitter.positionSpread.set(10);
        emitter.setSize(8, 32, 16, 8);
        emitter.setColor(0xFFFFFF00, 0xFFFF0000, 0x101010, 0x101010);
        emitter.setOpacity(0.2f, 0.2f, 0.2f, 0.1f);
        ParticleSystem particleSystem = new ParticleSystem(vehicleControl.activity);
        particleSystem.addEmitter(emitter);
        // Pre-warm the trail in 60 fps steps
        int steps = (int) (emitter.getMaxAge() / 0.016666668f);
        // Runs about 30 steps, so the trail is full length at launch.
        for (int ii = 0; ii < steps; ii ++) particleSystem.update(0.016666668f);
        return particleSystem;
    }

    @Override
    public void init() {
        // Explosion emitters must exist before onImpact triggers them.
        vehicleControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    protected void onCreateBullet(@NonNull Bullet bullet, @NonNull PieceView pieceView, @NonNull Vector3 position, @NonNull Quaternion rotation) {
        // A negative ammo count returns before bullet.entity is set.
        if (ammo < 0) {
            return;
        }
        Geometry geometry = new Geometry();
        Geometry mainGeometry = pieceView.viewMesh.getGeometry();
        // The ammo count selects what remove takes out into geometry. The returned geometry
        // replaces the pod's, and the old one is destroyed because the view mesh no longer uses
        // it.
        pieceView.viewMesh.setGeometry(mainGeometry.remove(geometry, ammo));
        mainGeometry.onDestroy();

        Vector3 geometryOffset = new Vector3();
        // Centering moves the rocket geometry to its own origin and reports the shift in
        // geometryOffset.
        geometry.center(geometryOffset);
        Box3 boundingBox = geometry.getBoundingBox();
        ParticleSystem particleSystem = createParticleSystem();
        particleSystem.getEmitterAt(0).position.set(0, 0, -boundingBox.getSize().z / 2);
        // The shift is turned by the launch rotation and added to position, so the rocket appears
        // where its geometry sat on the pod instead of at the pod's origin.
        position.add(geometryOffset.applyQuaternion(rotation));
        Mesh entity = new Mesh(geometry, pieceView.viewMesh.getMaterial());
        entity.setTag(particleSystem);
        entity.addChild(particleSystem.getObject());
        // The entity is always this mesh, which is why update, onImpact and onDestroy cast it
        // straight to Object3D.
        bullet.entity = entity;
    }

    @Override
    public synchronized void onImpact(@NonNull Bullet bullet, @NonNull Body body) {
        super.onImpact(bullet, body);
        vehicleControl.particleSystems.triggerExplosionParticleEmitters(bullet.getPosition());
        Object3D object3D = (Object3D) bullet.entity;
        ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
        particleSystem.onDestroy();
    }

    @Override
    protected synchronized void update(float delta) {
        super.update(delta);
        // Each rocket in flight advances its trail by the frame delta.
        for (Bullet bullet : this.activeBullets) {
            Object3D object3D = (Object3D) bullet.entity;
            ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
            particleSystem.update(delta);
        }
    }

    @Override
    public void onDestroy() {
        // Gives every pod view back the piece's full geometry and destroys the reduced one.
        for (PieceView pieceView : this.gunPieces) {
            pieceView.viewMesh.getGeometry().onDestroy();
            pieceView.viewMesh.setGeometry(piece.getGeometry());
        }
        // Each rocket still in flight has its own geometry and trail, so both are destroyed here
        // before super.onDestroy.
        for (Bullet bullet : this.activeBullets) {
            Object3D object3D = (Object3D) bullet.entity;
            object3D.getGeometry().onDestroy();
            ParticleSystem particleSystem = (ParticleSystem) object3D.getTag();
            particleSystem.onDestroy();
        }
        super.onDestroy();
    }
}
