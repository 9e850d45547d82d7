/*
 * Replaces all lights in a scene with a fixed setup and configures a shadow map. Both setupLights
 * overloads first remove every Light child, then add an ambient light and a primary light named
 * PrimaryLight at the shared lightPosition. The Scene overload uses a hemisphere light. The
 * vehicle creator overload uses a directional light plus a point light that follows the active
 * camera. setupShadows looks up PrimaryLight as a HemisphereLight, matching the Scene overload.
 */
package com.pelmerio.hyperflight.app;

import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.ShadowMapRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

public class SceneUtils {
    /**
     * Shared and mutable; lights copy its values, so a change affects only setups made afterwards.
     */
    public static Vector3 lightPosition = new Vector3(0.50f, 0.85f, 0.25f);

    public static void setupLights(Scene scene) {
        removeAllLights(scene);

        AmbientLight ambientLight = new AmbientLight(0x808080);
        ambientLight.setName("AmbientLight");
        scene.addChild(ambientLight);

        HemisphereLight primaryLight = new HemisphereLight(0xCCCCCC, 0x202020, 1f);
        primaryLight.position.copy(lightPosition);
        primaryLight.setName("PrimaryLight");
        scene.addChild(primaryLight);
    }

    public static void setupLights(VehicleCreatorActivity activity) {
        Scene scene = activity.getScene();
        removeAllLights(scene);

        AmbientLight ambientLight = new AmbientLight(0x808080);
        scene.addChild(ambientLight);

        DirectionalLight primaryLight = new DirectionalLight(0xFFFFFF, 0.8f);
        primaryLight.setName("PrimaryLight");
        primaryLight.position.copy(lightPosition);
        scene.addChild(primaryLight);

        // Each matrix update first moves this light to the active camera's position, so it lights
        // whatever the camera faces.
        PointLight secondaryLight = new PointLight(0xFFFFFF, 0.2f) {
            @Override
            public void updateMatrix() {
                this.position.copy(activity.getActiveCamera().position);
                super.updateMatrix();
            }
        };
        secondaryLight.setName("SecondaryLight");
        secondaryLight.setDistance(10000000000f);
        scene.addChild(secondaryLight);
    }

    private static void removeAllLights(Scene scene) {
        // Walks backward so removing a child does not shift the indices still to be visited.
        for (int i = scene.getChildCount() - 1; i >= 0; i--) {
            Object3D child = scene.getChildAt(i);
            if (child instanceof Light) {
                scene.removeChild(child);
            }
        }
    }

    public static void setupShadows(GLRenderer renderer, Object3D targetObject, Vector3 cameraPosition) {
        Scene scene = renderer.getScene();
        // Camera distance from the origin; a camera at (300, 400, 0) gives 500, and the target
        // distance below becomes 250.
        float distance = cameraPosition.length();
        HemisphereLight primaryLight = (HemisphereLight) scene.getChildByName("PrimaryLight");
        // 512 is passed as the map resolution argument, with the camera distance.
        ShadowMapRenderer shadowMapRenderer = new ShadowMapRenderer(primaryLight, 512, distance, 20f, 10000f);
        shadowMapRenderer.setTargetDistance(distance / 2f);
        shadowMapRenderer.setTargetObject(targetObject);
        renderer.setShadowMapRenderer(shadowMapRenderer);
    }
}
