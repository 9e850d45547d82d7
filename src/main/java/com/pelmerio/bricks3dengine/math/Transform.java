package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.Arrays;

/**
 * tmpVector and tmpQuaternion are shared scratch; every method that writes them is static
 * synchronized, so those calls serialize on Transform.class.
 */
public class Transform {
    private static final Vector3 tmpVector = new Vector3();
    private static final Quaternion tmpQuaternion = new Quaternion();
    public final Vector3 position;
    public final Quaternion quaternion;

    public Transform() {
        this.position = new Vector3();
        this.quaternion = new Quaternion();
    }

    /**
     * Copies the inputs, so later changes to them do not affect this transform.
     */
    public Transform(Vector3 position, Quaternion quaternion) {
        this.position = new Vector3();
        this.quaternion = new Quaternion();
        this.position.copy(position);
        this.quaternion.copy(quaternion);
    }

    /**
     * Transforms a point from world space to the parent's local space (typically the parent mesh)
     *
     * @param worldPosition Translation in world coordinates.
     * @param parentQuat Quaternion in world coordinates.
     * @param v World coordinates.
     * @return The point that represents the given point, but in local position.
     */
    public static synchronized Vector3 worldPointToLocal(Vector3 worldPosition, Quaternion parentQuat, Vector3 v) {
        return worldPointToLocal(worldPosition, parentQuat, v, v);
    }

    /**
     * Transforms a point from world space to the parent's local space (typically the parent mesh)
     *
     * @param worldPosition Translation in world coordinates.
     * @param parentQuat Quaternion in world coordinates.
     * @param v World coordinates.
     * @param target Local coordinates.
     * @return The point that represents the given point, but in local position.
     */
    public static synchronized Vector3 worldPointToLocal(Vector3 worldPosition, Quaternion parentQuat, Vector3 v, Vector3 target) {
        // local = conjugate(q) * (v - worldPosition); the conjugate is the inverse only for a unit
        // quaternion. parentQuat is copied so it stays unchanged, and target may be v because v is
        // read only in the subtraction.
        v.sub(worldPosition, target);
        return target.applyQuaternion(tmpQuaternion.copy(parentQuat).conjugate());
    }

    /**
     * Transforms a position and rotation from world space to the local space defined by a world transform.
     *
     * @param worldPosition The translation of the local space in world coordinates.
     * @param worldQuaternion The rotation of the local space in world coordinates.
     * @param position The input world translation.
     * @param quaternion The input world quaternion.
     * @param targetPosition The output local translation.
     * @param targetQuaternion The output local quaternion.
     */
    public static synchronized void worldTransformToLocal(Vector3 worldPosition, Quaternion worldQuaternion, Vector3 position, Quaternion quaternion, Vector3 targetPosition, Quaternion targetQuaternion) {
        // Translation is removed before rotating. q is filled before targetQuaternion is written,
        // so targetQuaternion may be either input quaternion.
        position.sub(worldPosition, targetPosition);
        Quaternion q = tmpQuaternion;
        q.copy(worldQuaternion).conjugate();
        targetPosition.applyQuaternion(q);
        targetQuaternion.copy(quaternion).premultiply(q);
    }

    /**
     * Transforms a direction from world space to the parent's local space.
     *
     * @param direction The direction to be transformed.
     * @param parentQuat Quaternion in world coordinates.
     * @return The vector that represents the given direction, but in local space.
     */
    public static synchronized Vector3 worldDirectionToLocal(Quaternion parentQuat, Vector3 direction) {
        return worldDirectionToLocal(parentQuat, direction, direction);
    }

    /**
     * Transforms a direction from world space to the parent's local space.
     *
     * @param parentQuat Quaternion in world coordinates.
     * @param direction The direction to be transformed.
     * @param v The vector that represents the given direction, but in local space.
     * @return The vector that represents the given direction, but in local space.
     */
    public static synchronized Vector3 worldDirectionToLocal(Quaternion parentQuat, Vector3 direction, Vector3 v) {
        // Directions ignore translation; only the inverse rotation applies.
        return v.copy(direction).applyQuaternion(tmpQuaternion.copy(parentQuat).conjugate());
    }

