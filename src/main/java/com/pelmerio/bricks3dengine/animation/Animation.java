package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * An animation in time. A skeletal animation has an {@link AnimationObject} per animated bone; once the bones
 * are given by its {@link AnimationSet}, each update moves them to their keyframes at the elapsed time.
 */
public class Animation {
    protected float elapsedTime = 0;
    private String name = "";
    private float duration = 0;
    private boolean loop = false;
    private boolean playing = false;
    private AnimationObject[] animationObjects;
    // The objects animated, by the index of their animation objects.
    Object3D[] targets;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return The duration in seconds.
     */
    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public void setLoop(boolean loop) {
        this.loop = loop;
    }

    public AnimationObject[] getAnimationObjects() {
        return animationObjects;
    }

    public void setAnimationObjects(AnimationObject[] animationObjects) {
        this.animationObjects = animationObjects;
    }

    /**
     * Plays the animation from its start.
     */
    public Animation play() {
        elapsedTime = 0;
        playing = true;
        return this;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * @return True when an animation without loop has reached its end.
     */
    public boolean hasEnded() {
        // A non-looping animation with duration 0 counts as ended from the start.
        return !loop && elapsedTime >= duration;
    }

    /**
     * Advances the playing animation by the time; a looping animation starts again after its end,
     * another one stops at its end.
     *
     * @param deltaTime Time in seconds.
     */
    public Object update(float deltaTime) {
        if (!playing) {
            return null;
        }
        elapsedTime += deltaTime;
        if (elapsedTime >= duration) {
            // The check on duration > 0 avoids a modulo by zero. For example, duration 2 and
            // elapsed 2.5 loop to 0.5. A looping animation with duration 0 stops instead.
            if (loop && duration > 0) {
                elapsedTime %= duration;
            } else {
                // Clamped to the end, so this last update still applies the final pose.
                elapsedTime = duration;
                playing = false;
            }
        }
        // The pose is also applied on the update that stops the animation.
        if (animationObjects != null && targets != null) {
            for (AnimationObject animationObject : animationObjects) {
                animationObject.interpolate(elapsedTime, targets[animationObject.getIndex()]);
            }
        }
        // Always returns null.
        return null;
    }

    public Animation copy(Animation source) {
        name = source.name;
        duration = source.duration;
        loop = source.loop;
        // The animation objects are shared with the source. Targets, elapsed time and the playing
        // state are not copied.
        animationObjects = source.animationObjects;
        return this;
    }
}
