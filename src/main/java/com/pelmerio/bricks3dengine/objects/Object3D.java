/*
 * Scene-graph node that holds a local transform (position, quaternion, scale), composes it into a
 * matrix and keeps a synchronized list of children, each with a back-link to its parent. The
 * transform helpers change only the local fields. updateMatrix then composes those fields,
 * multiplies by the parent's matrix and walks down the tree, so each child sees an updated parent.
 * Tree edits keep parent links and child lists consistent: addChild first detaches the object from
 * its old parent, and removeChild acts only on its own children. Static scratch objects are shared
 * by all instances, so methods lock on them while using them, and loops over children lock on the
 * list.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.Layers;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Object3D implements com.pelmerio.bricks3dengine.core.Cloneable<Object3D>,
        EventListeners.OnDestroyListener {
    /**
     * Counter shared by all instances; each constructor takes its current value as id, so ids
     * start at 0 and rise by one per object created.
     */
    private static int instanceCount = 0;
    /**
     * Scratch objects shared by every instance and subclass; code using them synchronizes on the
     * object so concurrent calls don't overwrite each other's intermediate values.
     */
    protected static final float[] tmpMatrix = Matrix4.getInstance();
    private static final Vector3 tmpVector = new Vector3();
    private static final Quaternion tmpQuaternion = new Quaternion();
    public final int id;
    public float _z;
    public byte _renderOrder = 0;
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    public final Vector3 scale = new Vector3(1, 1, 1);
    /**
     * Composed transform: the local position, quaternion and scale, multiplied by the parent's
     * matrix when updateMatrix runs.
     */
    public final float[] matrix = Matrix4.getInstance();
    public final Layers layers = new Layers(31, 24);
    protected boolean matrixAutoUpdate = true;
    /**
     * Never null, because setName maps null to the empty string; this lets getChildByName call
     * equals on it directly.
     */
    private String name = "";
    protected byte cullDistanceIndex = 0;
    protected FrustumCulling frustumCulling = FrustumCulling.BOUNDING_SPHERE;
    protected boolean visible = true;
    protected boolean receiveShadow = false;
    protected byte renderOrder = 0;
    protected Geometry geometry;
    protected Object3D parent;
    /**
     * Synchronized list; code iterating it must hold its lock, as the loops in this class do.
     */
    protected final List<Object3D> children;
    protected Object tag;

    public Object3D() {
        this.id = instanceCount++;
        this.children = Collections.synchronizedList(new ArrayList<>());
    }

    /**
     * Rebuilds the matrix from the local fields only when matrixAutoUpdate is set, but always
     * recurses into children. A child with matrixAutoUpdate off is skipped along with its whole
     * subtree, so its descendants keep their old matrices.
     */
    public void updateMatrix() {
        if (matrixAutoUpdate) {
            Matrix4.compose(matrix, position, quaternion, scale);
            if (parent != null) {
                // The product is parent.matrix times the local matrix. This relies on the parent's
                // matrix being current, which holds when the walk starts at the root.
                Matrix4.multiplyMatrices(matrix, parent.matrix, matrix);
            }
        }
        synchronized (children) {
            for (Object3D child : children) {
                if (child.isMatrixAutoUpdate()) {
                    child.updateMatrix();
                }
            }
        }
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Composes an axis-angle rotation into the orientation with multiply; rotateOnWorldAxis
     * differs only by using premultiply. The shared scratch quaternion stays locked for the whole
     * step.
     */
    public Object3D rotateOnAxis(Vector3 axis, float angle) {
        synchronized (tmpQuaternion) {
            tmpQuaternion.setFromAxisAngle(axis, angle);

            quaternion.multiply(tmpQuaternion);

            return this;
        }
    }

    public Object3D rotateOnWorldAxis(Vector3 axis, float angle) {
        synchronized (tmpQuaternion) {
            tmpQuaternion.setFromAxisAngle(axis, angle);

            quaternion.premultiply(tmpQuaternion);

            return this;
        }
    }

    public Object3D translateOnAxis(Vector3 axis, float distance) {
        // translate object by distance along the given local axis
        synchronized (tmpVector) {
            // The axis is copied before rotating so shared constants such as Vector3.right are not
            // changed, and rotating it by the object's orientation makes the move follow the local
            // axis. With identity orientation, axis right and distance 2, position.x grows by 2.
            tmpVector.copy(axis).applyQuaternion(quaternion);
            position.add(tmpVector.multiply(distance));

            return this;
        }
    }

    public Object3D translateX(float distance) {
        return translateOnAxis(Vector3.right, distance);
    }

    public Object3D translateY(float distance) {
        return translateOnAxis(Vector3.up, distance);
    }

    public Object3D translateZ(float distance) {
        return translateOnAxis(Vector3.forward, distance);
    }

    /**
     * Zero components are skipped; the others move along local X, then Y, then Z.
     */
    public Object3D translate(float x, float y, float z) {
        if (x != 0) {
            translateOnAxis(Vector3.right, x);
        }
        if (y != 0) {
            translateOnAxis(Vector3.up, y);
        }
        if (z != 0) {
            translateOnAxis(Vector3.forward, z);
        }
        return this;
    }

    public Object3D rotateX(float angle) {
        return rotateOnAxis(Vector3.right, angle);
    }

    public Object3D rotateY(float angle) {
        return rotateOnAxis(Vector3.up, angle);
    }

    public Object3D rotateZ(float angle) {
        return rotateOnAxis(Vector3.forward, angle);
    }

    /**
     * All three rotations are applied even when an angle is zero, in X, Y, Z order; the result
     * depends on that order because quaternion products don't commute.
     */
    public Object3D rotate(float x, float y, float z) {
        rotateOnAxis(Vector3.right, x);
        rotateOnAxis(Vector3.up, y);
        rotateOnAxis(Vector3.forward, z);
        return this;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public Object3D getParent() {
        return parent;
    }

    public void setParent(Object3D parent) {
        this.parent = parent;
    }

    public void addChild(Object3D object) {
        // No-op for null or for an object already parented here. Otherwise remove() detaches it
        // from any previous parent, so an object is not listed under two parents.
        if (object != null && object.parent != this) {
            object.remove();
            object.parent = this;
            children.add(object);
        }
    }

    public void removeChild(Object3D object) {
        // Acts only when this node is the object's parent, so passing null or another node's child
        // changes nothing.
        if (object != null && object.parent == this) {
            object.parent = null;
            children.remove(object);
        }
    }

    public void remove() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void removeAllChildren() {
        synchronized (children) {
            // Walks backwards so each removal doesn't shift the indices still to be visited.
            for (int i = children.size() - 1; i >= 0; i--) {
                removeChild(children.get(i));
            }
        }
    }

    public Object3D getChildAt(int index) {
        // Out-of-range indices give null rather than an exception.
        if (index < 0 || index >= children.size()) {
            return null;
        }
        return children.get(index);
    }

    public int getChildCount() {
        return children.size();
    }

    /**
     * Returns the live list, not a copy; callers iterating it should lock on it.
     */
    public List<Object3D> getChildren() {
        return children;
    }

    /**
     * Searches direct children only and returns the first match, or null if none matches.
     */
    public Object3D getChildByName(String name) {
        synchronized (children) {
            for (Object3D child : children) {
                if (child.name.equals(name)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search: the node itself is tested before its children and the first
     * match is returned, so a matching parent wins over a matching descendant. With STARTS_WITH
     * and "arm", a node named "armL" is returned without visiting its subtree.
     */
    private static Object3D find(Object3D object, String value, FindMode mode) {
        if (object.name != null && (
                (mode == FindMode.STARTS_WITH && object.name.startsWith(value)) ||
                        (mode == FindMode.ENDS_WITH && object.name.endsWith(value)) ||
                        (mode == FindMode.CONTAINS && object.name.contains(value)) ||
                        (mode == FindMode.EQUALS && object.name.equals(value)))) {
            return object;
        }
        synchronized (object.children) {
            for (Object3D child : object.children) {
                Object3D found = find(child, value, mode);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public Object3D find(String value, FindMode mode) {
        return find(this, value, mode);
    }

    public Object3D find(String value) {
        return find(value, FindMode.EQUALS);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public boolean isMatrixAutoUpdate() {
        return matrixAutoUpdate;
    }

    public void setMatrixAutoUpdate(boolean matrixAutoUpdate) {
        this.matrixAutoUpdate = matrixAutoUpdate;
    }

    public Vector3 getWorldPosition() {
        return getWorldPosition(new Vector3());
    }

    public Quaternion getWorldQuaternion() {
        return getWorldQuaternion(new Quaternion());
    }

    public Vector3 getWorldDirection() {
        return getWorldDirection(new Vector3());
    }

    /**
     * Refreshes the matrix first so the result reflects the current local fields; the value is
     * written into target, which is also returned, while the no-argument forms allocate a new
     * target on each call.
     */
    public Vector3 getWorldPosition(Vector3 target) {
        updateMatrix();
        return target.setFromMatrixPosition(matrix);
    }

    public Quaternion getWorldQuaternion(Quaternion target) {
        updateMatrix();
        return target.setFromRotationMatrix(matrix);
    }

    public Vector3 getWorldDirection(Vector3 target) {
        updateMatrix();
        // Takes the matrix's third column and normalizes it, so scale in the matrix doesn't change
        // the length.
        return target.setFromMatrixColumn(matrix, 2).normalize();
    }

    /**
     * Builds a rotation from target, the local position and the up vector in a scratch matrix
     * reset to identity, and keeps only that rotation; position is untouched, and the local
     * position is used, not the world one.
     */
    public void lookAt(Vector3 target) {
        synchronized (tmpMatrix) {
            Matrix4.lookAt(Matrix4.identity(tmpMatrix), target, position, Vector3.up);
            quaternion.setFromRotationMatrix(tmpMatrix);
        }
    }

    @Override
    public Object3D copy(Object3D source) {
        // Copies the local state and the matrix; geometry and parent are not copied, and tag is
        // shared by reference. Existing children are dropped and each source child is deep-copied
        // through its own clone, so subclass children keep their type.
        name = source.name;
        frustumCulling = source.frustumCulling;
        visible = source.visible;
        position.copy(source.position);
        quaternion.copy(source.quaternion);
        scale.copy(source.scale);
        renderOrder = source.renderOrder;
        cullDistanceIndex = source.cullDistanceIndex;
        layers.copy(source.layers);
        receiveShadow = source.receiveShadow;
        tag = source.tag;
        Matrix4.copy(source.matrix, matrix);
        matrixAutoUpdate = source.matrixAutoUpdate;
        removeAllChildren();
        for (Object3D child : source.children) {
            addChild(child.clone());
        }
        return this;
    }

    @Override
    public Object3D clone() {
        // Subclasses override clone so the new instance has their type before copy runs.
        return new Object3D().copy(this);
    }

    public FrustumCulling getFrustumCulling() {
        return frustumCulling;
    }

    public void setFrustumCulling(FrustumCulling frustumCulling) {
        this.frustumCulling = frustumCulling;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public byte getRenderOrder() {
        return renderOrder;
    }

    public void setRenderOrder(int renderOrder) {
        // Narrowed to a byte, so values outside -128..127 wrap: 200 is stored as -56.
        this.renderOrder = (byte) renderOrder;
    }

    /**
     * Executes the callback on this object and all descendants.
     */
    public void forEach(Callback<Object3D> callback) {
        if (callback == null) {
            return;
        }
        // A false result stops descent below this node only; its siblings are still visited by the
        // parent's loop.
        if (!callback.call(this)) {
            return;
        }
        synchronized (children) {
            for (Object3D child : children) {
                child.forEach(callback);
            }
        }
    }

    public DrawMode getDrawMode() {
        return DrawMode.TRIANGLES;
    }

    /**
     * Sets or clears layer 29 on this node and every descendant.
     */
    public void setCastShadow(boolean value) {
        if (value) {
            layers.set(29);
        } else {
            layers.unset(29);
        }
        for (Object3D child : children) {
            child.setCastShadow(value);
        }
    }

    public boolean isReceiveShadow() {
        return receiveShadow;
    }

    public void setReceiveShadow(boolean value) {
        receiveShadow = value;
    }

    public byte getCullDistanceIndex() {
        return cullDistanceIndex;
    }

    public void setCullDistanceIndex(int index) {
        // Stored as a byte, like renderOrder, and copied down to every descendant.
        cullDistanceIndex = (byte) index;
        synchronized (children) {
            for (Object3D child : children) {
                child.setCullDistanceIndex(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Releases the geometry and the material from getMaterial, which is null in this base
        // class; children are not visited.
        if (geometry != null) {
            geometry.onDestroy();
        }
        Material material = getMaterial();
        if (material != null) {
            material.onDestroy();
        }
    }

    public Object3D applyMatrix4(float[] matrix) {
        // Refreshes the local matrix when auto-update is on, multiplies the given matrix on the
        // left, then decomposes the product back into position, quaternion and scale so the local
        // fields match the new transform.
        if (matrixAutoUpdate) {
            Matrix4.compose(this.matrix, position, quaternion, scale);
        }

        Matrix4.multiplyMatrices(this.matrix, matrix, this.matrix);

        Matrix4.decompose(this.matrix, position, quaternion, scale);
        return this;
    }

    /**
     * Base nodes carry no material; subclasses that have one override this.
     */
    public Material getMaterial() {
        return null;
    }

    /**
     * Culling strategy a node requests; Object3D defaults to BOUNDING_SPHERE and Sprite uses
     * SPRITE.
     */
    public enum FrustumCulling {
        DISABLED,
        BOUNDING_SPHERE,
        BOUNDING_BOX,
        SPRITE
    }

    /**
     * Name-matching rule used by find.
     */
    public enum FindMode {
        CONTAINS,
        STARTS_WITH,
        ENDS_WITH,
        EQUALS
    }

    /**
     * Mode a node reports through getDrawMode; value carries an integer code for each mode.
     */
    public enum DrawMode {
        TRIANGLES(4),
        TRIANGLE_STRIP(5),
        LINES(1),
        LINE_STRIP(3),
        POINTS(0);

        public final int value;

        DrawMode(int value) {
            this.value = value;
        }
    }
}
