/*
 * Orbits a camera around a target point from touch input. onTouchEvent turns one-finger drags into
 * pending rotation deltas and pan offsets, and two-finger pinches into zoom steps. update turns
 * the camera's offset from the target into spherical coordinates, in a frame where the camera's up
 * vector is rotated onto world up, then applies and clamps those changes, writes the camera
 * position back and aims it at the target. Setters and touch handlers mostly just set needsUpdate,
 * so nothing moves until update is called.
 */
package com.pelmerio.bricks3dengine.controls;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class OrbitControls {

    private final Camera camera;
    public final Vector3 target = new Vector3();
    public final Vector3 initialPosition = new Vector3();
    /**
     * Radius, phi and theta of the camera offset as of the last update; getPolarAngle and
     * getAzimuthalAngle read it directly.
     */
    private final Spherical spherical = new Spherical();

    /**
     * Pending rotation in radians, added to phi (X) and theta (Y) by update and then scaled by (1
     * - dampingFactor); with 0.8 a delta of 0.1 leaves 0.02, then 0.004.
     */
    private float deltaRotationX = 0;
    private float deltaRotationY = 0;
    private State state = State.NONE;
    private float minPolarAngle = 0;
    /**
     * With these defaults update clamps phi to the range 0 to PI/2.
     */
    private float maxPolarAngle = (float) Math.PI / 2;
    /**
     * Float.MAX_VALUE bounds leave the azimuth and distance effectively unclamped.
     */
    private float minAzimuthAngle = -Float.MAX_VALUE;
    private float maxAzimuthAngle = Float.MAX_VALUE;
    private float minDistance = 0;
    private float maxDistance = Float.MAX_VALUE;
    private float minZoom = 0;
    private float maxZoom = Float.MAX_VALUE;
    private float rotateSpeed = 0.5f;
    private float dampingFactor = 0.8f;
    private float zoomSpeed = 0.5f;
    private boolean enableRotate = true;
    private boolean enableZoom = true;
    private boolean enablePan = false;
    /**
     * Finger spacing in pixels from the previous pinch event, compared against the next one to
     * pick the zoom direction.
     */
    private float zoomDistanceStart;
    /**
     * Radius multiplier gathered by zoomIn/zoomOut for a perspective camera; update applies it
     * once and resets it to 1.
     */
    private float scale = 1;
    /**
     * Target translation gathered by pan; update adds it to the target and then zeroes it.
     */
    private final Vector3 panOffset = new Vector3();
    private float touchDownX = 0;
    private float touchDownY = 0;
    private float touchMoveX = 0;
    private float touchMoveY = 0;
    /**
     * Stays false until a finger has moved more than 14 px from its down point, so small jitters
     * during a tap do not rotate or pan.
     */
    private boolean enableTouchMove = false;

    private final Vector3 offset = new Vector3();
    private final Quaternion quaternion = new Quaternion();
    /**
     * Maps vectors from the up-aligned frame back into the camera's own frame.
     */
    private final Quaternion inverseQuaternion;
    private boolean needsUpdate = false;

    public OrbitControls(Camera camera) {
        this.camera = camera;
        initialPosition.copy(camera.position);
        // Rotation carrying camera.up onto world up, so the spherical math always works in a Y-up
        // frame whatever the camera's up vector is.
        quaternion.setFromUnitVectors(camera.up, Vector3.up);
        inverseQuaternion = quaternion.clone().inverse();
        // The forced update snaps the camera onto its clamped orbit and points it at the target
        // (the origin at this point).
        update(true);
    }

    public float getMinPolarAngle() {
        return minPolarAngle;
    }

    public void setMinPolarAngle(float minPolarAngle) {
        this.minPolarAngle = minPolarAngle;
        needsUpdate = true;
    }

    public float getMaxPolarAngle() {
        return maxPolarAngle;
    }

    public void setMaxPolarAngle(float maxPolarAngle) {
        this.maxPolarAngle = maxPolarAngle;
        needsUpdate = true;
    }

    public float getMinAzimuthAngle() {
        return minAzimuthAngle;
    }

    public void setMinAzimuthAngle(float minAzimuthAngle) {
        this.minAzimuthAngle = minAzimuthAngle;
        needsUpdate = true;
    }

    public float getMaxAzimuthAngle() {
        return maxAzimuthAngle;
    }

    public void setMaxAzimuthAngle(float maxAzimuthAngle) {
        this.maxAzimuthAngle = maxAzimuthAngle;
        needsUpdate = true;
    }

    public float getMinDistance() {
        return minDistance;
    }

    public void setMinDistance(float minDistance) {
        this.minDistance = minDistance;
        needsUpdate = true;
    }

    public float getMaxDistance() {
        return maxDistance;
    }

    public void setMaxDistance(float maxDistance) {
        this.maxDistance = maxDistance;
        needsUpdate = true;
    }

    public float getMinZoom() {
        return minZoom;
    }

    public void setMinZoom(float minZoom) {
        this.minZoom = minZoom;
        needsUpdate = true;
    }

    public float getMaxZoom() {
        return maxZoom;
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
        needsUpdate = true;
    }

    public boolean isEnableRotate() {
        return enableRotate;
    }

    public void setEnableRotate(boolean enableRotate) {
        this.enableRotate = enableRotate;
    }

    public boolean isEnableZoom() {
        return enableZoom;
    }

    public void setEnableZoom(boolean enableZoom) {
        this.enableZoom = enableZoom;
    }

    public boolean isEnablePan() {
        return enablePan;
    }

    public void setEnablePan(boolean enablePan) {
        this.enablePan = enablePan;
    }

    public void setRotateSpeed(float rotateSpeed) {
        this.rotateSpeed = rotateSpeed;
    }

    public void setZoomSpeed(float zoomSpeed) {
        this.zoomSpeed = zoomSpeed;
    }

    /**
     * Returns the angle from the target position.
     *
     * @return The angle
     */
    public float getPolarAngle() {
        return spherical.phi;
    }

    /**
     * Returns the angle from the main orbital axis. This is the absolute rotation angle of the camera about the Y orbital axis.
     *
     * @return The angle
     */
    public float getAzimuthalAngle() {
        return spherical.theta;
    }

    public float getDampingFactor() {
        return dampingFactor;
    }

    public void setDampingFactor(float dampingFactor) {
        this.dampingFactor = dampingFactor;
    }

    /**
     * Updates the transform of the camera.
     *
     * @param force update the camera even if there was no changes
     */
    public void update(boolean force) {
        // Once needsUpdate is cleared, any rotation left over from damping is applied only by a
        // forced call or after something sets needsUpdate again.
        if (!needsUpdate && !force) {
            return;
        }

        needsUpdate = false;

        // Vector from target to camera, rotated into the up-aligned frame.
        offset.copy(camera.position).sub(target).applyQuaternion(quaternion);
        spherical.setFromVector3(offset);

        // Pending rotation is added to the current angles before clamping, so limits hold even
        // during a fast drag.
        spherical.theta = Mathf.clamp(spherical.theta + deltaRotationY, minAzimuthAngle, maxAzimuthAngle);
        spherical.phi = Mathf.clamp(spherical.phi + deltaRotationX, minPolarAngle, maxPolarAngle);
        spherical.makeSafe();

        // Example: radius 10 after zoomIn() (scale 1/1.25 = 0.8) becomes 8, then is clamped to
        // [minDistance, maxDistance].
        spherical.radius = Mathf.clamp(spherical.radius * scale, minDistance, maxDistance);

        // The target moves by the pan offset and the offset is then re-added to the moved target,
        // so the camera translates along with it.
        target.add(panOffset);

        // Rebuilds the offset from the clamped angles and radius and returns it to the camera's
        // frame.
        offset.setFromSpherical(spherical).applyQuaternion(inverseQuaternion);

        camera.position.copy(target).add(offset);
        camera.lookAt(target);

        deltaRotationX *= (1 - dampingFactor);
        deltaRotationY *= (1 - dampingFactor);

        // Zoom and pan are consumed in one update, unlike rotation, which decays over several.
        scale = 1;
        panOffset.setZero();
    }

    public void update() {
        update(false);
    }

    private void rotateLeft(float angle) {
        deltaRotationY -= angle;
        needsUpdate = true;
    }

    private void rotateUp(float angle) {
        deltaRotationX -= angle;
        needsUpdate = true;
    }

    private float getZoomScale() {
        // 0.95 raised to zoomSpeed; the default 0.5 gives about 0.975, a factor below 1.
        return (float) Math.pow(0.95f, zoomSpeed);
    }

    /**
     * Moves the pan offset along column 0 of the given matrix, scaled by -distance.
     */
    private void panLeft(float distance, float[] objectMatrix) {
        Vector3 v = new Vector3();
        v.setFromMatrixColumn(objectMatrix, 0);
        v.multiply(-distance);
        panOffset.add(v);
    }

    /**
     * Same as panLeft but along column 1 and with the sign kept.
     */
    private void panUp(float distance, float[] objectMatrix) {
        Vector3 v = new Vector3();
        v.setFromMatrixColumn(objectMatrix, 1);
        v.multiply(distance);
        panOffset.add(v);
    }

    private void pan(float deltaX, float deltaY) {
        if (camera instanceof PerspectiveCamera) {
            Vector3 position = new Vector3();
            position.copy(camera.position).sub(target);
            // World size of the view at the target's depth; e.g. distance 10 with tan 0.5 gives 5,
            // so a 100 px drag on a 1000 px high viewport pans 2*100*5/1000 = 1 unit.
            float targetDistance = position.length() * ((PerspectiveCamera) camera).getTanAngle();

            panLeft(2 * deltaX * targetDistance / camera.viewport.height, camera.matrix);
            panUp(2 * deltaY * targetDistance / camera.viewport.height, camera.matrix);
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;

            // For an orthographic camera one pixel spans (right - left) / zoom / viewport width
            // world units, independent of distance.
            panLeft(deltaX * (orthographicCamera.getRight() - orthographicCamera.getLeft()) / orthographicCamera.getZoom() / camera.viewport.width, orthographicCamera.matrix);
            panUp(deltaY * (orthographicCamera.getTop() - orthographicCamera.getBottom()) / orthographicCamera.getZoom() / camera.viewport.height, orthographicCamera.matrix);
        }

        needsUpdate = true;
    }

    /**
     * Resets the position of the target and the camera.
     */
    public void reset() {
        // Pending rotation deltas are not cleared here, so the forced update below still applies
        // them.
        target.setZero();
        camera.position.copy(initialPosition);
        update(true);
        state = State.NONE;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean value) {
        this.needsUpdate = value;
    }

    /**
     * Move the camera closer to your model.
     */
    public void zoomIn() {
        zoomIn(1.25f);
    }

    /**
     * Move the camera away from your model.
     */
    public void zoomOut() {
        zoomOut(1.25f);
    }

    /**
     * Move the camera closer to your model.
     *
     * @param value the amount
     */
    public void zoomIn(float value) {
        if (camera instanceof PerspectiveCamera) {
            // A perspective camera zooms by shrinking the orbit radius: scale / 1.25 gives 0.8 of
            // the current distance at the next update.
            scale /= value;
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;
            // An orthographic camera zooms its projection instead of moving, clamped to
            // minZoom/maxZoom, and the matrix is rebuilt right away.
            orthographicCamera.setZoom(Mathf.clamp(orthographicCamera.getZoom() * value, minZoom, maxZoom));
            orthographicCamera.updateProjectionMatrix();
        }

        needsUpdate = true;
    }

    /**
     * Move the camera away from your model.
     *
     * @param value the amount
     */
    public void zoomOut(float value) {
        if (camera instanceof PerspectiveCamera) {
            scale *= value;
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;
            orthographicCamera.setZoom(Mathf.clamp(orthographicCamera.getZoom() / value, minZoom, maxZoom));
            orthographicCamera.updateProjectionMatrix();
        }

        needsUpdate = true;
    }

    /**
     * Processes touch events on the listener object.
     *
     * @param e the {@link MotionEvent} object
     */
    public void onTouchEvent(MotionEvent e) {
        // Catches the IllegalArgumentException MotionEvent.getX(int)/getY(int) throw for an
        // out-of-range pointer index, so such an event is dropped.
        try {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    if (state == State.TOUCH_PAN_ROTATE) {
                        // 14 px touch slop measured as straight-line distance from the down point.
                        if (!enableTouchMove && Vector2.distance(e.getX(), touchDownX, e.getY(), touchDownY) > 14) {
                            enableTouchMove = true;
                        }

                        if (!enableTouchMove) {
                            break;
                        }

                        // Delta since the last applied move; since touchMoveX/Y are not advanced
                        // while within the slop, the first applied move includes all distance
                        // travelled so far.
                        float touchDistanceX = (e.getX() - touchMoveX);
                        float touchDistanceY = (e.getY() - touchMoveY);

                        if (enableRotate) {
                            // Dragging the full viewport width rotates 2*PI*rotateSpeed radians,
                            // PI with the default 0.5; rotateLeft subtracts, so a rightward drag
                            // lowers theta.
                            rotateLeft(2 * (float) Math.PI * touchDistanceX / camera.viewport.width * rotateSpeed);
                            rotateUp(2 * (float) Math.PI * touchDistanceY / camera.viewport.height * rotateSpeed);
                        }

                        if (enablePan) {
                            pan(touchDistanceX, touchDistanceY);
                        }

                        touchMoveX = e.getX();
                        touchMoveY = e.getY();

                    } else if (state == State.TOUCH_ZOOM && enableZoom) {
                        // Spacing between the first two pointers; a one-pointer event here throws
                        // and is caught above.
                        float dx = e.getX(0) - e.getX(1);
                        float dy = e.getY(0) - e.getY(1);
                        float zoomDistanceCurrent = (float) Math.sqrt(dx * dx + dy * dy);
                        float zoomDelta = zoomDistanceCurrent - zoomDistanceStart;

                        // Fingers spreading call zoomOut with about 0.975, which multiplies scale
                        // below 1 and shortens the radius; pinching together calls zoomIn, which
                        // lengthens it.
                        if (zoomDelta > 0) {
                            zoomOut(getZoomScale());
                        } else if (zoomDelta < 0) {
                            zoomIn(getZoomScale());
                        }

                        // Each event is compared with the one before, so zoom advances one fixed
                        // step per event regardless of how far the fingers moved.
                        zoomDistanceStart = zoomDistanceCurrent;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger switches to pinch zoom; with zoom disabled the state stays
                    // TOUCH_PAN_ROTATE.
                    if (enableZoom) {
                        float dx = e.getX(0) - e.getX(1);
                        float dy = e.getY(0) - e.getY(1);
                        zoomDistanceStart = (float) Math.sqrt(dx * dx + dy * dy);
                        state = State.TOUCH_ZOOM;
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Lifting any finger ends the gesture; the remaining finger does nothing until
                    // a new ACTION_DOWN.
                    state = State.NONE;
                    enableTouchMove = false;
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Both the slop origin and the move baseline start at the down point.
                    touchDownX = e.getX();
                    touchDownY = e.getY();
                    touchMoveX = touchDownX;
                    touchMoveY = touchDownY;
                    enableTouchMove = false;
                    state = State.TOUCH_PAN_ROTATE;
                    break;
            }
        } catch (IllegalArgumentException ignored) {
        }
    }

    public enum State {
        NONE, TOUCH_PAN_ROTATE, TOUCH_ZOOM,
    }
}
