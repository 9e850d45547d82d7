/*
 * Casts a single ray, held as a world-space origin and unit direction, against sprites, instanced
 * meshes, plain meshes and heightfields, and keeps the nearest hit whose distance lies between
 * near and far. The ray is first set from two points, a motion event, normalized screen
 * coordinates with a camera, or a camera's forward axis; intersectObject or intersectObjects then
 * fills a RaycastHit. Each mesh is first checked against a bounding sphere, then the ray is moved
 * into the object's local space by updateLocalTransform, and triangles are tested there through
 * the scratch vertices vA, vB and vC. The scratch vectors and matrix are reused by every call, so
 * one instance cannot run two casts at the same time.
 */
package com.pelmerio.bricks3dengine.core;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;

import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * A Raycaster is used for detecting if one or more objects intersect a ray.
 */
@SuppressWarnings("unused")
public class Raycaster {

    /**
     * A hit is kept only when its world-space distance from origin is at least near and at most
     * far.
     */
    private float near = 0;
    private float far = Float.MAX_VALUE;

    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3();
    /**
     * The ray expressed in the current object's local space, written by updateLocalTransform or
     * intersectGeometry and read by the triangle tests.
     */
    public final Vector3 localOrigin = new Vector3();
    public final Vector3 localDirection = new Vector3();

    /**
     * Scratch triangle corners, filled by the geometry just before each intersectTriangle call,
     * which reads them without taking them as arguments.
     */
    private final Vector3 vA = new Vector3();
    private final Vector3 vB = new Vector3();
    private final Vector3 vC = new Vector3();
    /**
     * Holds the inverse of the current object's matrix for mapping the ray into local space.
     */
    private final float[] inverseMatrix = Matrix4.getInstance();
    /**
     * Output buffer for triangle tests; in the sprite branch it holds the sprite's position
     * instead.
     */
    private final Vector3 intersectionPoint = new Vector3();
    private final Sphere sphere = new Sphere();

    /**
     * When false, no triangle is culled; when true, culling applies unless the object's material
     * sets FaceCulling.NONE.
     */
    private boolean backfaceCulling = true;

    public Raycaster() {
    }

    /**
     * Updates this Raycaster with a new origin and direction.
     *
     * @param origin    The point of origin.
     * @param direction The point the ray is pointed at.
     * @return Returns a reference to this instance.
     */
    public Raycaster set(Vector3 origin, Vector3 direction) {
        this.origin.copy(origin);
        this.direction.subVectors(direction, origin).normalize();

        return this;
    }

    /**
     * Updates this Raycaster with a 2D coordinate and camera object.
     *
     * @param event  Motion event.
     * @param camera The camera for setting the ray's origin.
     */
    public void setFromMotionEventAndCamera(MotionEvent event, Camera camera) {
        Vector2 mouse = new Vector2();

        // Maps pixels to the range -1 to 1 and flips Y, since screen Y grows downward: with a
        // width of 1000, x = 250 gives 250 / 1000 * 2 - 1 = -0.5.
        mouse.x = (event.getX() / camera.viewport.width) * 2 - 1;
        mouse.y = -(event.getY() / camera.viewport.height) * 2 + 1;

        setFromCamera(mouse, camera);
    }

    /**
     * Updates this Raycaster with a 2D coordinate and camera object.
     *
     * @param coords The 2D coordinates of the mouse or touch position.
     * @param camera The camera for setting the ray's origin.
     */
    public void setFromCamera(Vector2 coords, Camera camera) {
        // Cameras of any other type leave origin and direction unchanged.
        if (camera instanceof PerspectiveCamera) {
            origin.setFromMatrixPosition(camera.matrix);
            // The screen point at depth 0.5 is unprojected to world space; subtracting the camera
            // position and normalizing gives the direction through that point.
            direction.set(coords.x, coords.y, 0.5f).unproject(camera).sub(origin).normalize();
        } else if (camera instanceof OrthographicCamera) {
            OrthographicCamera orthographicCamera = (OrthographicCamera) camera;

            // Orthographic rays are all parallel, so the origin moves with the screen point while
            // the direction is always the camera's -Z axis.
            origin.set(coords.x, coords.y,
                    (orthographicCamera.getNear() + orthographicCamera.getFar())
                            / (orthographicCamera.getNear() - orthographicCamera.getFar())).unproject(orthographicCamera);
            direction.set(0, 0, -1).transformDirection(camera.matrix);
        }
    }

