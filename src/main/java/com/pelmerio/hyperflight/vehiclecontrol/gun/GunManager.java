/*
 * Runs the firing cycle for one gun type on a vehicle. It keeps every attached piece of that type,
 * fires a volley from each at a fixed rate while ammo lasts, then steps active bullets and
 * ray-tests them each frame. Subclasses set the rate, speed and range fields in their constructors
 * and supply the bullet entity in onCreateBullet, which runs only the first time a Bullet object
 * is used. Bullets report back through onImpact, which returns them to the pool and credits hits
 * on challenge elements. update and onImpact are synchronized and share the scratch vectors
 * declared below.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import android.graphics.Bitmap;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.ai.Agent;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.challenge.Challenge;
import com.pelmerio.hyperflight.challenge.Element;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.Marker;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

import java.util.ArrayList;

public class GunManager implements EventListeners.OnDestroyListener, Bullet.OnImpactListener {
    protected final GunPiece piece;
    /**
     * Bullets in flight. onImpact removes them when they hit or expire.
     */
    protected final ArrayList<Bullet> activeBullets = new ArrayList<>();
    protected final ArrayList<PieceView> gunPieces = new ArrayList<>();
    protected VehicleControl vehicleControl;
    /**
     * Time since the last volley. Zero means the next check fires at once.
     */
    protected float elapsedTime = 0;
    /**
     * shooting follows the held button. requestShoot latches a press, so one volley fires even if
     * the button is released before the next update.
     */
    protected boolean shooting = false;
    protected boolean randomizeBullet;
    protected short bulletSpeed;
    protected byte bulletsPerSecond = 4; // Should be greater than zero
    /**
     * Null in subclasses that build a new Bullet for every shot.
     */
    protected Pool<Bullet> bulletPool = new Pool<>(Bullet.class);
    protected int maxBulletTravelDistance;
    /**
     * Counts volleys, not bullets: one volley spends one round for all pieces together.
     */
    protected int ammo = 0;
    protected Bitmap bitmap; // Button image
    protected boolean selected = false;
    protected boolean requestShoot = false;
    /**
     * Scratch objects reused by update, spawnBullet and onImpact instead of being allocated per
     * shot.
     */
    protected final RaycastHit<Body> raycastHit = new RaycastHit<>();
    protected final Vector3 worldPosition = new Vector3();
    protected final Vector3 worldDirection = new Vector3();
    protected final Quaternion worldQuaternion = new Quaternion();
    protected final Vector3 localPosition = new Vector3();
    protected final Vector3 impulse = new Vector3();

    public GunManager(VehicleControl vehicleControl, GunPiece piece) {
        this.vehicleControl = vehicleControl;
        this.piece = piece;
    }

    public void addGunPiece(PieceView gunPieceView) {
        gunPieces.add(gunPieceView);
    }

    public void removeGunPiece(PieceView gunPieceView) {
        gunPieces.remove(gunPieceView);
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;
        // A press with no ammo is not latched.
        if (shooting && ammo > 0) {
            requestShoot = true;
        }
    }

    public void init() {

    }

    protected void onCreateBullet(Bullet bullet, PieceView gunPieceView, Vector3 spawnPosition, Quaternion spawnQuaternion) {

    }

    @Override
    public void onDestroy() {
        // Deactivating takes each bullet's entity out of the scene and world. Walking backwards
        // allows removal by index.
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            activeBullets.remove(i).deactivate();
        }
        String shootSoundId = piece.getShootSoundId();
        if (shootSoundId != null) {
            vehicleControl.activity.soundHandler.removeSound(shootSoundId);
        }
        if (bulletPool != null)
            bulletPool.clear();
        activeBullets.clear();
        gunPieces.clear();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body body) {
        // A null body means the bullet expired by distance. It is still returned to the pool.
        activeBullets.remove(bullet);
        if (bulletPool != null) bulletPool.free(bullet);
        if (body != null) {
            Challenge challenge = vehicleControl.getChallenge();
            if (challenge != null && body.getTag() instanceof Element)
                challenge.onTargetHit((Element) body.getTag(), piece);
        }
    }

    protected boolean canShoot() {
        // Firing needs pieces, ammo, and either a held or a latched trigger.
        return !gunPieces.isEmpty() && ammo > 0 && (shooting || requestShoot);
    }

    protected synchronized void update(float deltaTime) {
        if (canShoot()) {
            // Example: 6 bullets per second gives an interval of about 0.167 s, so at 60 frames
            // per second a volley fires roughly every tenth frame.
            final float interval = 1f / bulletsPerSecond;
            float closestBulletSquareDistance = Float.MAX_VALUE;
            // An elapsedTime of zero fires at once, so the first volley of a burst, or the first
            // after a reset, has no delay.
            if (elapsedTime == 0 || elapsedTime >= interval) {
                ammo--;
                for (int i = gunPieces.size() - 1; i >= 0; i--) {
                    PieceView gunPieceView = gunPieces.get(i);
                    gunPieceView.viewMesh.getWorldPosition(worldPosition);
                    gunPieceView.viewMesh.getWorldQuaternion(worldQuaternion);
                    gunPieceView.viewMesh.getWorldDirection(worldDirection);
                    Marker frontMarker = gunPieceView.piece.getMarkerByName("Front");
                    if (frontMarker != null) {
                        // Rotates the Front marker's local center into world space so the shot
                        // starts at the muzzle.
                        frontMarker.getCenter(localPosition).applyQuaternion(worldQuaternion);
                    }
                    worldPosition.add(localPosition);
                    if (randomizeBullet && frontMarker != null) {
                        // Randomizes the spawn point from the muzzle position, the fire direction
                        // and the marker's radius, so shots do not all start at one spot.
                        ParticleUtils.randomVector3OnDisc(worldPosition, worldDirection, frontMarker.getRadius(), 0, worldPosition);
                    }
                    spawnBullet(gunPieceView, worldPosition, worldDirection, worldQuaternion);
                    // Tracks the muzzle nearest the camera, so one sound per volley plays at that
                    // distance.
                    if (vehicleControl.activity.soundHandler.isEnabled()) {
                        float squareDistance = worldPosition.distanceToSq(vehicleControl.cameraWorldPosition);
                        if (closestBulletSquareDistance > squareDistance) {
                            closestBulletSquareDistance = squareDistance;
                        }
                    }
                    if (!gunPieces.contains(gunPieceView)) break; // The piece was detached when fired
                }
                elapsedTime = 0;
                requestShoot = false;
            }
            // closestBulletSquareDistance stays at Float.MAX_VALUE on frames without a volley, so
            // the sound plays only when something fired.
            if (vehicleControl.activity.soundHandler.isEnabled() && closestBulletSquareDistance < Float.MAX_VALUE) {
                float volume = SoundUtils.calculateVolume(closestBulletSquareDistance, 6000);
                vehicleControl.activity.soundHandler.play(piece.getShootSoundId(), volume);
            }
            // Added after any reset, so the next interval counts from this frame's time.
            elapsedTime += deltaTime;
        }
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            Bullet bullet = activeBullets.get(i);
            bullet.update(deltaTime);
            // Stepping must come first, because performRayTest casts from the position before the
            // step to the position after it.
            bullet.performRayTest(vehicleControl.getVehicleBody(), vehicleControl.physicsManager.world, raycastHit);
        }
    }

    protected void spawnBullet(PieceView gunPieceView, Vector3 spawnPosition, Vector3 spawnDirection, Quaternion spawnQuaternion) {
        updateAmmoView();
        Scene scene = vehicleControl.activity.getScene();
        Bullet bullet;
        if (bulletPool == null) bullet = new Bullet();
        else bullet = bulletPool.get();
        bullet.setSpeed(bulletSpeed);
        bullet.setMaxTravelDistance(maxBulletTravelDistance);
        // Pooled bullets keep their entity, so creation runs once per Bullet object.
        if (!bullet.created) {
            onCreateBullet(bullet, gunPieceView, spawnPosition, spawnQuaternion);
            bullet.created = true;
        }
        bullet.activate(spawnPosition, spawnDirection, spawnQuaternion, this);
        if (bullet.entity instanceof Object3D) {
            scene.addChild((Object3D) bullet.entity);
        } else if (bullet.entity instanceof Body) {
            Body bulletBody = (Body) bullet.entity;
            // The tag maps the body back to its bullet. Registering the bullet as a world listener
            // lets it receive contacts in onBeginContact.
            bulletBody.setTag(bullet);
            scene.addChild(bulletBody.getVisualObject());
            vehicleControl.physicsManager.world.addBody(bulletBody);
            vehicleControl.physicsManager.world.addEventListener(bullet);
        } else if (bullet.entity instanceof Agent) {
            Object3D bullet3D = ((Agent) bullet.entity).getSyncObject();
            scene.addChild(bullet3D);
        }
        activeBullets.add(bullet);
        // With ammo gone, the timer and latch are cleared, so once ammo is restored the next
        // volley fires without waiting.
        if (ammo <= 0) {
            elapsedTime = 0;
            requestShoot = false;
        }
    }

    protected void updateAmmoView() {
        if (!selected) return;
        TextView textView = vehicleControl.getViewHolder().gunButton.findViewById(R.id.TextView);
        // post queues the text change onto the view's UI thread.
        textView.post(() -> textView.setText(String.valueOf(ammo)));
    }
}