    /**
     * Transforms a rotation from world space to the parent's local space.
     *
     * @param parentQuat Quaternion in world coordinates.
     * @param localQuat The Quaternion to be transformed.
     * @return The Quaternion that represents the given rotation, but in local space.
     */
    public static synchronized Quaternion worldQuaternionToLocal(Quaternion parentQuat, Quaternion localQuat) {
        return worldQuaternionToLocal(parentQuat, localQuat, localQuat);
    }

    /**
     * Transforms a rotation from world space to the parent's local space.
     *
     * @param parentQuat Quaternion in world coordinates.
     * @param localQuat The Quaternion to be transformed.
     * @param target The Quaternion that represents the given rotation, but in local space.
     * @return The Quaternion that represents the given rotation, but in local space.
     */
    public static synchronized Quaternion worldQuaternionToLocal(Quaternion parentQuat, Quaternion localQuat, Quaternion target) {
        return target.copy(localQuat).premultiply(tmpQuaternion.copy(parentQuat).conjugate());
    }

    /**
     * Transforms the given geometry to the local space of the given object.
     *
     * @param object The object with the transformations.
     * @param geometry The geometry to be transformed.
     * @return The transformed geometry.
     */
    public static Geometry geometryToLocalSpace(Object3D object, Geometry geometry) {
        // Unit scale means the object's scale is not undone. The matrix is inverted in place, and
        // the given geometry is modified and returned.
        float[] matrix = Matrix4.compose(Matrix4.getInstance(), object.position, object.quaternion, Vector3.one);
        Matrix4.inverse(matrix, matrix);
        geometry.applyMatrix4(matrix);
        return geometry;
    }

    /**
     * Transforms the given object to the local space of the second object.
     *
     * @param object1 The first object with the transformations.
     * @param object2 The second object to be transformed.
     * @return The transformed object.
     */
    public static Object3D objectToLocalSpace(Object3D object1, Object3D object2) {
        // Rebuilds object1.matrix from its current fields before inverting it; object2 is modified
        // in place.
        object1.updateMatrix();
        float[] localizationMatrix = Matrix4.getInstance();
        Matrix4.inverse(localizationMatrix, object1.matrix);
        return object2.applyMatrix4(localizationMatrix);
    }

    /**
     * Center the given array of vectors.
     *
     * @param vectorArray The array of vectors to be centered.
     */
    public static synchronized void center(Vector3[] vectorArray) {
        // The shared tmpVector receives the offset, hence synchronized.
        center(vectorArray, tmpVector);
    }

    /**
     * Center the given array of vectors.
     *
     * @param vectorArray The array of vectors to be centered.
     * @param offset The offset to be applied.
     */
    public static void center(Vector3[] vectorArray, Vector3 offset) {
        // offset receives the center, and every vector is shifted by its negation so the center
        // lands on the origin; offset keeps the removed amount.
        Box3.getCenter(vectorArray, offset);
        Transform.translate(vectorArray, -offset.x, -offset.y, -offset.z);
    }

    /**
     * Apply a translation on the given vector array.
     *
     * @param vectorArray The array of vectors to apply the translation.
     * @param x Amount to move in the X axis.
     * @param y Amount to move in the Y axis.
     * @param z Amount to move in the Z axis.
     */
    public static void translate(Vector3[] vectorArray, float x, float y, float z) {
        float[] localizationMatrix = Matrix4.makeTranslation(Matrix4.getInstance(), x, y, z);
        for (Vector3 v : vectorArray) {
            v.applyMatrix4(localizationMatrix);
        }
    }

    /**
     * Moves position along axis as rotated by quaternion; axis is copied first, so it stays
     * unchanged.
     */
    public static synchronized void translate(Vector3 position, Quaternion quaternion, Vector3 axis, float distance) {
        Vector3 v1 = tmpVector;
        v1.copy(axis).applyQuaternion(quaternion);
        position.add(v1.multiply(distance));
    }