    /**
     * Updates this Raycaster from the camera's position and forward direction.
     *
     * @param camera The camera for setting the ray's origin.
     */
    public void setFromCamera(Camera camera) {
        origin.setFromMatrixPosition(camera.matrix);
        direction.set(0, 0, -1).transformDirection(camera.matrix);
    }

    /**
     * Checks all intersection between the ray and a list of objects.
     *
     * @param objects A list of 3D objects to check.
     * @return Returns an intersection result specifying the distance, position, etc.
     */
    public RaycastHit<Object3D> intersectObjects(List<Object3D> objects) {
        // A single hit is shared by all objects, and each object replaces it only with a closer
        // hit, so the result is the nearest over the whole list.
        RaycastHit<Object3D> hit = new RaycastHit<>();

        try {
            for (Object3D object : objects) {
                intersectObject(object, hit);
            }
        } catch (ConcurrentModificationException ignored) {
            // If the list changes during iteration, the partial result is reset instead of being
            // returned.
            hit.reset();
        }

        return hit;
    }

    /**
     * Updates hit only for a strictly closer hit inside near and far, so hit.distance serves as
     * the current cutoff; null objects and objects with layer 27 set are skipped.
     */
    public void intersectObject(Object3D object, RaycastHit<Object3D> hit) {
        if (object == null || object.layers.isSet(27)) {
            return;
        }

        if (object instanceof Sprite) {
            Sprite sprite = (Sprite) object;
            sprite.updateMatrix();

            // Checks for intersection with a sprite.

            intersectionPoint.setFromMatrixPosition(sprite.matrix);

            float distanceToSquared = Ray.distanceToSq(origin, direction, intersectionPoint);
            // The squared ray-to-centre distance is compared directly with (scaleX * scaleY) / 4:
            // a 2 by 2 sprite gives 1, so rays passing within 1 unit count as hits.
            float radius = (sprite._scaleX * sprite._scaleY) / 4;
            float distance = (float) Math.sqrt(distanceToSquared);

            if (distanceToSquared <= radius && distance < hit.distance && distance >= near && distance <= far) {
                // Sprites have no face, so the face index is 0 and the normal is zero.
                hit.faceIndex = 0;
                hit.normal.setZero();
                hit.point.copy(intersectionPoint);
                hit.distance = distance;
                hit.object = sprite;
                hit.hasHit = true;
            }
        } else if (object instanceof InstancedMesh) {
            // Checks for intersection with an instanced mesh.

            InstancedMesh instancedMesh = (InstancedMesh) object;
            InstancedGeometry geometry = (InstancedGeometry) object.getGeometry();
            Geometry baseGeometry = geometry.getBaseGeometry();

            Object3D instance = new Object3D();
            instance.setParent(instancedMesh);

            int count = instancedMesh.getSubMeshCount();

            for (int instanceId = 0; instanceId < count; instanceId++) {
                // Get and copy the transform of the instance.

                instance.position.fromArrayBuffer(geometry.transforms, instanceId, 0);
                // Each instance's position, rotation and scale are read from the transforms buffer
                // at offsets 0, 4 and 8.
                instance.quaternion.fromArrayBuffer(geometry.transforms, instanceId, 4);
                instance.scale.fromArrayBuffer(geometry.transforms, instanceId, 8);
                instance.updateMatrix();

                sphere.center.setFromMatrixPosition(instance.matrix);
                // The radius is scaled by the largest axis scale so the sphere still encloses the
                // scaled shape: radius 1 with scale (1, 3, 2) gives 3.
                sphere.radius = baseGeometry.getBoundingRadius() * Matrix4.getMaxScale(instance.matrix);

                // Checks intersection with the bounding sphere of the instance.

                if (Ray.distanceTo(origin, direction, sphere.center) > sphere.radius) {
                    continue;
                }

                // Must run per instance before its triangles are tested, because intersectTriangle
                // reads localOrigin and localDirection.
                updateLocalTransform(instance);

                for (int faceIndex : baseGeometry) {
                    baseGeometry.getVerticesAt(faceIndex, vA, vB, vC);

                    // Returns true only when this triangle replaced the hit; intersectTriangle
                    // stored the temporary instance as hit.object, so it is replaced here by the
                    // mesh and the instance index.
                    if (intersectTriangle(instance, intersectionPoint, hit)) {
                        hit.object = instancedMesh;
                        hit.objectIndex = instanceId;
                        hit.faceIndex = faceIndex;
                    }
                }
            }
        } else {
            // Checks for intersection with a mesh.

            Geometry geometry = object.getGeometry();

            if (geometry == null) {
                return;
            }

            // The matrix is refreshed before both the bounding sphere and the local ray are
            // derived from it.
            object.updateMatrix();

            sphere.center.setFromMatrixPosition(object.matrix);
            sphere.radius = geometry.getBoundingRadius() * Matrix4.getMaxScale(object.matrix);

            // Checks intersection with the bounding sphere.

            if (Ray.distanceTo(origin, direction, sphere.center) > sphere.radius) {
                return;
            }

            updateLocalTransform(object);

            // Heightfields test only the grid cells under the ray instead of every face.
            if (geometry instanceof HeightfieldGeometry) {
                intersectHeightfieldGeometry(object, (HeightfieldGeometry) geometry, hit);
            } else {
                for (int faceIndex : geometry) {
                    geometry.getVerticesAt(faceIndex, vA, vB, vC);

                    if (intersectTriangle(object, intersectionPoint, hit)) {
                        hit.faceIndex = faceIndex;
                    }
                }
            }
        }
    }

