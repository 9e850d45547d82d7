/*
 * Runs a floating-target challenge. Each element becomes a textured target mesh with a kinematic
 * sphere body in the physics world, which bobs up and down and turns to face the camera. The body
 * carries its element as its tag, so a gun hit reported through onTargetHit can be matched to that
 * element. A hit plays a sound, fires a pooled star burst and removes the element. init registers
 * that sound and emitter under "target_hit", onTargetHit triggers them, and onDestroy unregisters
 * the sound.
 */
package com.pelmerio.hyperflight.challenge;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.particle.ParticleSystem;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.hyperflight.piece.ColliderShape;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class DestroyFloatingTargetsChallenge extends Challenge {
    private final short verticalOffset = 256;
    private final float animationDuration = 2.5f;
    private final Vector3 tmpVector = new Vector3();

    protected DestroyFloatingTargetsChallenge(VehicleControl vehicleControl) {
        super(vehicleControl);
    }

    @Override
    public void init() {
        super.init();

        Object3D root = OBJLoader.load(vehicleControl.activity, "models/challenge/floating_target.obj");

        // Target
        Object3D targetObject = root.getChildByName("Model");
        Geometry geometry = targetObject.getGeometry();
        MeshLambertMaterial material = (MeshLambertMaterial) targetObject.getMaterial();
        // The model's material samples a small texture built from these four colour values.
        material.setTexture(DataTexture.fromColors(
                -12232092,
                -2039584,
                -703690,
                -1));

        // Marker
        Object3D markerObject = root.getChildByName("Marker");
        // The Marker child only supplies the collision radius. One SphereShape of that radius is
        // shared by every target body.
        float markerRadius = markerObject.getGeometry().getBoundingRadius();

        Object3D containerObject = vehicleControl.getStageManager().getContainer();
        // The mass is computed from the geometry of the visible model.
        float mass = ColliderShape.computeMass(geometry);
        SphereShape sphereShape = new SphereShape(markerRadius);

        for (Element element : elements) {
            element.createObject(geometry, material);
            element.elapsedTime = Mathf.randomFloat(0, animationDuration);
            containerObject.addChild(element.object);

            element.body = new Body();
            element.body.setTag(element);
            element.body.setMass(mass);
            // Kinematic, so the physics step doesn't move the body. animateElements sets its
            // position and rotation directly, and the mesh is attached through setVisualObject.
            element.body.setType(Body.Type.KINEMATIC);
            element.body.addShape(sphereShape);
            element.body.setVisualObject(element.object);
            vehicleControl.physicsManager.world.addBody(element.body);
        }

        // Hit
        ParticleEmitter splashEmitter = new ParticleEmitter();
        splashEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        splashEmitter.setSprite(ParticleSystem.Sprite.STAR);
        splashEmitter.setRadius(16);
        splashEmitter.setParticleCount(80);
        splashEmitter.positionSpread.set(16);
        splashEmitter.accelerationSpread.set(50);
        splashEmitter.velocity.set(300);
        splashEmitter.setSize(32, 64);
        splashEmitter.setOpacity(1, 0.8f, 0.2f);
        splashEmitter.setMaxAge(0.8f);
        splashEmitter.setDuration(0.01f);
        splashEmitter.setColor(0xff444444);
        splashEmitter.setColorSpread(1.0f);
        vehicleControl.particleSystems.getTransparentParticleSystem().addPool("target_hit", 3, splashEmitter);

        vehicleControl.activity.soundHandler.addSound("target_hit", "sounds/target_hit.ogg", false);
    }

    @Override
    protected void animateElements(float delta) {
        for (Element element : elements) {
            // Look at camera
            tmpVector.copy(vehicleControl.cameraWorldPosition);
            // Using the target's own height for the camera point keeps the look direction
            // horizontal, so the target only turns about the vertical axis.
            tmpVector.y = element.body.position.y;
            element.body.quaternion.lookAt(tmpVector.sub(element.body.position).normalize());

            // Bobs 256 units over 2.5 seconds: up from startPosition.y to startPosition.y + 256,
            // then back down once invert flips. The random start phase set in init keeps the
            // targets out of step.
            float value = Easing.quadEaseInOut.calculate(element.elapsedTime, 0, verticalOffset, animationDuration);
            if (!element.attributes.getBoolean("invert")) {
                element.body.position.y = element.startPosition.y + value;
            } else {
                element.body.position.y = element.startPosition.y + verticalOffset - value;
            }

            element.elapsedTime += delta;
            if (element.elapsedTime > animationDuration) {
                element.attributes.put("invert", !element.attributes.getBoolean("invert"));
                element.elapsedTime = 0;
            }
        }
    }

    @Override
    public void onTargetHit(Element target, GunPiece gunPiece) {
        // A target that has already been removed is ignored, so a second hit on it does nothing.
        if (!elements.contains(target)) {
            return;
        }
        // Play "target hit" sound
        if (vehicleControl.activity.soundHandler.isEnabled()) {
            float volume = SoundUtils.calculateVolume(
                    target.object.position.distanceTo(vehicleControl.cameraWorldPosition),
                    8000, 0.3f);
            vehicleControl.activity.soundHandler.play("target_hit", volume);
        }

        // Trigger "target hit" particle emitter
        vehicleControl.particleSystems.getTransparentParticleSystem().triggerEmitter("target_hit", target.object.position);

        removeElement(target);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vehicleControl.activity.soundHandler.removeSound("target_hit");
    }
}
