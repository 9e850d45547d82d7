/*
 * Runs an enemy challenge. Elements are grouped by tag, and each distinct tag gets one shared
 * enemy handler that creates, animates and reacts for its elements. Enemies fire through
 * spawnBullet, which takes bullets from a pool, and update moves every active bullet and ray-tests
 * it against the physics world. onImpact is the bullet's impact callback: a hit on the player's
 * vehicle costs a life and knocks the vehicle, and near the end it also detaches the pieces near
 * the hit. Every bullet that impacts is returned to the pool. Target hits and locks from the base
 * class are forwarded to all handlers.
 */
package com.pelmerio.hyperflight.challenge;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.challenge.enemies.BaseEnemy;
import com.pelmerio.hyperflight.challenge.enemies.Enemy1;
import com.pelmerio.hyperflight.challenge.enemies.Enemy2;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;
import com.pelmerio.hyperflight.vehiclecontrol.gun.Bullet;

import java.util.ArrayList;

public class DestroyEnemiesChallenge extends Challenge implements Bullet.OnImpactListener {
    public final Vector3 tmpVector1 = new Vector3(),
            tmpVector2 = new Vector3();
    public final Quaternion tmpQuaternion = new Quaternion();
    private final ArrayList<Bullet> activeBullets = new ArrayList<>();
    private final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private final Pool<Bullet> bulletPool = new Pool<>(Bullet.class);
    /**
     * Handlers keyed by element tag. One instance serves every element with that tag.
     */
    private final ArrayAssoc<BaseEnemy> enemies = new ArrayAssoc<>();
    private SpriteMaterial bulletMaterial;
    /**
     * Six hits on the vehicle end the challenge: lives run from 5 down to 0, and the sixth hit
     * takes them to -1.
     */
    private byte playerLives = 5;

    protected DestroyEnemiesChallenge(VehicleControl vehicleControl) {
        super(vehicleControl);
    }

    /**
     * Only the tags "enemy-1" and "enemy-2" produce a handler, and its init is called once, when
     * it is built.
     */
    private BaseEnemy instantiateEnemyClass(String tag) {
        BaseEnemy enemy = null;
        if (tag.equals("enemy-1")) {
            enemy = new Enemy1(this);
        } else if (tag.equals("enemy-2")) {
            enemy = new Enemy2(this);
        }
        if (enemy != null) {
            enemy.init();
        }
        return enemy;
    }

    @Override
    public void init() {
        super.init();

        for (Element element : elements) {
            // Untagged elements get no enemy handler.
            if (element.tag == null) continue;
            if (!enemies.containsKey(element.tag)) {
                enemies.put(element.tag, instantiateEnemyClass(element.tag));
            }
            BaseEnemy enemy = enemies.get(element.tag);
            enemy.create(element);
        }
    }

    /**
     * The sprite and the shared bullet material are made lazily, the first time a pooled bullet is
     * used. A reused bullet keeps its sprite, so size only takes effect when the sprite is
     * created.
     */
    public void spawnBullet(Element element, float maxDistance, Vector3 position, Vector3 direction, float size) {
        Object3D stageGroup = vehicleControl.getStageManager().getContainer();
        Bullet bullet = bulletPool.get();

        if (!bullet.created) {
            if (bulletMaterial == null) {
                Texture texture = new Texture(vehicleControl.activity, R.drawable.bullet_sprite_2);
                texture.setFilter(Filter.LINEAR);
                bulletMaterial = new SpriteMaterial(texture);
                bulletMaterial.setTransparent(true);
                bulletMaterial.setPremultipliedAlpha(true);
            }

            Sprite sprite = new Sprite();
            sprite.setWidth(size);
            sprite.setHeight(size);
            sprite.setRenderOrder(1);
            sprite.setVisible(false);
            sprite.setMaterial(bulletMaterial);

            bullet.entity = sprite;
            bullet.created = true;
        }

        Object3D entity = (Object3D) bullet.entity;
        // The firing element's body is stored on the sprite's tag. update reads it back and passes
        // it to performRayTest.
        entity.setTag(element.body);
        bullet.setSpeed((short) 20000);
        // A bullet may travel half again the given distance: a maxDistance of 4000 allows 6000.
        bullet.setMaxTravelDistance((int) (1.5f * maxDistance));
        bullet.activate(position, direction, Quaternion.identity, this);
        stageGroup.addChild(entity);

        activeBullets.add(bullet);

        float volume = SoundUtils.calculateVolume(position.distanceTo(vehicleControl.cameraWorldPosition), maxDistance, 0.1f);
        vehicleControl.activity.soundHandler.play("gun_shoot_2", volume);
    }