    /**
     * Returns the nearest world-space hit on geometry placed at position and rotation, or null; it
     * always culls back faces, compares near and far with local-space distance, leaves any
     * RaycastHit untouched and overwrites localOrigin and localDirection.
     */
    public Vector3 intersectGeometry(Geometry geometry, Vector3 position, Quaternion rotation) {
        Transform.worldPointToLocal(position, rotation, origin, localOrigin);
        Transform.worldDirectionToLocal(rotation, direction, localDirection);

        float minDistance = Float.MAX_VALUE;
        Vector3 hitPoint = null;

        for (int faceIndex : geometry) {
            geometry.getVerticesAt(faceIndex, vA, vB, vC);

            Vector3 hitTriangle = Ray.intersectTriangle(localOrigin, localDirection, vA, vB, vC,
                    true, intersectionPoint);

            if (hitTriangle != null) {
                float distance = localOrigin.distanceTo(intersectionPoint);

                if (distance < minDistance && distance >= near && distance <= far) {
                    if (hitPoint == null) {
                        // Allocated only once the first hit is found.
                        hitPoint = new Vector3();
                    }

                    hitPoint.copy(intersectionPoint);
                    minDistance = distance;
                }
            }
        }

        if (hitPoint != null) {
            return hitPoint.transform(position, rotation);
        } else {
            return null;
        }
    }

    /**
     * The origin maps as a point, while the direction maps as the point origin + direction minus
     * the mapped origin, so translation cancels and normalizing removes scale.
     */
    public void updateLocalTransform(Object3D object) {
        Matrix4.inverse(inverseMatrix, object.matrix);

        // Ray transform in local space.

        localDirection.copy(direction);
        localOrigin.copy(origin);

        // Must run before localOrigin is transformed, since it adds the still world-space origin.
        localDirection.add(localOrigin).applyMatrix4(inverseMatrix);
        localOrigin.applyMatrix4(inverseMatrix);
        localDirection.sub(localOrigin).normalize();
    }

