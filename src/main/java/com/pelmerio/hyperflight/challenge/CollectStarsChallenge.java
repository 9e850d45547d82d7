/*
 * Runs a star-collecting challenge. Each element becomes a star mesh with a larger glow shell that
 * pulses, and a star is collected when the vehicle's position comes within targetRadius of it.
 * init loads the model, sets up the stars, and registers a pooled burst emitter and a sound under
 * the shared key "bonus_collected". checkElementIteration triggers that emitter and sound, and
 * onDestroy unregisters the sound. animateElements spins each star and fades its glow in and out.
 */
package com.pelmerio.hyperflight.challenge;

import com.pelmerio.bricks3dengine.animation.Easing;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.particle.ParticleEmitter;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class CollectStarsChallenge extends Challenge {
    private final float animationDuration = 1.5f, outlineOpacity = 0.7f;
    private float targetRadius;

    protected CollectStarsChallenge(VehicleControl vehicleControl) {
        super(vehicleControl);
    }

    @Override
    public void init() {
        super.init();

        Object3D root = OBJLoader.load(vehicleControl.activity, "models/challenge/star.obj");
        Geometry geometry = root.getGeometry();
        // The collection radius is 12.5% larger than the star's bounding radius.
        targetRadius = geometry.getBoundingRadius() * 1.125f;

        // Star
        Material material = root.getMaterial();
        material.setFaceCulling(Material.FaceCulling.BACK);
        material.setColor(0xfdd835);

        Object3D stageGroup = vehicleControl.getStageManager().getContainer();

        for (Element element : elements) {
            element.createObject(geometry, material);
            // A random start point in the fade cycle keeps the stars from pulsing in step.
            element.elapsedTime = Mathf.randomFloat(0, animationDuration);

            // Glow
            MeshMaterial glowMaterial = new MeshMaterial(0xd84315);
            // Culling the front faces of the 1.25x copy leaves only its back faces, so the glow
            // shows as a rim around the star.
            glowMaterial.setFaceCulling(Material.FaceCulling.FRONT);
            Mesh glow = new Mesh(geometry, glowMaterial);
            glow.scale.multiply(1.25f);
            // animateElements reads this glow back with getChildAt(1), so it depends on the glow
            // being the object's second child.
            element.object.addChild(glow);

            stageGroup.addChild(element.object);
        }

        // Collected
        ParticleEmitter splashEmitter = new ParticleEmitter();
        splashEmitter.setDistribution(ParticleEmitter.Distribution.SPHERE);
        splashEmitter.setRadius(16);
        splashEmitter.setParticleCount(80);
        splashEmitter.positionSpread.set(16);
        splashEmitter.accelerationSpread.set(50);
        splashEmitter.velocity.set(300);
        splashEmitter.setSize(64, 16);
        splashEmitter.setOpacity(1, 0.6f, 0.1f);
        splashEmitter.setMaxAge(0.8f);
        splashEmitter.setDuration(0.01f);
        splashEmitter.setColor(0xffca28, 0xfb8c00);
        vehicleControl.particleSystems.getTransparentParticleSystem().addPool("bonus_collected", 3, splashEmitter);

        vehicleControl.activity.soundHandler.addSound("bonus_collected", "sounds/bonus_collected.ogg", false);
    }

    @Override
    protected void animateElements(float delta) {
        for (Element element : elements) {
            element.object.rotateY(0.25f * delta);

            // Eases from 0 to 0.7 over 1.5 seconds. The invert flag flips each time a cycle ends,
            // which turns the next cycle into a fade from 0.7 back down to 0.
            float value = Easing.quadEaseInOut.calculate(element.elapsedTime, 0, outlineOpacity, animationDuration);

            Material glowMaterial = element.object.getChildAt(1).getMaterial();
            if (!element.attributes.getBoolean("invert")) {
                glowMaterial.setOpacity(value);
            } else {
                glowMaterial.setOpacity(outlineOpacity - value);
            }

            element.elapsedTime += delta;
            if (element.elapsedTime > animationDuration) {
                element.attributes.put("invert", !element.attributes.getBoolean("invert"));
                element.elapsedTime = 0;
            }
        }
    }

    @Override
    protected boolean checkElementIteration(Element element) {
        // Returning true after removeElement stops the caller's loop over elements, so only one
        // star is collected per frame.
        if (element.object.position.distanceTo(vehicleControl.vehicleMesh.position) <= targetRadius) {
            // Play "collected" sound
            if (vehicleControl.activity.soundHandler.isEnabled()) {
                // The volume is derived from the squared distance to the camera, with 6000 passed
                // as the range.
                float volume = SoundUtils.calculateVolume(element.object.position.distanceToSq(vehicleControl.cameraWorldPosition), 6000);
                vehicleControl.activity.soundHandler.play("bonus_collected", volume);
            }

            // Create "collected" effect
            vehicleControl.particleSystems.getTransparentParticleSystem().triggerEmitter("bonus_collected", element.object.position);

            removeElement(element);

            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        vehicleControl.activity.soundHandler.removeSound("bonus_collected");
    }
}
