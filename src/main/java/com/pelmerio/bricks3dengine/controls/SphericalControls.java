/*
 * Turns one-finger drags into accumulated rotation angles and produces a rotated offset vector;
 * the camera is read only for its viewport size and is never moved. onTouchEvent adds scaled drag
 * distances to the pending deltas. update adds them to the current rotations, rotates the base
 * vector (0, verticalOffset, horizontalOffset) through spherical coordinates and stores the result
 * in the public offset for the caller to use. Deltas decay on every update, so rotation keeps
 * easing across later calls after the finger stops.
 */
package com.pelmerio.bricks3dengine.controls;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SphericalControls {

    private final Camera camera;
    /**
     * Rebuilt from the base offsets on every update, so rotations are not compounded onto the
     * previous result.
     */
    public final Vector3 offset = new Vector3();
    private float currentRotationX = 0;
    private float currentRotationY = 0;
    private float deltaRotationX = 0;
    private float deltaRotationY = 0;
    /**
     * Fraction of the pending delta removed per update: 0.2 leaves 0.1, then 0.08, then 0.064.
     */
    private float rotationDamping = 0.2f;
    private float rotateSpeed = 0.2f;
    /**
     * Limits for currentRotationX, applied in update before normalising.
     */
    private float minRotationX = (float) -Math.PI / 2;
    private float maxRotationX = (float) Math.PI / 2;
    private boolean enableRotationX = true;
    private boolean enableRotationY = true;
    private float prevTouchX;
    private float prevTouchY;
    private final Spherical spherical = new Spherical();
    private float verticalOffset = 0;
    private float horizontalOffset = 0;

    public SphericalControls(Camera camera) {
        this.camera = camera;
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

    public float getMinRotationX() {
        return minRotationX;
    }

    public void setMinRotationX(float minRotationX) {
        this.minRotationX = minRotationX;
    }

    public float getMaxRotationX() {
        return maxRotationX;
    }

    public void setMaxRotationX(float maxRotationX) {
        this.maxRotationX = maxRotationX;
    }

    public float getVerticalOffset() {
        return verticalOffset;
    }

    public void setVerticalOffset(float verticalOffset) {
        this.verticalOffset = verticalOffset;
    }

    public float getHorizontalOffset() {
        return horizontalOffset;
    }

    public void setHorizontalOffset(float horizontalOffset) {
        this.horizontalOffset = horizontalOffset;
    }

    public float getCurrentRotationX() {
        return currentRotationX;
    }

    public void setCurrentRotationX(float currentRotationX) {
        this.currentRotationX = currentRotationX;
    }

    public float getCurrentRotationY() {
        return currentRotationY;
    }

    public void setCurrentRotationY(float currentRotationY) {
        this.currentRotationY = currentRotationY;
    }

    public boolean isEnableRotationX() {
        return enableRotationX;
    }

    public void setEnableRotationX(boolean enableRotationX) {
        this.enableRotationX = enableRotationX;
    }

    public boolean isEnableRotationY() {
        return enableRotationY;
    }

    public void setEnableRotationY(boolean enableRotationY) {
        this.enableRotationY = enableRotationY;
    }

    public void onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            // Resetting the previous position on down makes the first move measure from the touch
            // point instead of the last gesture.
            case MotionEvent.ACTION_DOWN:
                prevTouchX = e.getX();
                prevTouchY = e.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (enableRotationY) {
                    float deltaX = e.getX() - prevTouchX;
                    // A drag across the whole viewport width adds 2*PI*rotateSpeed radians, about
                    // 1.26 with the default 0.2.
                    deltaRotationY += deltaX * ((float) Math.PI * 2) / camera.viewport.width * rotateSpeed;
                }

                if (enableRotationX) {
                    float deltaY = e.getY() - prevTouchY;
                    deltaRotationX += deltaY * ((float) Math.PI * 2) / camera.viewport.height * rotateSpeed;
                }

                prevTouchX = e.getX();
                prevTouchY = e.getY();
                break;
        }
    }

    public void update() {
        offset.set(0, verticalOffset, horizontalOffset);

        // Deltas accumulate into the current rotation on every call, even with no new touch input.
        currentRotationX += deltaRotationX;
        currentRotationX = Mathf.clamp(currentRotationX, minRotationX, maxRotationX);
        currentRotationX = Mathf.normalizeAngle(currentRotationX);

        currentRotationY += deltaRotationY;
        currentRotationY = Mathf.normalizeAngle(currentRotationY);

        spherical.setFromVector3(offset);
        // The current rotations are subtracted from the base offset's angles rather than replacing
        // them.
        spherical.phi -= currentRotationX;
        spherical.theta -= currentRotationY;
        spherical.makeSafe();
        offset.setFromSpherical(spherical);

        // Decay happens after the delta has been applied, so each delta counts in full once before
        // it shrinks.
        deltaRotationX *= (1 - rotationDamping);
        deltaRotationY *= (1 - rotationDamping);
    }
}