    @Override
    public void update(float delta) {
        super.update(delta);

        for (int i = 0; i < enemies.size(); i++) {
            BaseEnemy enemy = enemies.valueAt(i);
            enemy.update(delta);
        }

        // Walks the list backwards, so if a bullet leaves activeBullets during its ray test, the
        // entries still to be visited keep their indexes.
        int iterator = activeBullets.size() - 1;
        while (iterator >= 0) {
            Bullet bullet = activeBullets.get(iterator);
            bullet.update(delta);
            Body body = (Body) ((Object3D) bullet.entity).getTag();
            bullet.performRayTest(body, vehicleControl.physicsManager.world, raycastHit);
            iterator--;
        }
    }

    @Override
    protected void animateElements(float delta) {
        // Each element is passed to every handler, not only to the one for its tag.
        for (Element element : elements) {
            for (int i = 0; i < enemies.size(); i++) {
                BaseEnemy enemy = enemies.valueAt(i);
                enemy.animateElement(delta, element);
            }
        }
    }

    @Override
    public void onTargetHit(Element target, GunPiece gunPiece) {
        // Ignores hits on elements that have already been removed from the challenge.
        if (!elements.contains(target)) {
            return;
        }
        for (int i = 0; i < enemies.size(); i++) {
            BaseEnemy enemy = enemies.valueAt(i);
            enemy.onTargetHit(target, gunPiece);
        }
    }

    @Override
    public void onTargetLock(Element target, float maxDistance) {
        if (!elements.contains(target)) {
            return;
        }
        for (int i = 0; i < enemies.size(); i++) {
            BaseEnemy enemy = enemies.valueAt(i);
            enemy.onTargetLock(target, maxDistance);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (int i = 0; i < enemies.size(); i++) {
            BaseEnemy enemy = enemies.valueAt(i);
            enemy.onDestroy();
        }
    }

    @Override
    public void onImpact(Bullet bullet, Body object) {
        Body vehicle = vehicleControl.getVehicleBody();
        if (object == vehicle) {
            // The impulse points along the bullet's direction and is applied at the hit point's
            // offset from the vehicle's centre, so an off-centre hit also turns the vehicle.
            vehicle.applyImpulse(
                    bullet.velocity.clone().normalize().multiply(150000),
                    new Vector3().copy(bullet.getPosition()).sub(vehicle.position));
            vehicleControl.particleSystems.triggerExplosionParticleEmitters(bullet.getPosition());

            playerLives--;
            if (playerLives < 0) {
                vehicleControl.setState(VehicleControl.State.LOSE);
            } else if (playerLives < 2) {
                float bulletRadius = ((Sprite) bullet.entity).getWidth() * 0.5f;
                Vector3 localHit = new Vector3();
                // The hit point is moved into the vehicle's local frame, where the child shape
                // positions are compared.
                Transform.worldPointToLocal(vehicle.position, vehicle.quaternion, bullet.getPosition(), localHit);
                ArrayList<PieceView> pieceViews = new ArrayList<>();
                for (ShapeChild shapeChild : object.children) {
                    PieceView pieceView = (PieceView) shapeChild.getTag();
                    if (pieceView == null) {
                        continue;
                    }
                    if (Sphere.intersects(bulletRadius, shapeChild.shape.boundingRadius, localHit, shapeChild.position)) {
                        pieceViews.add(pieceView);
                    }
                }
                // The pieces are gathered first and disconnected only after the loop over the
                // body's children has ended, so disconnecting can't disturb that loop.
                for (PieceView pieceView : pieceViews) {
                    vehicleControl.disconnectPiece(pieceView, false);
                }
            }
        }

        // Whatever the bullet hit, it is deactivated, dropped from the active list and returned to
        // the pool.
        if (bullet != null) {
            bullet.deactivate();
            activeBullets.remove(bullet);
            bulletPool.free(bullet);
        }
    }
}
