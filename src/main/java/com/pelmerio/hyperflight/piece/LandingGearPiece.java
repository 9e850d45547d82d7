/*
 * Landing gear piece that clips its mesh at an optional "Clip" marker and, when retractable,
 * animates retracting and extending for each vehicle view when the gear button is clicked.
 * onCreateAnimation builds one AnimationData per view mesh and stores it in control.tags. The data
 * holds the matched physics wheel and the start values captured by setupAnimationData. animate
 * then builds a ValueAnimation through createAnimation, advances it, and flips the retracted flag
 * once it stops. animationId picks one of three bone animation styles, which all read from and
 * write to the same stored data.
 */
package com.pelmerio.hyperflight.piece;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.animation.OnAnimationListener;
import com.pelmerio.bricks3dengine.animation.ValueAnimation;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class LandingGearPiece extends ConfigurablePiece implements AnimatablePiece {

    /**
     * Written into the "spring" value by reset; the field is public and not final, so changing it
     * changes what later resets store.
     */
    public static byte DEFAULT_SPRING_FACTOR = 50;
    public static byte DEFAULT_DAMPER_FACTOR = 20;

    /**
     * While false, onCreateAnimation returns false at once, so no sound is registered and no
     * animation data is stored.
     */
    private boolean retractable = false;
    /**
     * Selects the animation style used by setupAnimationData and createAnimation: 0 sets nothing
     * up and never animates. Any value other than 1, 2 or 3 also produces no animation.
     */
    private byte animationId;

    public LandingGearPiece(PieceHelper helper) {
        super(helper);
        maxNumberPerVehicle = 4;
    }

    @Override
    public boolean isUsePieceSettings() {
        // Piece settings are offered only when the piece has a marker named "Suspension".
        return getMarkerByName("Suspension") != null;
    }

    public void setRetractable(boolean value) {
        retractable = value;
    }

    public void setAnimationId(byte id) {
        animationId = id;
    }

    @Override
    public Mesh createMesh(Material material) {
        Marker marker = getMarkerByName("Clip");
        if (marker != null) {
            Vector3 center = marker.getCenter();
            // The clipping plane sits 0.01 above the marker center, so a center at y = 2.0 gives a
            // plane through y = 2.01.
            center.y += 0.01f;

            material.setClippingPlanes(new Plane(Vector3.down, center));
            // High precision is requested only when a clip plane is set; without a "Clip" marker
            // the material is passed on unchanged.
            material.setPrecision(Material.Precision.HIGHP);
        }

        return super.createMesh(material);
    }

    @Override
    public boolean onCreateAnimation(VehicleControl control, PieceView pieceView) {
        if (!retractable) return false;

        // The sound is registered under the same id that onDestroyAnimation removes.
        control.activity.soundHandler.addSound("landing_gear_retraction", "sounds/landing_gear_retraction.ogg", true);

        // Keyed by view mesh id so each gear on the vehicle keeps its own state; animate,
        // onDestroyAnimation and isAnimating build the same key.
        String animationDataKey = "animationData-" + pieceView.viewMesh.id;
        // Data that already exists is kept, so the retracted state survives repeated create calls.
        if (!control.tags.containsKey(animationDataKey)) {
            AnimationData animationData = new AnimationData();

            // Wheel.
            for (VehicleWheel wheel : control.vehicle.getWheels()) {
                // The wheel is matched by reference to its tag; if no wheel matches,
                // animationData.wheel stays null.
                if (wheel.getTag() == pieceView) {
                    animationData.wheel = wheel;
                    break;
                }
            }

            setupAnimationData(pieceView, animationData);
            control.tags.put(animationDataKey, animationData);
        }

        return true;
    }

    @Override
    public void onDestroyAnimation(VehicleControl control, PieceView pieceView) {
        String animationDataKey = "animationData-" + pieceView.viewMesh.id;
        // Dropping the data discards the retracted flag, so a later create starts again from the
        // not-retracted state.
        control.tags.remove(animationDataKey);

        control.activity.soundHandler.removeSound("landing_gear_retraction");
    }

    @Override
    public void animate(float deltaTime, VehicleControl control, PieceView pieceView) {
        String animationDataKey = "animationData-" + pieceView.viewMesh.id;
        AnimationData animationData = (AnimationData) control.tags.get(animationDataKey);

        // A click starts a new animation only when none is running, so clicks during motion are
        // ignored.
        if (control.isGearButtonClicked() && animationData.animation == null) {
            animationData.animation = createAnimation(pieceView, animationData);
            // createAnimation can return null (style 0, unknown ids, or a centered gear in style
            // 1). In that case nothing plays and a later click tries again.
            if (animationData.animation != null)
                animationData.animation.play();
        }

        if (animationData.animation != null) {
            animationData.animation.update(deltaTime);

            // Once the animation stops, the flag is flipped so the next run plays in the opposite
            // direction. For example, the first run with retracted false drives t from 0 to 1, and
            // the next run, with retracted true, drives t from 1 to 0.
            if (!animationData.animation.isPlaying()) {
                animationData.retracted = !animationData.retracted;
                animationData.animation = null;
            }
        }
    }

    private void setupAnimationData(final PieceView pieceView, final AnimationData animationData) {
        // Captures start poses and target ranges into animationData.values under names that the
        // matching createAnimation listener reads back.
        switch (animationId) {
            case 0:
                break;
            case 1: {
                Object3D object = pieceView.getAnimationObjectAt(pieceView.piece.getMarkerByName("Strut").boneIndex);
                // Gears on the negative x side get -1, which mirrors the strut rotation applied in
                // the style 1 listener.
                animationData.values.put("flip", pieceView.colliderMesh.position.x < 0 ? -1 : 1);
                // Clones are stored because the listener resets the bone to these values every
                // frame, and it keeps changing the live position and quaternion.
                animationData.values.put("startPosition", object.position.clone());
                animationData.values.put("startQuaternion", object.quaternion.clone());

                float angle = object.quaternion.getEulerAngleAt(2);
                // The range runs from the current z Euler angle to that angle minus Mathf.HALF_PI.
                animationData.values.put("range", new float[] {angle, angle + -Mathf.HALF_PI});
                break;
            }
            case 2:
                for (Marker marker : markers) {
                    // Markers not bound to a bone have nothing to animate.
                    if (marker.boneIndex == -1) continue;

                    Object3D object = pieceView.getAnimationObjectAt(marker.boneIndex);
                    switch (marker.name) {
                        case "Arm1": {
                            // Arm1 turns by the negated angle between its marker direction and
                            // straight down, added to its current z angle.
                            float angle = -marker.getDirection().angleTo(Vector3.down);
                            float angle1 = object.quaternion.getEulerAngleAt(2);
                            animationData.values.put(marker.name, new float[] {angle1, angle1 + angle});
                            break;
                        }
                        case "Arm2":
                            break;
                        case "DoorL":  // Like DoorR
                        case "DoorR": {
                            // -1 for the left door, 1 for the right door.
                            byte direction = (byte) (marker.name.equals("DoorL") ? -1 : 1);
                            float angle = direction * marker.getDirection().angleTo(direction == -1 ? Vector3.left : Vector3.right);
                            float angle1 = object.quaternion.getEulerAngleAt(2);
                            animationData.values.put(marker.name, new float[] {angle1, angle1 - angle});
                            break;
                        }
                        case "Strut": {
                            // The strut travels up by twice the view radius; with y = 0.5 and
                            // radius 0.3 the range is [0.5, 1.1].
                            float scaledRadius = pieceView.getRadius() * 2.0f;
                            float positionY = object.position.y;
                            animationData.values.put(marker.name, new float[]{positionY, positionY + scaledRadius});
                            break;
                        }
                        case "Wheel":
                            break;
                    }
                }
                break;
            // Same setup as style 2, but without the Arm1 and Arm2 entries.
            case 3: {
                for (Marker marker : markers) {
                    if (marker.boneIndex == -1) continue;

                    Object3D object = pieceView.getAnimationObjectAt(marker.boneIndex);
                    switch (marker.name) {
                        case "DoorL":  // Like DoorR
                        case "DoorR": {
                            // -1 for the left door, 1 for the right door.
                            byte direction = (byte) (marker.name.equals("DoorL") ? -1 : 1);
                            float angle = direction * marker.getDirection().angleTo(direction == -1 ? Vector3.left : Vector3.right);
                            float angle1 = object.quaternion.getEulerAngleAt(2);
                            animationData.values.put(marker.name, new float[] {angle1, angle1 - angle});
                            break;
                        }
                        case "Strut": {
                            float scaledRadius = pieceView.getRadius() * 2.0f;
                            float positionY = object.position.y;
                            animationData.values.put(marker.name, new float[]{positionY, positionY + scaledRadius});
                            break;
                        }
                        case "Wheel":
                        default:
                            break;
                    }
                }
                break;
            }
        }
    }

    private Animation createAnimation(final PieceView pieceView, final AnimationData animationData) {
        switch (animationId) {
            case 0:
                return null;
            case 1: {
                // Gears close to the center are not animated.
                if (pieceView.colliderMesh.position.x > -32 && pieceView.colliderMesh.position.x < 32) {
                    return null;
                }

                // For example, a gear at x = 40 animates with flip 1, one at x = -40 animates with
                // flip -1, and one at x = 20 gets no animation.
                final ValueAnimation animation = new ValueAnimation();
                // Runs for 3.0 with quadEaseOut; its value goes from 0 to 1, and the listener maps
                // that to t.
                animation.setDuration(3.0f);
                animation.setEasing(Easing.quadEaseOut);
                animation.setStartValue(0.0f);
                animation.setEndValue(1.0f);

                final Marker strutMarker = pieceView.piece.getMarkerByName("Strut");
                // The strut rotates about a point offset downward by the strut marker's radius,
                // around Vector3.forward.
                final Vector3 pivot = new Vector3(0.0f, -strutMarker.getRadius(), 0.0f);
                animation.setOnAnimationListener(new OnAnimationListener() {
                    @Override
                    public void onAnimationUpdate(float deltaTime) {
                        // When retracted, t is reversed: a current value of 0.25 gives t = 0.75.
                        float t = animationData.retracted ? 1.0f - (float) animation.getCurrentValue() : (float) animation.getCurrentValue();
                        Object3D object = pieceView.getAnimationObjectAt(strutMarker.boneIndex);
                        float[] range = animationData.values.getFloatArray("range");

                        // Restoring the stored start pose before rotateAround makes each frame's
                        // rotation absolute, so it does not build up across updates.
                        object.position.copy((Vector3) animationData.values.get("startPosition"));
                        object.quaternion.copy((Quaternion) animationData.values.get("startQuaternion"));
                        Transform.rotateAround(object, pivot, Vector3.forward, Mathf.lerp(range[0], range[1], t) * animationData.values.getInt("flip"));
                        // The view mesh is refreshed after the bone moves so that the wheel bone's
                        // root transform read below is current.
                        pieceView.updateViewMeshTransform();

                        Marker wheelMarker = pieceView.piece.getMarkerByName("Wheel");
                        final Bone wheelBone = (Bone) pieceView.getAnimationObjectAt(wheelMarker.boneIndex);
                        // The physics wheel's local position follows the animated wheel bone,
                        // mapped through the collider mesh position and rotation.
                        wheelBone.getRootPosition(animationData.wheel.localPosition).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                        wheelBone.getRootQuaternion(animationData.wheel.localQuaternion).premultiply(pieceView.colliderMesh.quaternion);
                        // The suspension up axis is taken from the wheel's new local rotation.
                        animationData.wheel.setUpAxis(new Vector3(0, 1, 0).applyQuaternion(animationData.wheel.localQuaternion));
                        Vector3 rightAxis = new Vector3(-1, 0, 0).applyQuaternion(animationData.wheel.localQuaternion);
                        Transform.worldDirectionToLocal(animationData.wheel.localQuaternion, rightAxis);
                        // The right axis is expressed in the wheel's local frame and its x is
                        // forced non-positive, then turned back with the same rotation.
                        rightAxis.x = -Math.abs(rightAxis.x);
                        rightAxis.applyQuaternion(animationData.wheel.localQuaternion);
                        animationData.wheel.setRightAxis(rightAxis);
                    }
                });

                return animation;
            }
            case 2: {
                ValueAnimation animation = new ValueAnimation();
                animation.setDuration(3.0f);
                animation.setStartValue(0.0f);
                animation.setEndValue(1.0f);

                animation.setOnAnimationListener(new OnAnimationListener() {
                    @Override
                    public void onAnimationUpdate(float deltaTime) {
                        // Same direction rule as style 1: reversed while retracted.
                        float t = animationData.retracted ? 1.0f - (float) animation.getCurrentValue() : (float) animation.getCurrentValue();
                        Marker wheelMarker = null;
                        // Every frame walks all markers and sets each bound bone from t.
                        for (Marker marker : markers) {
                            if (marker.boneIndex == -1) continue;

                            Object3D object = pieceView.getAnimationObjectAt(marker.boneIndex);
                            switch (marker.name) {
                                case "DoorL":
                                case "DoorR": {
                                    float[] range = animationData.values.getFloatArray(marker.name);
                                    // Doors use expoEaseIn, so they move little early in t and
                                    // most near its end.
                                    object.quaternion.rotateZ(Mathf.lerp(range[0], range[1], Easing.expoEaseIn.getInterpolation(t)));
                                    break;
                                }
                                case "Strut": {
                                    float[] range = animationData.values.getFloatArray(marker.name);
                                    // The strut moves linearly in t; Math.min keeps the factor at
                                    // most 1.
                                    object.position.y = Mathf.lerp(range[0], range[1], Math.min(1.0f, t));
                                    break;
                                }
                                case "Arm1": {
                                    float[] range = animationData.values.getFloatArray(marker.name);
                                    // Arm1 finishes within the first third of t: t = 0.2 feeds 0.6
                                    // into quadEaseOut, and any t of at least 1/3 gives 1.
                                    object.quaternion.rotateZ(Mathf.lerp(range[0], range[1], Easing.quadEaseOut.getInterpolation(Math.min(1.0f, t * 3.0f))));
                                    break;
                                }
                                case "Arm2": {
                                    // Arm2 follows its parent by turning by the absolute value of
                                    // the parent's z Euler angle.
                                    float rotationZ = Math.abs(object.getParent().quaternion.getEulerAngleAt(2));
                                    object.quaternion.rotateZ(rotationZ);
                                    break;
                                }
                                case "Wheel":
                                    // Remembered so the wheel can be placed after the loop has
                                    // posed the other bones.
                                    wheelMarker = marker;
                                    break;
                            }
                        }

                        final Bone wheelBone = (Bone) pieceView.getAnimationObjectAt(wheelMarker.boneIndex);
                        // Only the physics wheel's position follows the bone here; unlike style 1,
                        // its rotation and axes are left as they are.
                        wheelBone.getRootPosition(animationData.wheel.localPosition).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                    }
                });

                return animation;
            }
            case 3: {
                // Same as style 2 without the arm bones: only doors and strut move.
                ValueAnimation animation = new ValueAnimation();
                animation.setDuration(3.0f);
                animation.setStartValue(0.0f);
                animation.setEndValue(1.0f);

                animation.setOnAnimationListener(new OnAnimationListener() {
                    @Override
                    public void onAnimationUpdate(float deltaTime) {
                        float t = animationData.retracted ? 1.0f - (float) animation.getCurrentValue() : (float) animation.getCurrentValue();
                        Marker wheelMarker = null;
                        for (Marker marker : markers) {
                            if (marker.boneIndex == -1) continue;

                            Object3D object = pieceView.getAnimationObjectAt(marker.boneIndex);
                            switch (marker.name) {
                                case "DoorL":
                                case "DoorR": {
                                    float[] range = animationData.values.getFloatArray(marker.name);
                                    object.quaternion.rotateZ(Mathf.lerp(range[0], range[1], Easing.expoEaseIn.getInterpolation(t)));
                                    break;
                                }
                                case "Strut": {
                                    float[] range = animationData.values.getFloatArray(marker.name);
                                    object.position.y = Mathf.lerp(range[0], range[1], Math.min(1.0f, t));
                                    break;
                                }
                                case "Wheel":
                                    wheelMarker = marker;
                                    break;
                            }
                        }

                        final Bone wheelBone = (Bone) pieceView.getAnimationObjectAt(wheelMarker.boneIndex);
                        wheelBone.getRootPosition(animationData.wheel.localPosition).transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                    }
                });

                return animation;
            }
        }

        return null;
    }

    /**
     * True while an animation is in progress for this view; it reads the same keyed data as
     * animate.
     */
    public boolean isAnimating(VehicleControl control, PieceView pieceView) {
        String animationDataKey = "animationData-" + pieceView.viewMesh.id;
        AnimationData animationData = (AnimationData) control.tags.get(animationDataKey);
        return animationData.animation != null;
    }

    @Override
    public void reset() {
        super.reset();
        // After the base reset, spring and damper return to their default factors.
        values.put("spring", DEFAULT_SPRING_FACTOR);
        values.put("damper", DEFAULT_DAMPER_FACTOR);
    }

    /**
     * Per-view animation state kept in control.tags for as long as the view's animation exists.
     */
    private static class AnimationData {
        /**
         * Starts false and is flipped after each completed animation; it decides which way t runs.
         */
        private boolean retracted = false;
        /**
         * Non-null only while an animation is running; animate clears it once the animation stops.
         */
        private Animation animation;
        private VehicleWheel wheel;
        /**
         * Named start values and {from, to} ranges captured by setupAnimationData.
         */
        private final ContentValues values = new ContentValues();
    }

}
