/*
 * Loads a ring model once in init, shares its geometry and a two-color material across every
 * element, and adds each element's object to the stage container. animateElements turns each ring
 * toward the camera and spins its mesh child about Z, so init must run first.
 * checkElementIteration collects a ring when the vehicle is close enough to the ring's center. It
 * then plays a volume-scaled sound if sound is enabled and removes the element. The sound
 * registered in init is removed again in onDestroy.
 */
package com.pelmerio.hyperflight.challenge;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class PassThroughRingsChallenge extends Challenge {
    /**
     * O raio do elemento-alvo.
     */
    private float targetRadius;

    public PassThroughRingsChallenge(VehicleControl vehicleControl) {
        super(vehicleControl);
    }

    /**
     * Inicializa este desafio.
     */
    @Override
    public void init() {
        super.init();

        Object3D ringObject = OBJLoader.load(vehicleControl.activity, "models/challenge/ring.obj");

        Geometry ringGeometry = ringObject.getGeometry();
        // The shrink to 90% means the vehicle must pass somewhat inside the ring's outer extent;
        // for example, a bounding radius of 10 gives a collection distance of 9.
        targetRadius = ringGeometry.getBoundingRadius() * 0.9f;

        MeshLambertMaterial material = (MeshLambertMaterial) ringObject.getMaterial();
        material.setTexture(DataTexture.fromColors(new int[]{0xFFE0E0E0, 0xFFF54336}));

        Object3D stageObject = vehicleControl.getStageManager().getContainer();

        for (Element element : elements) {
            element.createObject(ringGeometry, material);
            stageObject.addChild(element.object);
        }

        // Carregar os sons do desafio:
        vehicleControl.activity.soundHandler.addSound("bonus_collected", "sounds/bonus_collected.ogg", false);
    }

    @Override
    protected void animateElements(float timeDelta) {
        for (Element element : elements) {
            element.object.lookAt(vehicleControl.cameraWorldPosition);
            // Child 0 is the mesh added by Element.createObject, so the spin happens inside the
            // parent while lookAt keeps the parent facing the camera.
            Object3D mesh = element.object.getChildAt(0);
            mesh.rotateZ(timeDelta * -0.25f);
        }
    }

    @Override
    protected boolean checkElementIteration(Element element) {
        float distance = element.object.position.distanceTo(vehicleControl.vehicleMesh.position);
        // The test uses the plain distance between centers, so passing near the ring's middle from
        // any side counts as collected.
        if (distance <= targetRadius) {
            if (vehicleControl.activity.soundHandler.isEnabled()) {
                float soundVolume = SoundUtils.calculateVolume(
                        element.object.position.distanceToSq(vehicleControl.cameraWorldPosition),
                        6000f
                );
                vehicleControl.activity.soundHandler.play("bonus_collected", soundVolume);
            }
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
