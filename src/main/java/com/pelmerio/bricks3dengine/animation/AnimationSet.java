package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.objects.Bone;

/**
 * The animations of a skeleton, which move its bones.
 */
public class AnimationSet {
    private final Bone[] bones;
    private Animation[] animations = new Animation[0];

    public AnimationSet(Bone[] bones) {
        this.bones = bones;
    }

    /**
     * Sets copies of the animations, which move the bones of this set.
     */
    public void setAnimations(Animation[] animations) {
        this.animations = new Animation[animations.length];
        for (int i = 0; i < animations.length; i++) {
            // Each set gets its own play state. Keyframes stay shared with the given animations.
            this.animations[i] = new Animation().copy(animations[i]);
            // Each animation object's index selects its bone from this array.
            this.animations[i].targets = bones;
        }
    }

    /**
     * @return The animation with the name, or null.
     */
    public Animation get(String name) {
        // With duplicate names, the first match wins.
        for (Animation animation : animations) {
            if (animation.getName().equals(name)) {
                return animation;
            }
        }
        return null;
    }

    public void stopAll() {
        for (Animation animation : animations) {
            animation.stop();
        }
    }
}
