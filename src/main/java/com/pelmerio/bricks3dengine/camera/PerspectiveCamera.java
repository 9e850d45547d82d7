/*
 * Perspective camera whose projection comes from a vertical field of view in degrees, the aspect
 * ratio, near and far planes, and zoom. setFOV caches tan(fov / 2) for updateProjectionMatrix and
 * fitToObject. The setters do not rebuild the projection, so updateProjectionMatrix must follow
 * them. fitToObject moves and aims the camera so an object's bounding box fits the view.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Spherical;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class PerspectiveCamera extends Camera {

    private float fov;
    private float aspect;
    private float tanAngle;

    /**
     * Copies fov, aspect, near and far only; zoom and the source's transform are not taken.
     */
    public PerspectiveCamera(PerspectiveCamera source) {
        this(source.fov, source.aspect, source.near, source.far);
    }

    public PerspectiveCamera(float fov, float aspect, float near, float far) {
        this.aspect = aspect;
        this.near = near;
        this.far = far;
        setFOV(fov);
        updateProjectionMatrix();
    }

    public PerspectiveCamera() {
    }

    public float getFOV() {
        return fov;
    }

    public void setFOV(float fov) {
        this.fov = fov;
        this.tanAngle = (float) Math.tan(Mathf.toRadians(fov * 0.5f));
    }

    public float getAspect() {
        return aspect;
    }

    public void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public float getTanAngle() {
        return tanAngle;
    }

    public float fitToObject(Object3D object3D, float minSpacing, float rotateX, float rotateY, boolean rotate) {
        float value;

        Box3 box3 = new Box3();
        if(rotate) {
            Quaternion tempQuat = object3D.quaternion.clone();
            object3D.rotateX(Mathf.toRadians(rotateX));
            object3D.rotateY(Mathf.toRadians(-rotateY));
            object3D.updateMatrix();
            box3.setFromObject(object3D);
            object3D.quaternion.copy(tempQuat);
        } else {
            box3.setFromObject(object3D);
        }

        Vector3 size = box3.getSize();
        Vector3 center = box3.getCenter();

        if(rotate) {
            // Distance at which the larger of width and height fills the view, scaled by 1 /
            // minSpacing: size 4, fov 90 and minSpacing 1 give 4 / 2 = 2, and minSpacing 2 halves
            // it.
            value = Math.max(size.x, size.y) / (tanAngle * 2) * (1 / minSpacing);

            Object3D helperObject = new Object3D();
            helperObject.rotateY(Mathf.toRadians(rotateY));
            helperObject.rotateX(Mathf.toRadians(-rotateX));
            helperObject.updateMatrix();

            // The camera is first put at z = value facing the center, then its matrix is
            // premultiplied by the helper's rotation, the inverse of the one applied to the
            // object. The result is decomposed back into position, quaternion and scale.
            position.set(center.x, center.y, value);
            lookAt(center);
            updateMatrix();

            float[] matrix = Matrix4.getInstance();
            Matrix4.multiplyMatrices(matrix, helperObject.matrix, this.matrix);
            Matrix4.decompose(matrix, position, quaternion, scale);
        } else {
            float maxDim = Mathf.max(size.x, size.y, size.z);
            value = maxDim / (tanAngle * 2) * (1 / minSpacing);

            Spherical spherical = new Spherical();
            spherical.radius = value;
            // rotateX 0 gives phi 90 degrees and rotateX 22.5 gives 67.5; the camera sits on a
            // sphere of radius value around the center.
            spherical.phi = Mathf.HALF_PI - Mathf.toRadians(rotateX);
            spherical.theta = Mathf.toRadians(rotateY);

            position.setFromSpherical(spherical)
                    .add(center);

            lookAt(center);
        }

        return value;
    }

    public float fitToObject(Object3D object3D, float minSpacing, float rotateX) {
        return fitToObject(object3D, minSpacing, rotateX, 45, false);
    }

    public float fitToObject(Object3D object3D, float minSpacing) {
        return fitToObject(object3D, minSpacing, 22.5f);
    }

    public float fitToObject(Object3D object3D) {
        return fitToObject(object3D, 1);
    }

    @Override
    public void updateProjectionMatrix() {
        // With near 0.1, fov 90, zoom 1 and aspect 2, top is 0.1 and width 0.4, so the frustum
        // spans -0.2 to 0.2 by -0.1 to 0.1; zoom 2 halves these.
        float top = near * tanAngle / zoom;
        float height = 2 * top;
        float width = aspect * height;
        float left = -0.5f * width;
        Matrix4.makePerspective(projectionMatrix, left, left + width, top - height, top, near, far);
        Matrix4.inverse(inverseProjectionMatrix, projectionMatrix);
    }

    @Override
    public Object3D copy(Object3D source) {
        super.copy(source);

        if(!(source instanceof PerspectiveCamera)) {
            return this;
        }

        PerspectiveCamera sourceCamera = (PerspectiveCamera) source;
        // Rebuilds the projection from the copied fov and aspect plus the near, far and zoom that
        // Camera.copy already took.
        setFOV(sourceCamera.fov);
        aspect = sourceCamera.aspect;
        updateProjectionMatrix();

        return this;
    }

    @Override
    public Object3D clone() {
        return new PerspectiveCamera(fov, aspect, near, far).copy(this);
    }
}
