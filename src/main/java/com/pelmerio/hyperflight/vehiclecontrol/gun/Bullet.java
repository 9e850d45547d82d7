/*
 * Moves one projectile and detects its hit in one of three forms held in entity: a SteeringAgent
 * that steers itself, an Object3D stepped along a fixed velocity, or a physics Body moved by the
 * world. For the first two, GunManager calls update and then performRayTest each frame. The ray
 * from the previous position to the new one finds the hit, and travel beyond maxTravelDistance
 * ends the bullet with no body. A Body reports through onBeginContact once it is registered as a
 * world listener. Every end goes through reportImpact, which calls the listener and then
 * deactivates.
 */
package com.pelmerio.hyperflight.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.ai.Agent;
import com.pelmerio.bricks3dengine.ai.SteeringAgent;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class Bullet implements EventListeners.OnContactListener {
    /**
     * GunManager sets this after onCreateBullet, so a pooled bullet keeps its entity and is not
     * rebuilt.
     */
    public boolean created = false;
    public Object entity;
    public Vector3 velocity;
    /**
     * Position before the latest step, used as the start of the hit ray.
     */
    private Vector3 previousPosition;
    private OnImpactListener onImpactListener;
    private short speed = 0;
    private int maxTravelDistance = 0;
    private float travelDistance = 0;
    private boolean active = false;

    public Bullet() {

    }

    public void setSpeed(short speed) {
        this.speed = speed;
    }

    public void setMaxTravelDistance(int maxTravelDistance) {
        this.maxTravelDistance = maxTravelDistance;
    }

    public void activate(Vector3 spawnPosition, Vector3 spawnDirection, Quaternion spawnQuaternion, OnImpactListener listener) {
        if (entity instanceof SteeringAgent) {
            SteeringAgent agent = (SteeringAgent) entity;
            agent.setMaxSpeed(speed);
            agent.position.copy(spawnPosition);
            agent.quaternion.copy(spawnQuaternion);

            if (previousPosition == null) previousPosition = new Vector3();
        } else if (entity instanceof Object3D) {
            Object3D object3D = (Object3D) entity;
            object3D.position.copy(spawnPosition);
            object3D.quaternion.copy(spawnQuaternion);
            object3D.setVisible(true);

            if (previousPosition == null) previousPosition = new Vector3();
            if (velocity == null) velocity = new Vector3();

            // For a unit direction and speed 10000, the velocity has length 10000 units per
            // second.
            velocity.copy(spawnDirection).multiply(speed);
        }

        onImpactListener = listener;
        travelDistance = 0;
        active = true;
    }

    /**
     * Returns the entity's own position vector, so writing into it moves the entity. Returns null
     * when entity is null.
     */
    public Vector3 getPosition() {
        if (entity instanceof Object3D) {
            return ((Object3D) entity).position;
        } else if (entity instanceof Agent) {
            return ((Agent) entity).position;
        } else if (entity instanceof Body) {
            return ((Body) entity).position;
        }
        return null;
    }

    public void update(float deltaTime) {
        // Body entities are moved and collided by the physics world, so they are not stepped here.
        if (!active || entity instanceof Body) return;
        previousPosition.copy(getPosition());
        if (entity instanceof SteeringAgent) {
            SteeringAgent agent = (SteeringAgent) entity;
            agent.update(deltaTime);
        } else if (entity instanceof Object3D) {
            Object3D object3D = (Object3D) entity;
            object3D.position.multiplyAdd(deltaTime, velocity);
            if (object3D instanceof Sprite && ((Sprite) object3D).getDirection() != null) {
                Sprite sprite = (Sprite) object3D;
                sprite.getDirection().copy(velocity).normalize();
            } else if (object3D instanceof Mesh) {
                object3D.quaternion.lookAt(velocity);
            }
        }
        // Example: speed 10000 at a deltaTime of 1/60 adds about 166.7 per frame, so a limit of
        // 20000 ends the bullet after about 120 frames with a null body.
        travelDistance += getPosition().distanceTo(previousPosition);
        if (travelDistance >= maxTravelDistance) {
            reportImpact(null);
        }
    }

    public void performRayTest(Body from, World world, RaycastHit<Body> raycastHit) {
        // This runs after update. If update expired the bullet, active is already false and no ray
        // is cast.
        if (!active || entity instanceof Body) return;
        // Temporarily mark the shooter's layer so the ray ignores it
        from.layers.set(27);
        world.raycast(previousPosition, getPosition(), raycastHit);
        from.layers.unset(27);
        if (raycastHit.hasHit) {
            // Snaps the bullet to the hit point so that impact effects and impulses use the
            // surface position.
            getPosition().copy(raycastHit.point);
            reportImpact(raycastHit.object);
        }
    }

    private void reportImpact(Body body) {
        // The listener runs before deactivate because deactivate nulls a Body entity, and
        // listeners read the bullet's position.
        onImpactListener.onImpact(this, body);
        deactivate();
    }

    public void deactivate() {
        if (entity instanceof Object3D) {
            Object3D object3D = (Object3D) entity;
            object3D.setVisible(false);
            // The Object3D entity is kept, so a pooled bullet reuses it on its next activate.
            object3D.remove();
        } else if (entity instanceof Body) {
            Body body = (Body) entity;
            body.getVisualObject().remove();
            body.remove();
            World world = body.getWorld();
            if (world != null) world.removeEventListener(this);
            // The entity is dropped along with its world contact listener.
            entity = null;
        } else if (entity instanceof Agent) {
            Object3D object3D = ((Agent) entity).getSyncObject();
            object3D.remove();
            entity = null;
        }
        active = false;
    }

    // Bullet entity as a Body
    @Override
    public void onBeginContact(ContactDetails contactDetails) {
        Body body = (Body) entity;
        // Ignores contacts where either body is tagged with VehicleControl, and requires exactly
        // one side to be this bullet and a speed above 1500. A slow bomb touching something
        // therefore does not explode. The other body is the one reported.
        if (!(contactDetails.bodyA.getTag() instanceof VehicleControl) &&
                !(contactDetails.bodyB.getTag() instanceof VehicleControl) &&
                ((contactDetails.bodyA == body && contactDetails.bodyB != body) ||
                        (contactDetails.bodyA != body && contactDetails.bodyB == body)) &&
                body.linearVelocity.length() > 1500) {
            reportImpact(contactDetails.bodyA == body ? contactDetails.bodyB : contactDetails.bodyA);
        }
    }

    public interface OnImpactListener {
        void onImpact(Bullet bullet, Body body);
    }
}
