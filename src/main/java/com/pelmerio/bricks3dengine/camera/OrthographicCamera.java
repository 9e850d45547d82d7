package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.math.Matrix4;

/**
 * A camera with an orthographic projection: the view box between the left, right, top and bottom planes,
 * from near to far in front of the camera, fills the view whatever the distance.
 */
public class OrthographicCamera extends Camera {
    private float left;
    private float right;
    private float top;
    private float bottom;

    public OrthographicCamera(float left, float right, float top, float bottom, float near, float far) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        this.near = near;
        this.far = far;
        // Setters do not rebuild the matrix. Call updateProjectionMatrix() after changing the
        // planes.
        updateProjectionMatrix();
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    /**
     * Updates the projection matrix from the planes, the view box shrunk around its center by the zoom.
     */
    @Override
    public void updateProjectionMatrix() {
        float cx = (left + right) / 2;
        float cy = (top + bottom) / 2;
        // For example, left -10, right 10 and zoom 2 give l = -5 and r = 5.
        float dx = (right - left) / (2 * zoom);
        float dy = (top - bottom) / (2 * zoom);
        float l = cx - dx, r = cx + dx, t = cy + dy, b = cy - dy;
        // Maps the view box to the clip cube from -1 to 1. The near plane maps to z = -1 and the
        // far plane to +1.
        Matrix4.set(projectionMatrix,
                2 / (r - l), 0, 0, -(r + l) / (r - l),
                0, 2 / (t - b), 0, -(t + b) / (t - b),
                0, 0, -2 / (far - near), -(far + near) / (far - near),
                0, 0, 0, 1);
        // The inverse is kept in step with the projection.
        Matrix4.inverse(inverseProjectionMatrix, projectionMatrix);
    }
}
