/*
 * Holds the settings of one particle emitter: where particles start, how they move, their size,
 * color, opacity and angle keyframes, count, lifetime and sprite shape. A ParticleSystem owner is
 * stored in parent together with bookkeeping fields (attributeOffset, activationIndex,
 * particlesPerSecond, age) that reset and onRemove return to their idle values. clone copies only
 * configuration, so the copy starts detached. The size, color and opacity setters fill fixed
 * four-entry arrays through ParticleUtils instead of replacing them.
 */
package com.pelmerio.bricks3dengine.particle;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Class to describe a particle emitter.
 */
public class ParticleEmitter {

    public enum Distribution {BOX, SPHERE, DISC}

    public final Vector3 position = new Vector3();
    public final Vector3 positionSpread = new Vector3();
    protected Distribution positionDistribution = Distribution.BOX;
    public final Vector3 acceleration = new Vector3();
    public final Vector3 accelerationSpread = new Vector3();
    protected Distribution accelerationDistribution = Distribution.BOX;

    public final Vector3 velocity = new Vector3();

    public final Vector3 velocitySpread = new Vector3();
    /**
     * Starts as the shared Vector3.up instance; setDiscDirection stores the given reference as is,
     * while copy gives each clone its own vector.
     */
    protected Vector3 discDirection = Vector3.up;
    protected Distribution velocityDistribution = Distribution.BOX;

    protected int particleCount = 100;
    protected ParticleSystem.Sprite sprite = ParticleSystem.Sprite.CIRCLE;
    protected float radius = 10f;
    protected float duration = 0f;
    /**
     * Stored as a byte, so setActiveMultiplier wraps values above 127; 200 becomes -56.
     */
    protected byte activeMultiplier = 1;
    protected float maxAge = 3f;
    /**
     * Four keyframes; setSize fills them in place through ParticleUtils for any number of input
     * values.
     */
    protected float[] size = new float[]{1f, 1f, 1f, 1f};
    protected float sizeSpread = 0f;
    protected int[] color = new int[]{0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF};
    protected float colorSpread = 0;
    protected float[] opacity = new float[]{1f, 1f, 1f, 1f};
    protected float angle = 0f;
    protected float angleSpread = 0f;
    protected boolean alive = true;
    protected boolean usePool = false;
    protected String name = "";
    /**
     * First slot of this emitter in the parent's parameter buffer; -1 while not attached.
     */
    protected int attributeOffset = -1;
    protected float activationIndex = -1;
    protected float particlesPerSecond = 0;
    protected ParticleSystem parent;
    protected float elapsedTime = 0;
    protected float age = 0f;
    private Object tag;

    public void setOpacity(float... value) {
        ParticleUtils.interpolateFloatArray(value, opacity);
    }

    public void setColor(int... value) {
        ParticleUtils.interpolateColorArray(value, color);
    }

    public void setColorSpread(float value) {
        this.colorSpread = value;
    }

    public void setSize(float... value) {
        ParticleUtils.interpolateFloatArray(value, size);
    }

    public void setSizeSpread(float value) {
        this.sizeSpread = value;
    }

    public void setRadius(float value) {
        this.radius = value;
    }

    public void setAngle(float value) {
        this.angle = value;
    }

    public void setAngleSpread(float value) {
        this.angleSpread = value;
    }

    /**
     * Sets the position, acceleration and velocity distributions in one call.
     */
    public void setDistribution(Distribution value) {
        this.positionDistribution = value;
        this.accelerationDistribution = value;
        this.velocityDistribution = value;
    }

    public void setPositionDistribution(Distribution value) {
        this.positionDistribution = value;
    }

    public void setAccelerationDistribution(Distribution value) {
        this.accelerationDistribution = value;
    }

    public void setVelocityDistribution(Distribution value) {
        this.velocityDistribution = value;
    }

    public void setParticleCount(int value) {
        this.particleCount = value;
    }

    public void setDuration(float value) {
        this.duration = value;
    }

    /**
     * Copies configuration only; parent, attributeOffset, activationIndex, particlesPerSecond,
     * elapsedTime, age and tag keep a new emitter's values. The keyframe arrays are cloned and the
     * vectors copied into the final fields, so later edits to either emitter don't reach the
     * other.
     */
    private ParticleEmitter copy(ParticleEmitter other) {
        positionDistribution = other.positionDistribution;
        velocityDistribution = other.velocityDistribution;
        accelerationDistribution = other.accelerationDistribution;
        sprite = other.sprite;
        particleCount = other.particleCount;
        position.copy(other.position);
        positionSpread.copy(other.positionSpread);
        acceleration.copy(other.acceleration);
        accelerationSpread.copy(other.accelerationSpread);
        velocity.copy(other.velocity);
        velocitySpread.copy(other.velocitySpread);
        radius = other.radius;
        size = other.size.clone();
        sizeSpread = other.sizeSpread;
        color = other.color.clone();
        colorSpread = other.colorSpread;
        opacity = other.opacity.clone();
        alive = other.alive;
        duration = other.duration;
        activeMultiplier = other.activeMultiplier;
        maxAge = other.maxAge;
        name = other.name;
        usePool = other.usePool;
        angle = other.angle;
        angleSpread = other.angleSpread;
        // own vector, so the shared default direction is never overwritten
        discDirection = new Vector3();
        discDirection.copy(other.discDirection);
        return this;
    }

    @Override
    public ParticleEmitter clone() {
        return new ParticleEmitter().copy(this);
    }

    /**
     * Always zeroes age and marks the emitter not alive; with force and a parent it also zeroes
     * particleCount slots from attributeOffset, e.g. offset 200 and count 100 clears slots 200 to
     * 299, then flags the buffer for upload.
     */
    protected void reset(boolean force) {
        age = 0f;
        alive = false;

        if (force && parent != null) {
            int start = attributeOffset;
            int end = particleCount + start;
            for (int i = start; i < end; i++) {
                parent.material.parameters.set(i, 0.0f, 0.0f);
            }
            parent.material.parameters.setNeedsUpdate(true);
        }
    }

    protected void calculateParticlesPerSecond() {
        // With duration 2, maxAge 3 and 100 particles the rate is 100 / 2 = 50 per second; with
        // duration 0 it is 100 / 3, about 33.3.
        particlesPerSecond = duration > 0f ?
                particleCount / Math.min(maxAge, duration) : particleCount / maxAge;
    }

    public void setActiveMultiplier(int value) {
        activeMultiplier = (byte) value;
    }

    public void setMaxAge(float maxAge) {
        this.maxAge = maxAge;
    }

    public float getMaxAge() {
        return maxAge;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setSprite(ParticleSystem.Sprite sprite) {
        this.sprite = sprite;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void setDiscDirection(Vector3 discDirection) {
        this.discDirection = discDirection;
    }

    /**
     * Returns parent, offsets, rate and age to the values a new emitter starts with, and marks the
     * emitter not alive.
     */
    protected void onRemove() {
        particlesPerSecond = 0;
        attributeOffset = -1;
        activationIndex = -1;
        parent = null;
        alive = false;
        age = 0;
    }
}
