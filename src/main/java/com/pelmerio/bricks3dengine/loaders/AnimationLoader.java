/*
 * Parses skeletal animations from a JSON resource into Animation objects bound to a given bone
 * array. load reads the file, takes the array under the given key, optionally merges each entry
 * over a named parent entry, then builds one AnimationObject per bone whose name appears in the
 * entry's bones map. Each keyframe starts from the bone's current position and quaternion, then
 * takes an Euler rotation in degrees and a positional offset. Frame numbers are converted at 24
 * per second, and the largest frame sets the duration when none is given.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AnimationLoader {

    /**
     * Linear search returning the first entry whose name equals the given one, or null when none
     * matches; an entry without a name string throws JSONException.
     */
    private static JSONObject getJSONObjectByName(String name, JSONArray jsonArray) throws JSONException {
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            if (object.getString("name").equals(name)) {
                return object;
            }
        }

        return null;
    }

    /**
     * Returns one Animation per array entry in file order, or null on any JSON error; bones
     * supplies both the names looked up and the index stored on each animated object.
     */
    public static Animation[] load(Context context, int resourceId, String key, Bone[] bones) {
        try {
            ArrayList<Animation> result = new ArrayList<>();
            String jsonFileContent = FileUtils.readString(context, resourceId);
            JSONArray jsonArray = new JSONObject(jsonFileContent).getJSONArray(key);
            int maxFrame, frameId;
            JSONObject jsonAnimation, jsonBones, jsonKeyframes;
            Animation animation;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonAnimation = jsonArray.getJSONObject(i);
                if (jsonAnimation.has("inherit")) {
                    // The parent is found by name in the same array and used as written in the
                    // file, so it may come later in the array and its own inherit key is not
                    // resolved first; the child's fields are passed second to extend.
                    jsonAnimation = JSONUtils.extend(getJSONObjectByName(jsonAnimation.getString("inherit"), jsonArray),
                            jsonAnimation);
                }

                animation = new Animation();
                animation.setName(jsonAnimation.getString("name"));
                animation.setLoop(jsonAnimation.optBoolean("loop", true));

                boolean hasDuration = jsonAnimation.has("duration");
                if (hasDuration) {
                    animation.setDuration((float) jsonAnimation.getDouble("duration"));
                }

                jsonBones = jsonAnimation.getJSONObject("bones");
                ArrayList<AnimationObject> animationObjects = new ArrayList<>();

                // Starts at 1 so an entry with no frame-numbered keyframes still gets 1 / 24 ≈
                // 0.042 s when no duration is given.
                maxFrame = 1;
                for (int j = 0; j < bones.length; j++) {
                    Bone bone = bones[j];
                    String boneName = bone.getName();
                    // Bones missing from the map get no AnimationObject, and map keys that match
                    // no bone name are ignored.
                    if (jsonBones.has(boneName)) {
                        AnimationObject animationObject = new AnimationObject();
                        animationObject.setIndex(j);

                        ArrayList<AnimationKeyframe> animationKeyframes = new ArrayList<AnimationKeyframe>();
                        JSONArray jsonBoneArray = jsonBones.getJSONArray(boneName);
                        for (int k = 0; k < jsonBoneArray.length(); k++) {
                            jsonKeyframes = jsonBoneArray.getJSONObject(k);

                            AnimationKeyframe keyframe = new AnimationKeyframe();
                            // Each keyframe starts as a copy of the bone's current position and
                            // rotation, so anything the keyframe omits keeps those values.
                            keyframe.position.copy(bone.position);
                            keyframe.quaternion.copy(bone.quaternion);

                            // time is in seconds and wins over frame; a keyframe with neither
                            // keeps AnimationKeyframe's initial time, and only frame numbers raise
                            // maxFrame.
                            if (jsonKeyframes.has("time")) {
                                keyframe.setTime((float) jsonKeyframes.getDouble("time"));
                            } else if (jsonKeyframes.has("frame")) {
                                frameId = jsonKeyframes.getInt("frame");
                                // Frames run at 24 per second: frame 36 gives time 36 / 24 = 1.5
                                // s.
                                keyframe.setTime(frameId / 24f);
                                maxFrame = Math.max(frameId, maxFrame);
                            }

                            Vector3 vector3 = new Vector3();

                            // The rotation array is read first and single-axis keys then overwrite
                            // their component, so rotation [10, 20, 30] with rotationY 45 yields
                            // (10, 45, 30) degrees.
                            if (jsonKeyframes.has("rotation")) {
                                vector3.fromJSONArray(jsonKeyframes.getJSONArray("rotation"));
                            }
                            if (jsonKeyframes.has("rotationX")) {
                                vector3.x = (float) jsonKeyframes.getDouble("rotationX");
                            }
                            if (jsonKeyframes.has("rotationY")) {
                                vector3.y = (float) jsonKeyframes.getDouble("rotationY");
                            }
                            if (jsonKeyframes.has("rotationZ")) {
                                vector3.z = (float) jsonKeyframes.getDouble("rotationZ");
                            }
                            // An all-zero rotation leaves the copied bone quaternion untouched;
                            // otherwise the degrees go through radians into setFromEulerAngles on
                            // that quaternion, unlike offsets below, which are added.
                            if (!vector3.isZero()) {
                                float x = Mathf.toRadians(vector3.x);
                                float y = Mathf.toRadians(vector3.y);
                                float z = Mathf.toRadians(vector3.z);
                                keyframe.quaternion.setFromEulerAngles(x, y, z);
                            }

                            // A fresh vector so rotation components don't carry over into the
                            // offset.
                            vector3 = new Vector3();

                            if (jsonKeyframes.has("offset")) {
                                vector3.fromJSONArray(jsonKeyframes.getJSONArray("offset"));
                            }
                            if (jsonKeyframes.has("offsetX")) {
                                vector3.x = (float) jsonKeyframes.getDouble("offsetX");
                            }
                            if (jsonKeyframes.has("offsetY")) {
                                vector3.y = (float) jsonKeyframes.getDouble("offsetY");
                            }
                            if (jsonKeyframes.has("offsetZ")) {
                                vector3.z = (float) jsonKeyframes.getDouble("offsetZ");
                            }
                            // Offsets are added to the copied bone position, so they are relative
                            // to it: offset [0, 2, 0] on a bone at (1, 1, 0) gives (1, 3, 0).
                            if (!vector3.isZero()) {
                                keyframe.position.add(vector3);
                            }

                            animationKeyframes.add(keyframe);
                        }

                        animationObject.setKeyframes(animationKeyframes.toArray(new AnimationKeyframe[0]));
                        animationObjects.add(animationObject);
                    }
                }

                // Without an explicit duration the largest frame number sets it, so maxFrame 48
                // gives 2 s; keyframes given only by time never lengthen it.
                if (!hasDuration) {
                    animation.setDuration(maxFrame / 24f);
                }

                animation.setAnimationObjects(animationObjects.toArray(new AnimationObject[0]));

                result.add(animation);
            }

            return result.toArray(new Animation[0]);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

}
