/*
 * Keeps a perspective camera following a target object in first-person, chase or orbit view,
 * steered by touch. onTouchEvent turns one-finger drags into a rotation velocity and, in orbit
 * view only, turns two-finger pinches into a zoom scale. update adds that velocity to the current
 * pitch and yaw and limits the pitch. It can ease the camera back to center after a release in
 * chase view. It builds the wanted pose in helperObject through transformHelperObject, damps the
 * camera toward that pose, then sets the orientation for the mode. update does nothing while no
 * target is set, and setTargetObject and setViewMode both call reset, which snaps the camera at
 * once.
 */
package com.pelmerio.bricks3dengine.camera;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * TargetCamera can be used as a base class for your own custom cameras.
 */
public class TargetCamera extends PerspectiveCamera {

    protected Object3D targetObject; // object to follow

    private float lookOffsetY = 0;
    /**
     * Pitch and yaw the user has applied, in radians; transformHelperObject subtracts them from
     * the offset's spherical phi and theta.
     */
    private float currentRotationX = 0;
    private float currentRotationY = 0;
    /**
     * Rotation velocity filled by drags; update adds it to the current rotation and then shrinks
     * it, so a flick keeps turning the camera for a few frames.
     */
    private float deltaRotationX = 0;
    private float deltaRotationY = 0;

    // Camera rotation reset is used to return the camera to the default position (center)
    private float elapsedTime = 0;
    private boolean resetCameraRotation = false;

    private final Spherical spherical = new Spherical();
    private float rotationDamping = 0.2f;
    private float positionDamping = 0.8f;
    private float rotateSpeed = 0.2f;
    private float minRotationX = -Mathf.HALF_PI;
    private float maxRotationX = Mathf.HALF_PI;
    private float zoomSpeed = 0.5f;
    private float minZoom = 0;
    private float maxZoom = Float.MAX_VALUE;

    protected ViewMode viewMode = ViewMode.CHASE_VIEW;
    private final Vector3 viewDirection = new Vector3();
    /**
     * Scratch pose: transformHelperObject writes the wanted camera position and orientation here,
     * and the chase branch of update reuses its position as the look-at point.
     */
    protected final Transform helperObject = new Transform();
    protected final Vector3 offset = new Vector3();

    private float verticalOffset = 0;
    private float horizontalOffset = 0;
    protected float currentHorizontalOffset = 0;
    protected float targetHorizontalOffset = 0;

    /**
     * Finger distance at the last pinch step; above zero means a pinch is running and routes
     * ACTION_MOVE to zooming.
     */
    private float zoomDistanceStart = 0;
    protected float currentZoomScale = 1;

    private boolean rotating = false;
    private float prevTouchX;
    private float prevTouchY;

    private CameraRayTest cameraRayTest;

    public TargetCamera(float fov, float aspect, float near, float far) {
        super(fov, aspect, near, far);
    }

    public TargetCamera(PerspectiveCamera camera) {
        this(camera.getFOV(), camera.getAspect(), camera.getNear(), camera.getFar());
    }

    public CameraRayTest getCameraRayTest() {
        return cameraRayTest;
    }

    public void setCameraRayTest(CameraRayTest cameraRayTest) {
        this.cameraRayTest = cameraRayTest;
        // Gives the ray test a back-reference to this camera; update calls it only after the
        // camera is placed and only when deltaTime is positive.
        if (cameraRayTest != null) {
            cameraRayTest.camera = this;
        }
    }

    private void updateViewDirection() {
        viewDirection.copy(Vector3.forward).applyQuaternion(targetObject.quaternion);
    }

    public Object3D getTargetObject() {
        return targetObject;
    }

    public void setTargetObject(Object3D targetObject) {
        this.targetObject = targetObject;
        reset();
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
        reset();
    }

    public float getPositionDamping() {
        return positionDamping;
    }

    public void setPositionDamping(float positionDamping) {
        this.positionDamping = positionDamping;
    }

    public float getRotationDamping() {
        return rotationDamping;
    }

    public void setRotationDamping(float rotationDamping) {
        this.rotationDamping = rotationDamping;
    }

    public float getRotateSpeed() {
        return rotateSpeed;
    }

