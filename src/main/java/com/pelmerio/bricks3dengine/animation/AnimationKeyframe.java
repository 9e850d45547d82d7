package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The position and rotation of an animated object at a time of the animation.
 */
public class AnimationKeyframe {
    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    /**
     * Seconds from the start of the animation.
     */
    private float time;

    /**
     * @return The time in seconds from the start of the animation.
     */
    public float getTime() {
        return time;
    }

    public void setTime(float time) {
        this.time = time;
    }
}
