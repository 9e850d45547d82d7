/*
 * Mesh driven by a skeleton. It clones the geometry's bones so each instance poses its own copy,
 * links them into a hierarchy rooted at the mesh and stores each bone's inverse bind matrix. On
 * each updateMatrix the bone matrices are refreshed, and each is multiplied by its inverse bind
 * matrix into boneMatrices, one 16-float block per bone. An AnimationSet over the cloned bones
 * exists only when the geometry has animations. The pose methods reset the bones to the bind pose
 * or to an animation's first keyframe.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.animation.AnimationSet;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;

import java.util.ArrayList;

public class SkinnedMesh extends Mesh {
    public final float[] inverseMatrix = Matrix4.getInstance();
    private final Bone[] bones;
    public final AnimationSet animationSet;
    /**
     * Packed skinning matrices: bone i fills floats 16*i through 16*i+15, so bone 2 starts at 32.
     */
    public final float[] boneMatrices;

    /**
     * SkinnedMesh constructor.
     *
     * @param geometry Describes the geometry of the object.
     * @param material Defines the appearance of the object.
     */
    public SkinnedMesh(Geometry geometry, Material material) {
        super(geometry, material);

        // The geometry must supply a non-null bones array. Animations may be null, in which case
        // animationSet stays null and pose(String) can't run.
        Animation[] animations = geometry.getAnimations();
        Bone[] sourceBones = geometry.getBones();
        bones = new Bone[sourceBones.length];
        for (int i = 0; i < bones.length; i++) {
            bones[i] = sourceBones[i].clone();
        }
        if (animations != null) {
            animationSet = new AnimationSet(bones);
            animationSet.setAnimations(geometry.getAnimations());
        } else {
            animationSet = null;
        }
        // The hierarchy must be linked before the inverse matrices are computed, because a bone's
        // matrix includes its parent's matrix.
        updateBoneHierarchy();
        boneMatrices = new float[bones.length * 16];
        updateBoneInverseMatrices();
    }

    @Override
    public void setGeometry(Geometry geometry) {
        super.setGeometry(geometry);
        Bone[] skeleton = this.bones;
        Bone[] bones = geometry.getBones();
        // Bone data is copied only when both skeletons exist and have the same length; otherwise
        // the current bones stay as they are. After copying, the links and inverse bind matrices
        // are rebuilt.
        if (skeleton != null && bones != null && skeleton.length == bones.length) {
            for (int i = 0; i < bones.length; i++) {
                skeleton[i].copy(bones[i]);
            }
            updateBoneHierarchy();
            updateBoneInverseMatrices();
        }
    }

    private void updateBoneHierarchy() {
        for (Bone bone : bones) {
            bone.skinnedMesh = this;
            // A parent index outside the array, such as -1, makes the mesh the bone's parent; this
            // sets the field only and doesn't add the bone to the mesh's children list.
            if (bone.parentIndex < 0 || bone.parentIndex >= bones.length) {
                bone.parent = this;
            } else {
                bones[bone.parentIndex].addChild(bone);
            }
        }
    }

    private void updateBoneMatrices() {
        for (Bone bone : bones) {
            bone.updateMatrix();
        }
        synchronized (tmpMatrix) {
            for (int i = 0, o = 0; i < bones.length; i++, o += 16) {
                Bone bone = bones[i];
                // Stores bone.matrix times the bone's inverse bind matrix into the bone's block.
                Matrix4.multiplyMatrices(tmpMatrix, bone.matrix, bone.inverseMatrix);
                Matrix4.toArray(tmpMatrix, boneMatrices, o);
            }
        }
    }

    /**
     * Roots (parentIndex -1) are detached from the mesh while their matrices are computed, so the
     * bind matrices exclude the mesh transform, and are reattached afterwards. Roots are updated
     * first so children read fresh parent matrices; each bone's matrix is then inverted into
     * inverseMatrix.
     */
    public void updateBoneInverseMatrices() {
        for (Bone bone : bones) {
            if (bone.parentIndex == -1) {
                bone.parent = null;
                bone.updateMatrix();
            }
        }
        for (Bone bone : bones) {
            if (bone.parentIndex != -1) {
                bone.updateMatrix();
            }
            Matrix4.inverse(bone.inverseMatrix, bone.matrix);
        }
        for (Bone bone : bones) {
            if (bone.parentIndex == -1) {
                bone.parent = this;
            }
        }
    }

    /**
     * Restores the bind pose by setting each bone's matrix to the inverse of its inverse bind
     * matrix. All matrices are restored before any local transform is derived, so parents are
     * current whatever the array order. A bone under another bone gets inverse(parent) times its
     * own matrix, while others use their matrix as is, and the result is decomposed into position,
     * quaternion and scale.
     */
    public void pose() {
        for (Bone bone : bones) {
            Matrix4.inverse(bone.matrix, bone.inverseMatrix);
        }
        synchronized (tmpMatrix) {
            for (Bone bone : bones) {
                if (bone != null) {
                    if (bone.parent instanceof Bone) {
                        Matrix4.inverse(tmpMatrix, bone.parent.matrix);
                        Matrix4.multiplyMatrices(tmpMatrix, tmpMatrix, bone.matrix);
                    } else {
                        Matrix4.copy(bone.matrix, tmpMatrix);
                    }
                    Matrix4.decompose(tmpMatrix, bone.position, bone.quaternion, bone.scale);
                }
            }
        }
    }

    /**
     * Stops every animation, starts the named one and copies its first keyframe's position and
     * rotation into the targeted bones, leaving scale alone. animationSet must exist and hold an
     * animation of that name.
     */
    public void pose(String name) {
        animationSet.stopAll();
        Animation animation = animationSet.get(name);
        animation.play();
        for (AnimationObject animationObject : animation.getAnimationObjects()) {
            byte index = animationObject.getIndex();
            AnimationKeyframe keyframe = animationObject.getKeyframes()[0];
            bones[index].position.copy(keyframe.position);
            bones[index].quaternion.copy(keyframe.quaternion);
        }
    }

    @Override
    public void removeChild(Object3D object) {
        // Also drops the object from every bone's attached list before the normal removal.
        for (Bone bone : bones) {
            ArrayList<Object3D> attachedObjects = bone.getAttachedObjects();
            if (attachedObjects != null) {
                attachedObjects.remove(object);
            }
        }
        super.removeChild(object);
    }

    @Override
    public void updateMatrix() {
        // The inverse of the mesh matrix is refreshed after the base update, then the bone
        // matrices are rebuilt from the current poses.
        super.updateMatrix();
        Matrix4.inverse(inverseMatrix, matrix);
        updateBoneMatrices();
    }

    public int getBoneCount() {
        return bones.length;
    }

    public Bone getBoneByName(String name) {
        for (Bone bone : bones) {
            if (bone.getName().equals(name)) {
                return bone;
            }
        }
        return null;
    }

    public Bone getBoneAt(int index) {
        if (index >= 0 && index < bones.length) {
            return bones[index];
        }
        return null;
    }

    /**
     * Returns the internal array, so changes to it affect this mesh.
     */
    public Bone[] getBones() {
        return bones;
    }

    /**
     * Returns the first bone whose attached list holds the object, or null.
     */
    public Bone getBoneWithAttachedObject(Object3D object) {
        for (Bone bone : bones) {
            ArrayList<Object3D> attachedObjects = bone.getAttachedObjects();
            if (attachedObjects != null && attachedObjects.contains(object)) {
                return bone;
            }
        }
        return null;
    }
}
