/*
 * Holds six view-frustum planes extracted from a combined projection-view matrix and uses them to
 * cull spheres, boxes and scene objects. setFromCamera rebuilds the planes each time it is called,
 * optionally pulling the far plane in to the cull distance. The intersects methods then test
 * against the stored planes, reusing the per-instance scratch sphere, box and vector on every
 * call. A positive cull distance must be set before setFromCamera can use the shortened far plane,
 * because setCullDistance allocates the matrix it needs.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class Frustum {
    private final Plane[] planes = {new Plane(), new Plane(), new Plane(), new Plane(), new Plane(), new Plane()};
    private final Vector3 tmpVector = new Vector3();
    private final Sphere boundingSphere = new Sphere();
    private final Box3 boundingBox = new Box3();

    private float cullDistance;
    private float[] tmpMatrix;

    public float getCullDistance() {
        return cullDistance;
    }

    /**
     * A positive value allocates the scratch matrix once; zero or less drops it, and setFromCamera
     * then uses the camera's own matrix.
     */
    public synchronized void setCullDistance(float cullDistance) {
        if (cullDistance > 0 && tmpMatrix == null) {
            tmpMatrix = Matrix4.getInstance();
        } else if (cullDistance <= 0) {
            tmpMatrix = null;
        }
        this.cullDistance = cullDistance;
    }

    /**
     * Each plane is the fourth matrix row plus or minus one of the first three, read from a
     * column-major array, then normalized so distanceToPoint returns true distances.
     */
    public void setFromMatrix4(float[] projectionViewMatrix) {
        float a00 = projectionViewMatrix[0], a01 = projectionViewMatrix[1], a02 = projectionViewMatrix[2], a03 = projectionViewMatrix[3];
        float a10 = projectionViewMatrix[4], a11 = projectionViewMatrix[5], a12 = projectionViewMatrix[6], a13 = projectionViewMatrix[7];
        float a20 = projectionViewMatrix[8], a21 = projectionViewMatrix[9], a22 = projectionViewMatrix[10], a23 = projectionViewMatrix[11];
        float a30 = projectionViewMatrix[12], a31 = projectionViewMatrix[13], a32 = projectionViewMatrix[14], a33 = projectionViewMatrix[15];

        // RIGHT PLANE
        planes[0].setValues(a03 - a00, a13 - a10, a23 - a20, a33 - a30).normalize();
        // LEFT PLANE
        planes[1].setValues(a03 + a00, a13 + a10, a23 + a20, a33 + a30).normalize();
        // BOTTOM PLANE
        planes[2].setValues(a03 + a01, a13 + a11, a23 + a21, a33 + a31).normalize();
        // TOP PLANE
        planes[3].setValues(a03 - a01, a13 - a11, a23 - a21, a33 - a31).normalize();
        // FAR PLANE
        planes[4].setValues(a03 - a02, a13 - a12, a23 - a22, a33 - a32).normalize();
        // NEAR PLANE
        planes[5].setValues(a03 + a02, a13 + a12, a23 + a22, a33 + a32).normalize();
    }

    public synchronized void setFromCamera(Camera camera) {
        if (cullDistance > 0) {
            Matrix4.copy(camera.projectionMatrix, tmpMatrix);
            float near = camera.getNear();
            // Replaces the depth terms with those of a perspective projection whose far plane is
            // cullDistance: near 1 and cull 100 give -101/99 and -200/99.
            tmpMatrix[10] = -(cullDistance + near) / (cullDistance - near);
            tmpMatrix[14] = -2 * cullDistance * near / (cullDistance - near);
            // Multiplied in place by the camera's inverse matrix to form the projection-view
            // matrix.
            Matrix4.multiplyMatrices(tmpMatrix, tmpMatrix, camera.inverseMatrix);
            setFromMatrix4(tmpMatrix);
        } else {
            setFromMatrix4(camera.projectionViewMatrix);
        }
    }

    /**
     * A sphere is rejected only when its center lies more than radius behind some plane.
     */
    public boolean intersects(Sphere sphere) {
        return !(planes[0].distanceToPoint(sphere.center) < -sphere.radius) &&
                !(planes[1].distanceToPoint(sphere.center) < -sphere.radius) &&
                !(planes[2].distanceToPoint(sphere.center) < -sphere.radius) &&
                !(planes[3].distanceToPoint(sphere.center) < -sphere.radius) &&
                !(planes[4].distanceToPoint(sphere.center) < -sphere.radius) &&
                !(planes[5].distanceToPoint(sphere.center) < -sphere.radius);
    }

    /**
     * For each plane, the corner farthest along its normal and the opposite corner are measured;
     * if both are behind, the box is wholly outside.
     */
    public boolean intersects(Box3 box) {
        for (Plane plane : planes) {
            tmpVector.x = (plane.normal.x > 0 ? box.min : box.max).x;
            tmpVector.y = (plane.normal.y > 0 ? box.min : box.max).y;
            tmpVector.z = (plane.normal.z > 0 ? box.min : box.max).z;
            float distanceToMin = plane.distanceToPoint(tmpVector);

            tmpVector.x = (plane.normal.x > 0 ? box.max : box.min).x;
            tmpVector.y = (plane.normal.y > 0 ? box.max : box.min).y;
            tmpVector.z = (plane.normal.z > 0 ? box.max : box.min).z;
            float distanceToMax = plane.distanceToPoint(tmpVector);

            if (distanceToMin < 0 && distanceToMax < 0) {
                return false;
            }
        }

        return true;
    }

    public boolean intersects(Object3D object) {
        Geometry geometry = object.getGeometry();

        // With null geometry, sphere and box modes fall through to false, so such objects are
        // culled.
        switch (object.getFrustumCulling()) {
            case BOUNDING_SPHERE:
                if (geometry != null) {
                    boundingSphere.center.setFromMatrixPosition(object.matrix);
                    boundingSphere.radius = geometry.getBoundingRadius() * Matrix4.getMaxScale(object.matrix);
                    return intersects(boundingSphere);
                }
                break;
            case BOUNDING_BOX:
                if (geometry != null) {
                    boundingBox.copy(geometry.getBoundingBox()).applyMatrix4(object.matrix);
                    return intersects(boundingBox);
                }
                break;
            case SPRITE:
                boundingSphere.center.setFromMatrixPosition(object.matrix);
                // 1/√2 is half the diagonal of a unit square, scaled by the largest axis scale.
                boundingSphere.radius = 0.70710678118654752440f * Matrix4.getMaxScale(object.matrix);
                return intersects(boundingSphere);
            case DISABLED:
                return true;
        }

        return false;
    }

    /**
     * Needs 24 floats: normal x, y, z and the constant for each plane, ordered right, left,
     * bottom, top, far, near.
     */
    public float[] toArray(float[] result) {
        for (int i = 0, offset = 0; i < 6; i++, offset += 4) {
            result[offset] = planes[i].normal.x;
            result[offset + 1] = planes[i].normal.y;
            result[offset + 2] = planes[i].normal.z;
            result[offset + 3] = planes[i].constant;
        }
        return result;
    }
}
