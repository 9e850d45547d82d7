/*
 * Base camera that adds view, projection and combined projection-view matrices to an Object3D
 * transform. updateMatrix inverts the world matrix into the view and multiplies it with
 * projectionMatrix, which subclasses build in updateProjectionMatrix, so the projection must be
 * current first. screenToWorldPoint relies on these matrices to map pixels onto the z = 0 plane.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class Camera extends Object3D {

    protected float near;
    protected float far;
    protected float zoom = 1f;

    public final Vector3 up = new Vector3(0, 1, 0);
    public final Viewport viewport = new Viewport();
    public final float[] inverseMatrix = Matrix4.getInstance();
    public final float[] projectionMatrix = Matrix4.getInstance();
    public final float[] projectionViewMatrix = Matrix4.getInstance();
    public final float[] inverseProjectionMatrix = Matrix4.getInstance();

    /**
     * Turns the pixel into normalized coordinates (x 0 gives -1, x viewportWidth gives 1, and y is
     * flipped so the top row gives 1), unprojects it and casts a ray from the camera position.
     */
    public Vector3 screenToWorldPoint(float x, float y, float viewportWidth, float viewportHeight) {
        Vector3 nearVector = new Vector3(
                (x / viewportWidth) * 2 - 1,
                -(y / viewportHeight) * 2 + 1,
                0.5f);

        nearVector.unproject(this);
        Vector3 direction = nearVector.sub(position).normalize();
        // Ray length to the z = 0 plane: a camera at z 10 with direction.z -0.5 gives 20, which
        // lands at z 0.
        float distance = -position.z / direction.z;
        return position.clone().add(direction.multiply(distance));
    }

    @Override
    public void lookAt(Vector3 target) {
        // tmpMatrix is inherited scratch storage, so the lock stops concurrent calls from
        // overwriting it; only the quaternion changes here.
        synchronized (tmpMatrix){
            Matrix4.identity(tmpMatrix);
            Matrix4.lookAt(tmpMatrix, position, target, up);
            quaternion.setFromRotationMatrix(tmpMatrix);
        }
    }

    public float getNear() {
        return near;
    }

    public void setNear(float near) {
        this.near = near;
    }

    public float getFar() {
        return far;
    }

    public void setFar(float far) {
        this.far = far;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    @Override
    public Object3D copy(Object3D source) {
        super.copy(source);

        if(!(source instanceof Camera)) {
            return this;
        }

        Camera sourceCamera = (Camera) source;
        Matrix4.copy(sourceCamera.inverseMatrix, inverseMatrix);
        Matrix4.copy(sourceCamera.projectionMatrix, projectionMatrix);
        Matrix4.copy(sourceCamera.inverseProjectionMatrix, inverseProjectionMatrix);
        near = sourceCamera.near;
        far = sourceCamera.far;
        zoom = sourceCamera.zoom;
        up.copy(sourceCamera.up);
        viewport.copy(sourceCamera.viewport);

        return this;
    }

    @Override
    public Object3D clone() {
        return new Camera().copy(this);
    }

    /**
     * Empty here; PerspectiveCamera overrides it.
     */
    public void updateProjectionMatrix() {

    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        Matrix4.inverse(inverseMatrix, matrix);
        Matrix4.multiplyMatrices(projectionViewMatrix, projectionMatrix, inverseMatrix);
    }
}