    public void setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                resetCameraRotation = false;
                prevTouchX = event.getX();
                prevTouchY = event.getY();
                rotating = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (rotating) {
                    float deltaX = event.getX() - prevTouchX;
                    float deltaY = event.getY() - prevTouchY;

                    // A drag across the whole viewport adds 2π·rotateSpeed radians: for example,
                    // 540 px on a 1080 px wide view with rotateSpeed 0.2 adds about 0.63 rad of
                    // yaw velocity. Vertical drags feed pitch against the height.
                    deltaRotationY += deltaX * 6.2831855f / viewport.width * rotateSpeed;
                    deltaRotationX += deltaY * 6.2831855f / viewport.height * rotateSpeed;

                    prevTouchX = event.getX();
                    prevTouchY = event.getY();
                } else if (zoomDistanceStart > 0) {
                    // Each move compares the distance between the first two pointers with the last
                    // step and then stores it, so zoom reacts to the direction of change, not its
                    // size.
                    float distance = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));

                    float deltaDistance = distance - zoomDistanceStart;

                    // Fixed step of about 0.95^zoomSpeed (about 0.975 at the default 0.5):
                    // spreading fingers multiplies the scale by it, pinching divides by it, and
                    // the result is clamped to [minZoom, maxZoom].
                    float zoomScale = (float) Math.pow(0.949999988079071, zoomSpeed);

                    float tmpZoomScale = currentZoomScale;
                    if (deltaDistance > 0) {
                        tmpZoomScale *= zoomScale;
                    } else if (deltaDistance < 0) {
                        tmpZoomScale /= zoomScale;
                    }
                    currentZoomScale = Mathf.clamp(tmpZoomScale, minZoom, maxZoom);
                    zoomDistanceStart = distance;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_POINTER_UP:
                // Restarting elapsedTime makes the chase-view return to center start again from
                // the beginning of its easing.
                elapsedTime = 0;
                zoomDistanceStart = 0;
                rotating = false;
                if (viewMode == ViewMode.CHASE_VIEW) {
                    resetCameraRotation = true;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only orbit view turns a second finger into a pinch, and clearing rotating makes
                // later moves zoom. In other modes the second finger is ignored and dragging goes
                // on.
                if (viewMode == ViewMode.ORBIT_VIEW) {
                    zoomDistanceStart = (float) Math.hypot(
                            event.getX(0) - event.getX(1),
                            event.getY(0) - event.getY(1));

                    rotating = false;
                }
                break;
        }
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
        this.currentHorizontalOffset = horizontalOffset;
    }

    public float getHorizontalOffset() {
        return horizontalOffset;
    }

    public float getLookOffsetY() {
        return lookOffsetY;
    }

    public void setLookOffsetY(float lookOffsetY) {
        this.lookOffsetY = lookOffsetY;
    }

    protected void transformHelperObject(boolean smoothing) {
        // Offset in the target's local frame: height verticalOffset, and distance along z that is
        // either the damped currentHorizontalOffset or the raw offset scaled by zoom.
        offset.set(0, verticalOffset, smoothing ? currentHorizontalOffset : horizontalOffset * currentZoomScale);
        helperObject.position.copy(targetObject.position);
        // Orbit view keeps the direction it captured while viewDirection was zero (after reset),
        // so turning the target does not turn the camera. The other modes follow the target's
        // heading on every call.
        if (viewMode != ViewMode.ORBIT_VIEW || viewDirection.isZero()) {
            // update view direction
            updateViewDirection();
        }
        helperObject.quaternion.lookAt(viewDirection, up);
        // Chase and orbit swing the offset around the target by the user's pitch and yaw; first
        // person keeps it fixed and applies the rotation to the orientation instead.
        if (viewMode != ViewMode.FIRST_PERSON_VIEW) {
            spherical.setFromVector3(offset);
            spherical.phi -= currentRotationX;
            spherical.theta -= currentRotationY;
            spherical.makeSafe();
            offset.setFromSpherical(spherical);
        }
        Transform.translate(helperObject.position, helperObject.quaternion, offset.x, offset.y, offset.z);
    }

    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    public float getZoomSpeed() {
        return zoomSpeed;
    }

    public void setZoomSpeed(float zoomSpeed) {
        this.zoomSpeed = zoomSpeed;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    public void update(float deltaTime) {
        if (targetObject == null) return;

        currentRotationX += deltaRotationX;
        currentRotationY += deltaRotationY;
        // Pitch is clamped to [minRotationX, maxRotationX] before it is normalised; yaw has no
        // limit and only wraps.
        currentRotationX = Mathf.clamp(currentRotationX, minRotationX, maxRotationX);
        currentRotationX = Mathf.normalizeAngle(currentRotationX);
        currentRotationY = Mathf.normalizeAngle(currentRotationY);

        if (resetCameraRotation) {
            // Easing weight per call: 8*deltaTime times Mathf.smoothstep between 0.5 and 1 of
            // elapsedTime*0.25 capped at 4, so it depends on how long ago the finger was lifted.
            float f = 8 * deltaTime *
                    Mathf.smoothstep(0.5F, 1.0F, Math.min(4, elapsedTime * 0.25F));

            currentRotationY = Mathf.lerp(currentRotationY, 0, f);
            currentRotationX = Mathf.lerp(currentRotationX, 0, f);

            // Only yaw decides when the return ends; pitch is eased by the same weight until then.
            if (Mathf.isAlmostZero(currentRotationY)) {
                resetCameraRotation = false;
            }
            elapsedTime += deltaTime;
        }

        if (viewMode == ViewMode.ORBIT_VIEW) {
            // The target distance follows zoom unless a ray test is attached and
            // targetHorizontalOffset already holds a nonzero value, which is then kept.
            if (cameraRayTest == null || targetHorizontalOffset == 0) targetHorizontalOffset = horizontalOffset * currentZoomScale;
            if (positionDamping > 0 && deltaTime > 0) {
                // Weight = positionDamping*(1-e^(-20·dt)); at dt 0.016 and damping 0.8 the camera
                // covers about 0.22 of the gap per call. A dt of 0 (from reset) or a damping of 0
                // snaps.
                currentHorizontalOffset = Mathf.lerp(currentHorizontalOffset, targetHorizontalOffset, positionDamping * (float) (1 - Math.exp(-20 * deltaTime)));
            } else {
                currentHorizontalOffset = targetHorizontalOffset;
            }
        } else {
            // Chase and first-person views use neither zoom nor damping for the distance: a
            // nonzero targetHorizontalOffset wins, otherwise horizontalOffset is used.
            currentHorizontalOffset = targetHorizontalOffset != 0 ? targetHorizontalOffset : horizontalOffset;
        }

        transformHelperObject(true);

        if (positionDamping > 0 && deltaTime > 0) {
            position.lerp(helperObject.position, positionDamping * (float) (1 - Math.exp(-20 * deltaTime)));
        } else {
            position.copy(helperObject.position);
        }

        switch (viewMode) {
            case FIRST_PERSON_VIEW: {
                // set camera rotation
                Transform.rotate(helperObject.quaternion, currentRotationX, -Mathf.PI, 0);
                quaternion.copy(helperObject.quaternion);
                break;
            }
            case CHASE_VIEW: {
                // look at the target position shifted by lookOffsetY in the target's local space
                helperObject.position.set(0, lookOffsetY, 0).transform(targetObject.position, targetObject.quaternion);
                lookAt(helperObject.position);
                break;
            }
            case ORBIT_VIEW: {
                // Orbit view aims at the target's origin and ignores lookOffsetY.
                lookAt(targetObject.position);
            }
        }

        if (cameraRayTest != null && deltaTime > 0) {
            cameraRayTest.update(deltaTime);
        }

        // The decay applies per call, not per second: with rotationDamping 0.2 each update keeps
        // 80% of the velocity; 1 stops the spin at once, and 0 never lets it fade.
        deltaRotationX *= 1 - rotationDamping;
        deltaRotationY *= 1 - rotationDamping;
    }

    public void reset() {
        // Clears rotation, zoom and offset state, then update(0) snaps the camera with no damping.
        // viewDirection is zeroed afterwards, so the next orbit-view update captures the target's
        // heading afresh.
        elapsedTime = 0;
        resetCameraRotation = false;
        currentRotationX = 0;
        currentRotationY = 0;
        deltaRotationX = 0;
        deltaRotationY = 0;
        currentZoomScale = 1;
        currentHorizontalOffset = horizontalOffset;
        targetHorizontalOffset = 0;
        update(0);
        viewDirection.setZero();
    }

    @Override
    public Object3D copy(Object3D source) {
        super.copy(source);

        if (!(source instanceof TargetCamera)) {
            return this;
        }
        TargetCamera camera = ((TargetCamera) source);

        rotationDamping = camera.rotationDamping;
        positionDamping = camera.positionDamping;
        rotateSpeed = camera.rotateSpeed;
        minRotationX = camera.minRotationX;
        maxRotationX = camera.maxRotationX;
        zoomSpeed = camera.zoomSpeed;
        minZoom = camera.minZoom;
        maxZoom = camera.maxZoom;
        // The target reference is shared with the source; rotation and zoom state, lookOffsetY and
        // cameraRayTest stay as they were on this camera.
        targetObject = camera.targetObject;
        viewMode = camera.viewMode;
        verticalOffset = camera.verticalOffset;
        horizontalOffset = camera.horizontalOffset;
        // The smoothed offset starts from the source's configured offset, not from its current
        // animated one.
        currentHorizontalOffset = camera.horizontalOffset;

        return this;
    }

    @Override
    public Object3D clone() {
        return new TargetCamera(this).copy(this);
    }

    public enum ViewMode {
        FIRST_PERSON_VIEW,
        CHASE_VIEW,
        ORBIT_VIEW
    }
}