    /**
     * Checks all intersection between the ray and an object.
     *
     * @param object The 3D object to check.
     * @return Returns an intersection result specifying the distance, position, etc.
     */
    public RaycastHit<Object3D> intersectObject(Object3D object) {
        RaycastHit<Object3D> hit = new RaycastHit<>();
        intersectObject(object, hit);

        return hit;
    }

    private void intersectHeightfieldGeometry(Object3D object, HeightfieldGeometry geometry, RaycastHit<Object3D> hit) {
        // The heightfield's base plane is taken as local y = 0; if the ray never crosses it, no
        // cell is tested.
        Plane objectPlane = new Plane().setFromNormalAndCoplanarPoint(Vector3.up, new Vector3());
        Vector3 intersectionPoint = Ray.intersectPlane(localOrigin, localDirection, objectPlane, null);

        if (intersectionPoint != null) {
            // The X/Z rectangle between the local origin and the plane crossing bounds the cells
            // the ray can pass over; getRegionAt writes their start and end X and Z indices into
            // region, and the ends are exclusive.
            float minX = Math.min(intersectionPoint.x, localOrigin.x);
            float minZ = Math.min(intersectionPoint.z, localOrigin.z);
            float maxX = Math.max(intersectionPoint.x, localOrigin.x);
            float maxZ = Math.max(intersectionPoint.z, localOrigin.z);
            short[] region = new short[4];
            geometry.helper.getRegionAt(minX, minZ, maxX, maxZ, region);

            for (short x = region[0]; x < region[1]; x++) {
                for (short z = region[2]; z < region[3]; z++) {
                    // Lower face triangle.

                    geometry.helper.getLowerTriangleAt(x, z, vA, vB, vC);

                    if (intersectTriangle(object, this.intersectionPoint, hit)) {
                        // Both triangles of a cell share a row-major cell index: with width 10, x
                        // = 3 and z = 2 give 23.
                        hit.faceIndex = geometry.getWidth() * z + x;
                    }

                    // Upper face triangle.

                    geometry.helper.getUpperTriangleAt(x, z, vA, vB, vC);

                    if (intersectTriangle(object, this.intersectionPoint, hit)) {
                        hit.faceIndex = geometry.getWidth() * z + x;
                    }
                }
            }
        }
    }

    /**
     * The hit point found in local space is mapped back through object.matrix, so the distance
     * compared with hit.distance is in world units; objects without a material are treated as BACK
     * culled.
     */
    private boolean intersectTriangle(Object3D object, Vector3 intersectionPoint, RaycastHit<Object3D> hit) {
        Material material = object.getMaterial();
        Material.FaceCulling faceCulling = material != null ? material.getFaceCulling() : Material.FaceCulling.BACK;

        Vector3 hitPoint = Ray.intersectTriangle(localOrigin, localDirection, vA, vB, vC,
                backfaceCulling && faceCulling != Material.FaceCulling.NONE, intersectionPoint);

        if (hitPoint != null) {
            hitPoint.applyMatrix4(object.matrix);

            // Checks if the distance is closer than the closest found distance.

            float distance = origin.distanceTo(hitPoint);

            if (distance < hit.distance && distance >= near && distance <= far) {
                // Computed from the local-space corners, so the normal is in the object's local
                // space.
                Triangle.computeNormal(vA, vB, vC, hit.normal);

                hit.point.copy(hitPoint);
                hit.distance = distance;
                hit.object = object;
                hit.hasHit = true;

                return true;
            }
        }

        return false;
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

    /**
     * Nothing keeps far at or above near; if far < near, no hit can pass.
     */
    public void setFar(float far) {
        this.far = far;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    /**
     * Affects only intersectTriangle; intersectGeometry always culls.
     */
    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }
}
