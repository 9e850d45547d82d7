/*
 * Flat node with a SpriteMaterial, a width and a height; on creation it requests SPRITE frustum
 * culling and clears layer 24. updateMatrix resets the orientation to identity before each update,
 * so rotations set on a sprite don't reach its matrix. copy also brings over direction and
 * fixedSize when the source is a Sprite.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

public class Sprite extends Object3D {
    public float _scaleX = 1;
    public float _scaleY = 1;
    private SpriteMaterial material;
    private float width = 1;
    private float height = 1;
    private boolean fixedSize = false;
    /**
     * Held by reference, and copy shares it rather than duplicating it.
     */
    private Vector3 direction;

    /**
     * Sprite constructor.
     *
     * @param material The {@link SpriteMaterial} to apply to the object.
     */
    public Sprite(SpriteMaterial material) {
        this.material = material;
        this.frustumCulling = FrustumCulling.SPRITE;
        this.layers.unset(24);
    }

    public Sprite() {
        this(null);
    }

    public Sprite(SpriteMaterial material, float width, float height) {
        this(material);
        this.width = width;
        this.height = height;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /**
     * Sets the {@link SpriteMaterial} to apply to the object.
     */
    public void setMaterial(SpriteMaterial material) {
        this.material = material;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public boolean isFixedSize() {
        return fixedSize;
    }

    public void setFixedSize(boolean fixedSize) {
        this.fixedSize = fixedSize;
    }

    public Vector3 getDirection() {
        return direction;
    }

    public void setDirection(Vector3 direction) {
        this.direction = direction;
    }

    @Override
    public void updateMatrix() {
        // The orientation is discarded before composing, so rotate and lookAt calls have no effect
        // on the matrix.
        this.quaternion.identity();
        super.updateMatrix();
    }

    @Override
    public Object3D copy(Object3D other) {
        super.copy(other);
        // A non-Sprite source supplies only the base fields.
        if (!(other instanceof Sprite)) {
            return this;
        }
        Sprite source = (Sprite) other;
        direction = source.direction;
        fixedSize = source.fixedSize;
        return this;
    }

    @Override
    public Object3D clone() {
        // copy doesn't carry width and height, so they are passed to the constructor here; the
        // material is shared.
        return new Sprite(material, width, height).copy(this);
    }
}
