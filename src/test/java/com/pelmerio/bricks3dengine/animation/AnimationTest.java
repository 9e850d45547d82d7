/*
 * Builds a skinned mesh whose single bone is driven by a three-key walk animation and a looping
 * copy of it. It then advances time and checks the bone's position and rotation about the forward
 * axis against the values at or between the keys.
 */
package com.pelmerio.bricks3dengine.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;

import org.junit.Test;

public class AnimationTest {

    private static AnimationKeyframe keyframe(float time, float x, float y, float angleZ) {
        AnimationKeyframe keyframe = new AnimationKeyframe();
        keyframe.setTime(time);
        keyframe.position.set(x, y, 0);
        keyframe.quaternion.setFromAxisAngle(Vector3.forward, angleZ);
        return keyframe;
    }

    /**
     * Only the z and w parts of the rotation are compared.
     */
    private static void assertBone(Bone bone, float x, float y, float angleZ) {
        assertEquals(x, bone.position.x, 1e-5f);
        assertEquals(y, bone.position.y, 1e-5f);
        Quaternion expected = new Quaternion().setFromAxisAngle(Vector3.forward, angleZ);
        assertEquals(expected.z, bone.quaternion.z, 1e-5f);
        assertEquals(expected.w, bone.quaternion.w, 1e-5f);
    }

    // Keys at 0.5 s, 1 s and 2 s: halfway between keys, the last key at the end, the first key before it.
    @Test
    public void updateMovesTheBonesToTheKeyframesAtTheElapsedTime() {
        AnimationObject object = new AnimationObject();
        object.setIndex(0);
        object.setKeyframes(new AnimationKeyframe[]{
                keyframe(0.5f, 0, 0, 0), keyframe(1, 2, 0, 1), keyframe(2, 2, 4, 1)});
        Animation walk = new Animation();
        walk.setName("walk");
        walk.setDuration(2);
        walk.setAnimationObjects(new AnimationObject[]{object});
        // The looping animation starts as a copy of walk and gets its own name and loop flag.
        Animation loop = new Animation().copy(walk);
        loop.setName("loop");
        loop.setLoop(true);
        Geometry geometry = new Geometry();
        geometry.setBones(new Bone());
        geometry.setAnimations(walk, loop);
        SkinnedMesh mesh = new SkinnedMesh(geometry, null);
        Bone bone = mesh.getBoneAt(0);

        mesh.pose("walk");
        Animation animation = mesh.animationSet.get("walk");
        // Times add up: 0.75 s is halfway between the keys at 0.5 s and 1 s, giving (1, 0) and
        // angle 0.5; 1.5 s is halfway from 1 s to 2 s, giving (2, 2); 2.5 s passes the 2 s
        // duration.
        animation.update(0.75f);
        assertBone(bone, 1, 0, 0.5f);
        animation.update(0.75f);
        assertBone(bone, 2, 2, 1);
        animation.update(1);
        assertBone(bone, 2, 4, 1);
        // A non-looping animation stops once past its duration.
        assertFalse(animation.isPlaying());
        assertTrue(animation.hasEnded());

        // A looping animation starts again: 2.25 s is 0.25 s, before the first key.
        animation = mesh.animationSet.get("loop").play();
        animation.update(2.25f);
        assertBone(bone, 0, 0, 0);
        // Unlike walk, the loop keeps playing after passing its duration.
        assertTrue(animation.isPlaying());
    }
}
