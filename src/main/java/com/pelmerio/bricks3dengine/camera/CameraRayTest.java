/*
 * Every tenth of a second, casts a physics ray from the camera's target object to its helper
 * object and pulls the camera in when something blocks it. Target bodies get layer 27 only while
 * the ray is cast, and a hit whose box lies inside a target body's box is ignored.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.objects.Body;

public class CameraRayTest {

    protected TargetCamera camera;
    private final World world;
    private Body[] targetBodies;
    private final RaycastHit<Body> raycastHit = new RaycastHit<>();
    private float updateTime = 0;

    public CameraRayTest(World world, Body... targetBody) {
        this.world = world;
        this.targetBodies = targetBody;
    }

    public void setTargetBody(Body... targetBody) {
        targetBodies = targetBody;
    }

    protected void update(float delta) {
        if(camera == null) {
            return;
        }

        // The check runs before delta is added, so with delta 0.04 it fires on the fourth call
        // (timer 0, 0.04, 0.08, 0.12) and then the timer resets.
        if(updateTime >= 0.1f) {
            if(camera.viewMode != TargetCamera.ViewMode.FIRST_PERSON_VIEW) {
                camera.transformHelperObject(false);

                for(Body body : targetBodies) {
                    body.layers.set(27);
                }

                world.raycast(camera.targetObject.position, camera.helperObject.position, raycastHit);

                for(Body body : targetBodies) {
                    body.layers.unset(27);
                }

                // Only pull the camera in when the hit object is not inside one of the target bodies
                boolean hitTarget = false;
                if(raycastHit.hasHit) {
                    for(Body body : targetBodies) {
                        if (body.aabb.contains(raycastHit.object.aabb)) {
                            hitTarget = true;
                            break;
                        }
                    }
                }

                if(raycastHit.hasHit && !hitTarget) {
                    // Sets the current and target offsets together so the camera moves in at once;
                    // the miss branch leaves currentHorizontalOffset unchanged.
                    camera.targetHorizontalOffset = camera.currentHorizontalOffset = -raycastHit.distance;
                } else {
                    camera.targetHorizontalOffset = 0;
                }
            }
            updateTime = 0;
        }

        updateTime += delta;
    }
}