    /**
     * Translate the object by the distance amount along the three local axis.
     *
     * @param translation The translation vector.
     * @param rotation The rotation of the object.
     * @param x The distance to translate along the X axis.
     * @param y The distance to translate along the Y axis.
     * @param z The distance to translate along the Z axis.
     */
    public static synchronized void translate(Vector3 translation, Quaternion rotation, float x, float y, float z) {
        // Each call only adds to translation, so the axes commute; zero amounts are skipped.
        if (x != 0) translate(translation, rotation, Vector3.right, x);
        if (y != 0) translate(translation, rotation, Vector3.up, y);
        if (z != 0) translate(translation, rotation, Vector3.forward, z);
    }

    public static synchronized void translateTo(Object3D object, Vector3 start, Vector3 end) {
        float distance = start.distanceTo(end);
        // Also keeps a zero vector from being normalized below.
        if (distance == 0) return;

        Object3D helper = new Object3D();
        helper.position.copy(start);
        // helper has identity rotation, so this only subtracts start from object.position, in
        // place.
        worldPointToLocal(helper.position, helper.quaternion, object.position);

        Vector3 direction = end.clone().sub(start).normalize();
        // Moving the helper distance along the unit direction places it at end.
        helper.position.multiplyAdd(distance, direction);

        // Saved so the object can be returned to it after the temporary reparenting.
        Object3D parent = object.getParent();

        object.setParent(helper);

        // The helper matrix must hold its new position before the world pose is read.
        helper.updateMatrix();

        object.getWorldPosition(object.position);
        object.getWorldQuaternion(object.quaternion);

        object.setParent(parent);
    }

    public static synchronized Vector3 rotateAround(Vector3 object, Vector3 pivot, Vector3 axis, float angle) {
        Quaternion q = tmpQuaternion;
        q.setFromAxisAngle(axis, angle);

        Vector3 v1 = object;
        v1.sub(pivot).applyQuaternion(q).add(pivot);

        return v1;
    }

    /**
     * Writes the rotated vertex back into vertices. The returned vector is the shared scratch and
     * is overwritten by the next call.
     */
    public static synchronized Vector3 rotateAround(float[] vertices, int index, Vector3 pivot, Vector3 axis, float angle) {
        Vector3 v1 = tmpVector;
        v1.fromArray(vertices, index);
        rotateAround(v1, pivot, axis, angle);
        v1.toArray(vertices, index);
        return v1;
    }

    /**
     * Moves by center in the old frame, rotates about the world axis, then moves back in the new
     * frame. The net shift R_old·c − R_new·c keeps the point at local offset center fixed.
     */
    public static synchronized void rotateAround(Vector3 translation, Quaternion rotation, Vector3 center, Vector3 axis, float angle) {
        translate(translation, rotation, center.x, center.y, center.z);
        Quaternion q = tmpQuaternion;
        q.setFromAxisAngle(axis, angle);
        rotation.premultiply(q);
        translate(translation, rotation, -center.x, -center.y, -center.z);
    }

    public static void rotateAround(Object3D object, Vector3 pivot, Vector3 axis, float angle) {
        object.translate(pivot.x, pivot.y, pivot.z);
        object.rotateOnWorldAxis(axis, angle);
        object.translate(-pivot.x, -pivot.y, -pivot.z);
    }

    /**
     * Post-multiplying rotates about the axis in the rotation's own frame; premultiply would use
     * the world axis.
     */
    public static synchronized void rotate(Quaternion rotation, Vector3 axis, float angle) {
        Quaternion q = tmpQuaternion;
        q.setFromAxisAngle(axis, angle);
        rotation.multiply(q);
    }

    /**
     * Applied x, then y, then z, each in the already rotated frame; reordering changes the result.
     */
    public static synchronized void rotate(Quaternion rotation, float x, float y, float z) {
        rotate(rotation, Vector3.right, x);
        rotate(rotation, Vector3.up, y);
        rotate(rotation, Vector3.forward, z);
    }

