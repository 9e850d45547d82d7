package com.pelmerio.bricks3dengine.animation;

import com.pelmerio.bricks3dengine.objects.Object3D;

/**
 * The keyframes of one object of an animation (a bone, by its index in the skeleton).
 */
public class AnimationObject {
    /**
     * Stored as a byte, so indices must stay within 0 to 127.
     */
    private byte index;
    private AnimationKeyframe[] keyframes;

    public byte getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = (byte) index;
    }

    /**
     * @return The keyframes, in the order of their times.
     */
    public AnimationKeyframe[] getKeyframes() {
        return keyframes;
    }

    public void setKeyframes(AnimationKeyframe[] keyframes) {
        this.keyframes = keyframes;
    }

    /**
     * Sets the position and rotation of the target at the time, interpolated between the keyframes around it;
     * before the first keyframe and after the last one the target takes that keyframe.
     */
    void interpolate(float time, Object3D target) {
        if (keyframes == null || keyframes.length == 0) {
            return;
        }
        int next = 0;
        // next becomes the first keyframe later than time, or the length of the array if there is
        // none.
        while (next < keyframes.length && keyframes[next].getTime() <= time) {
            next++;
        }
        // For example, with times 0, 1, 2 and time 1.5, next is 2, so the pose blends keyframes 1
        // and 2 at alpha 0.5. Before the first or after the last keyframe, from and to are the
        // same keyframe.
        AnimationKeyframe from = keyframes[Math.max(next - 1, 0)];
        AnimationKeyframe to = keyframes[Math.min(next, keyframes.length - 1)];
        float span = to.getTime() - from.getTime();
        // A span of 0 means from and to coincide, so alpha 0 avoids a division by zero.
        float alpha = span > 0 ? (time - from.getTime()) / span : 0;
        from.position.lerp(to.position, alpha, target.position);
        from.quaternion.slerp(to.quaternion, alpha, target.quaternion);
    }
}
