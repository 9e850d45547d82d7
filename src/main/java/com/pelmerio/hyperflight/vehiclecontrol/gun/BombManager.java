/*
 * Drops each attached bomb piece as a free physics body. Firing detaches the piece and rebuilds it
 * as a Body that carries the piece's mesh and collider shapes, so the physics world moves it
 * instead of the straight-line stepping in Bullet. It explodes through Bullet's contact callback
 * and then onImpact.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class BombManager extends GunManager {
    public BombManager(VehicleControl vehicleControl, GunPiece piece) {
        super(vehicleControl, piece);
        // Speed and range are zero because a Body entity is moved by the physics world, and
        // Bullet.update and performRayTest skip Body entities.
        this.bulletSpeed = 0;
        this.maxBulletTravelDistance = 0;
        this.bulletsPerSecond = 5;
        // With no pool, spawnBullet builds a new Bullet and entity for every drop.
        this.bulletPool = null;
    }

    @Override
    public void addGunPiece(PieceView pieceView) {
        super.addGunPiece(pieceView);
        // Each attached bomb piece adds one round, on top of any total that GunManagers.add set
        // before this call.
        ammo++;
    }

    @Override
    public void init() {
        vehicleControl.particleSystems.createExplosionParticleEmitters();
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView gunPieceView, Vector3 spawnPosition, Quaternion spawnQuaternion) {
        if (ammo < 0) return;
        Geometry bombGeometry = piece.getGeometry();
        vehicleControl.disconnectPiece(gunPieceView, true);
        Mesh bomb = new Mesh(bombGeometry, gunPieceView.viewMesh.getMaterial());
        bomb.position.copy(spawnPosition);
        bomb.quaternion.copy(spawnQuaternion);
        Body body = new Body();
        // Mass and shapes come from the piece's collider, so the dropped bomb collides like the
        // attached piece did.
        body.setMass(gunPieceView.colliderShape.mass);
        for (Shape shape : gunPieceView.colliderShape.getShapes()) {
            body.addShape(shape);
        }
        // The bomb starts with the vehicle's velocity at the release point
        vehicleControl.getVehicleBody().getVelocityAtWorldPoint(spawnPosition, body.linearVelocity);
        body.setVisualObject(bomb);
        bullet.entity = body;
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body body) {
        super.onImpact(bullet, body);
        // Bullet.reportImpact calls this before deactivate nulls the Body entity, so
        // bullet.getPosition() still returns the bomb's position for the explosion.
        vehicleControl.particleSystems.triggerExplosionParticleEmitters(bullet.getPosition());
    }
}