    /**
     * Per-axis ratio newScale / oldScale. Example: point (3,0,0), center (1,0,0), old 2, new 4
     * give ratio 2, offset 2 becomes 4, result (5,0,0). result must not be tmpVector, which holds
     * the ratio.
     */
    public static synchronized Vector3 scaleAround(Vector3 point, Vector3 center, Vector3 oldScale, Vector3 newScale, Vector3 result) {
        Vector3 offset = tmpVector;
        offset.copy(newScale).divide(oldScale);

        // A zero old scale gives Infinity or NaN; that axis is left unscaled.
        if (Float.isNaN(offset.x) || Float.isInfinite(offset.x)) offset.x = 1f;
        if (Float.isNaN(offset.y) || Float.isInfinite(offset.y)) offset.y = 1f;
        if (Float.isNaN(offset.z) || Float.isInfinite(offset.z)) offset.z = 1f;

        return result.subVectors(point, center).multiply(offset).add(center);
    }

    /**
     * Mirror a quaternion using the up and look vectors.
     *
     * @param quaternion The quaternion to be mirrored.
     * @param upVector The relative up vector.
     * @param lookVector The relative look vector.
     * @param planeNormal The reference plane normal.
     */
    public static void mirrorQuaternion(Quaternion quaternion, Vector3 upVector, Vector3 lookVector, Vector3 planeNormal) {
        // A reflection flips handedness and has no quaternion, so two axes are reflected and the
        // orientation is rebuilt from them. The clones leave the inputs unchanged.
        Vector3 upTmp = upVector.clone().applyQuaternion(quaternion).reflect(planeNormal);
        Vector3 lookTmp = lookVector.clone().applyQuaternion(quaternion).reflect(planeNormal);
        quaternion.lookAt(lookTmp, upTmp).normalize();
    }

    /**
     * Calculates the maximum speed that can be reached with the given acceleration and drag.
     *
     * @param acceleration The acceleration.
     * @param drag The drag.
     * @return The maximum speed.
     */
    public static float calculateMaxSpeed(float acceleration, float drag) {
        // Simulates fixed 60 Hz steps, speed = (speed + acceleration·dt) · damping^dt, until two
        // steps almost match or 1000 pass. Drag 0 never damps and stops at 1000·acceleration/60;
        // drag >= 1 returns 0. Acceleration 10, drag 0.5 approaches about 14.3.
        float damping = Mathf.clamp01(1f - drag);

        int iterations = 1000;
        float delta = 1f / 60f;

        float speed = 0;
        for (int i = 0; i < iterations; i++) {
            float lastSpeed = speed;
            speed = (speed + acceleration * delta) * (float) Math.pow(damping, delta);

            if (Mathf.isAlmostEquals(speed, lastSpeed)) {
                break;
            }
        }
        return speed;
    }

    /**
     * Place all bones in local space.
     *
     * @param bones List of bones.
     */
    public static void bonesToLocalSpace(Bone[] bones) {
        final Bone[] sortedBones = bones.clone();
        // Sorted copy by computeLevel; bones keeps its order because parentIndex indexes into it.
        Arrays.sort(sortedBones, (bone1, bone2) -> bone1.computeLevel(bones) - bone2.computeLevel(bones));

        // Every matrix is rebuilt before any bone is moved.
        for (Bone bone : bones) {
            bone.updateMatrix();
        }

        for (Bone bone : sortedBones) {
            short parentIndex = bone.getParentIndex();
            if (parentIndex != -1) {
                // Pushed from the nearest parent up to the root, so popping applies the root's
                // inverse first. parentIndex -1 ends the chain; a cycle in the indices would never
                // end it.
                Stack<Bone> parents = new Stack<>();

                while (parentIndex != -1) {
                    Bone parent = bones[parentIndex];
                    parents.push(parent);
                    parentIndex = parent.getParentIndex();
                }

                while (!parents.isEmpty()) {
                    objectToLocalSpace(parents.pop(), bone);
                }
            }
        }
    }
}
