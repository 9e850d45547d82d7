/*
 * A skeleton bone that knows its parent's slot in a bone array and can carry attached objects.
 * When updateMatrix runs, it refreshes its own matrix and then writes each attached object's
 * matrix as the bone matrix times inverseMatrix times the object's own position, rotation and
 * scale. Root-relative position and rotation are found by walking up the parent chain while the
 * parents are Bones. The shared tmpMatrix scratch matrix is locked around every use.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class Bone extends Object3D {
    /**
     * Sits between the bone's matrix and an attached object's local transform in
     * updateAttachedObject.
     */
    public final float[] inverseMatrix;
    protected SkinnedMesh skinnedMesh;
    /**
     * -1 marks a root bone; computeLevel stops when it reaches this value.
     */
    protected short parentIndex = -1;
    protected ArrayList<Object3D> attachedObjects;
    public float blendWeight;

    public Bone() {
        super();
        inverseMatrix = Matrix4.getInstance();
    }

    public Bone setParentIndex(short parentIndex) {
        this.parentIndex = parentIndex;
        return this;
    }

    public short getParentIndex() {
        return parentIndex;
    }

    public void attachObject(Object3D object3D) {
        if (attachedObjects == null) {
            attachedObjects = new ArrayList<>();
        }
        // updateAttachedObject writes this object's matrix directly, so the object's own automatic
        // matrix update is turned off.
        object3D.setMatrixAutoUpdate(false);
        attachedObjects.add(object3D);
    }

    private void updateAttachedObjects() {
        if (attachedObjects == null)
            return;
        for (int i = 0; i < attachedObjects.size(); i++) {
            updateAttachedObject(attachedObjects.get(i));
        }
    }

    public void updateAttachedObject(Object3D object3D) {
        synchronized (tmpMatrix) {
            Matrix4.compose(tmpMatrix, object3D.position, object3D.quaternion, object3D.scale);
            // The product order matters: bone matrix times inverseMatrix first, and the object's
            // local transform is applied last.
            Matrix4.multiplyMatrices(object3D.matrix, matrix, inverseMatrix);
            Matrix4.multiplyMatrices(object3D.matrix, object3D.matrix, tmpMatrix);
        }
        // Children are refreshed only after the attached object's matrix has been written.
        synchronized (object3D.children) {
            for (Object3D child : object3D.children) {
                child.updateMatrix();
            }
        }
    }

    public ArrayList<Object3D> getAttachedObjects() {
        return attachedObjects;
    }

    @Override
    public void updateMatrix() {
        super.updateMatrix();
        updateAttachedObjects();
    }

    public Vector3 getLocalPosition(Vector3 vector) {
        SkinnedMesh skinnedMesh = this.skinnedMesh;
        // skinnedMesh must be set before this call. The mesh is refreshed before its inverseMatrix
        // is read, and the translation of mesh-inverse times bone matrix gives the bone's position
        // in mesh space.
        skinnedMesh.updateMatrix();
        synchronized (tmpMatrix) {
            Matrix4.multiplyMatrices(tmpMatrix, skinnedMesh.inverseMatrix, matrix);
            return vector.setFromMatrixPosition(tmpMatrix);
        }
    }

    @Override
    public Bone copy(Object3D source) {
        super.copy(source);
        if (!(source instanceof Bone)) {
            return this;
        }
        Bone sourceBone = (Bone) source;
        // Only parentIndex is added to the base copy; inverseMatrix, attached objects and
        // skinnedMesh are not copied.
        parentIndex = sourceBone.parentIndex;
        return this;
    }

    @Override
    public Bone clone() {
        Bone clone = new Bone();
        clone.copy(this);
        return clone;
    }

    /**
     * Counts ancestors through parentIndex lookups in bones. Example: this bone's parent is 2,
     * bones[2]'s parent is 0, and bones[0]'s parent is -1. The first lookup gives 0 and level 1,
     * the loop then reads -1, and the result is 2.
     */
    public int computeLevel(Bone[] bones) {
        short parentIndex = this.parentIndex;
        if (parentIndex == -1) {
            return 0;
        } else {
            parentIndex = bones[parentIndex].getParentIndex();
            int level = 1;
            while (parentIndex != -1) {
                parentIndex = bones[parentIndex].getParentIndex();
                level++;
            }
            return level;
        }
    }

    /**
     * Compute bone position relative to the root of the hierarchy. Scale isn't considered.
     *
     * @return The result as a new {@link Vector3} instance.
     */
    public Vector3 getRootPosition() {
        return getRootPosition(new Vector3());
    }

    /**
     * Starts from the local position and applies each Bone ancestor's position and quaternion in
     * turn, stopping at the first parent that is not a Bone.
     */
    public Vector3 getRootPosition(Vector3 vector) {
        vector.copy(position);
        Object3D parent = this.parent;
        while (parent instanceof Bone) {
            vector.transform(parent.position, parent.quaternion);
            parent = parent.parent;
        }
        return vector;
    }

    /**
     * Compute bone rotation relative to the root of the hierarchy.
     *
     * @return The result as a new {@link Quaternion} instance.
     */
    public Quaternion getRootQuaternion() {
        return getRootQuaternion(new Quaternion());
    }

    /**
     * Premultiplies by each Bone ancestor's rotation, so the topmost bone's rotation ends up
     * leftmost. Normalizing at the end removes drift built up over the repeated products.
     */
    public Quaternion getRootQuaternion(Quaternion quaternion) {
        quaternion.copy(this.quaternion);
        Object3D parent = this.parent;
        while (parent instanceof Bone) {
            quaternion.premultiply(parent.quaternion);
            parent = parent.parent;
        }
        return quaternion.normalize();
    }
}
