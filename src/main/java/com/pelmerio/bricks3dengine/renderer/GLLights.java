/*
 * Gathers the scene's lights and packs them into flat float arrays for shader uniforms, plus
 * per-type counts for shader defines. Lights are queued with add and stay until clear is called.
 * setup then rebuilds every array each frame, in list order, with camera-relative positions and
 * directions. When the per-type counts change, setup forces the scene's materials to update, and
 * onCompileShader writes those counts as defines. So setup must run before programs are compiled
 * for the counts to be current.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.PointLight;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;

public class GLLights {

    private final Vector3 tmpVector = new Vector3();
    private final ArrayList<Light> lights = new ArrayList<>();

    /**
     * Holds the sum of all ambient lights as one RGB value in the 0..1 range per unit of
     * intensity.
     */
    protected final float[] ambientLightColor = new float[3];

    protected byte directionalLightCount = 0;
    protected float[] directionalLightColor;
    protected float[] directionalLightDirection;

    protected byte pointLightCount = 0;
    protected float[] pointLightColor;
    protected float[] pointLightPosition;

    protected byte spotLightCount = 0;
    protected float[] spotLightColor;
    protected float[] spotLightPosition;
    protected float[] spotLightDirection;
    protected float[] spotLightConePenumbra;

    protected byte hemisphereLightCount = 0;
    protected float[] hemisphereLightUpperColor;
    protected float[] hemisphereLightLowerColor;
    protected float[] hemisphereLightDirection;

    /**
     * Capacity of each light type's arrays, counted in lights rather than floats. It only grows,
     * so it is always at least the matching count, and entries past the count keep stale data.
     */
    protected byte directionalLightBufferSize = 0;
    protected byte pointLightBufferSize = 0;
    protected byte spotLightBufferSize = 0;
    protected byte hemisphereLightBufferSize = 0;

    /**
     * Add light to a list.
     *
     * @param light Light.
     */
    public void add(Light light) {
        lights.add(light);
    }

    /**
     * Compute the color or position of the various types of light and put them in their respective uniform arrays.
     *
     * @param scene  Scene.
     * @param camera Camera.
     */
    public void setup(Scene scene, Camera camera) {
        // Counts and the ambient sum are reset but the arrays are kept, so each frame overwrites
        // slots from index 0.
        ambientLightColor[0] = 0.0f;
        ambientLightColor[1] = 0.0f;
        ambientLightColor[2] = 0.0f;

        directionalLightCount = 0;
        pointLightCount = 0;
        hemisphereLightCount = 0;
        spotLightCount = 0;

        // A light's index within its type follows its position in the list, so adding the same
        // light twice fills two slots.
        for (Light light : lights) {
            int color = light.getColor();
            float intensity = light.getIntensity();

            if (light instanceof AmbientLight) {
                // 0.003921569 is 1/255, mapping a 0..255 channel to 0..1 before scaling. For
                // example, red 255 at intensity 0.5 adds 0.5.
                ambientLightColor[0] += Color.red(color) * 0.003921569f * intensity;
                ambientLightColor[1] += Color.green(color) * 0.003921569f * intensity;
                ambientLightColor[2] += Color.blue(color) * 0.003921569f * intensity;
            } else if (light instanceof DirectionalLight) {
                // Grows by one light only when the next slot does not exist yet. With count 0 and
                // size 0 the arrays get 3 floats each; with count 2 and size 3 nothing grows.
                if (directionalLightCount + 1 - directionalLightBufferSize > 0) {
                    directionalLightColor = ArrayUtils.addAll(directionalLightColor, new float[3]);
                    directionalLightDirection = ArrayUtils.addAll(directionalLightDirection, new float[3]);
                    directionalLightBufferSize++;
                }

                // Writes three floats at offset count*3, so light n occupies indices 3n to 3n+2.
                ColorUtils.toFloatArray(color, directionalLightColor, directionalLightCount * 3, intensity);
                light.getWorldDirection(camera).toArray(directionalLightDirection, directionalLightCount * 3);

                directionalLightCount++;
            } else if (light instanceof PointLight) {
                if (pointLightCount + 1 - pointLightBufferSize > 0) {
                    pointLightColor = ArrayUtils.addAll(pointLightColor, new float[3]);
                    pointLightPosition = ArrayUtils.addAll(pointLightPosition, new float[4]);
                    pointLightBufferSize++;
                }

                ColorUtils.toFloatArray(color, pointLightColor, pointLightCount * 3, intensity);
                // The world position is moved into camera space by the camera's inverse matrix.
                // The stride is 4 because the fourth float carries the inverse distance.
                tmpVector.setFromMatrixPosition(light.matrix).applyMatrix4(camera.inverseMatrix).toArray(pointLightPosition, pointLightCount * 4);
                // Holds 1/distance, so a distance of 10 stores 0.1. A distance of 0 gives float
                // infinity rather than an exception.
                pointLightPosition[pointLightCount * 4 + 3] = 1.0f / ((PointLight) light).getDistance();

                pointLightCount++;
            } else if (light instanceof HemisphereLight) {
                if (hemisphereLightCount + 1 - hemisphereLightBufferSize > 0) {
                    hemisphereLightUpperColor = ArrayUtils.addAll(hemisphereLightUpperColor, new float[3]);
                    hemisphereLightLowerColor = ArrayUtils.addAll(hemisphereLightLowerColor, new float[3]);
                    hemisphereLightDirection = ArrayUtils.addAll(hemisphereLightDirection, new float[3]);
                    hemisphereLightBufferSize++;
                }

                HemisphereLight hemisphereLight = (HemisphereLight) light;
                // Both hemisphere colours are scaled by the same intensity.
                ColorUtils.toFloatArray(hemisphereLight.getUpperColor(), hemisphereLightUpperColor, hemisphereLightCount * 3, intensity);
                ColorUtils.toFloatArray(hemisphereLight.getLowerColor(), hemisphereLightLowerColor, hemisphereLightCount * 3, intensity);
                light.getWorldDirection(camera).toArray(hemisphereLightDirection, hemisphereLightCount * 3);

                hemisphereLightCount++;
            } else if (light instanceof SpotLight) {
                if (spotLightCount + 1 - spotLightBufferSize > 0) {
                    spotLightColor = ArrayUtils.addAll(spotLightColor, new float[3]);
                    spotLightPosition = ArrayUtils.addAll(spotLightPosition, new float[4]);
                    spotLightDirection = ArrayUtils.addAll(spotLightDirection, new float[3]);
                    // Two floats per spot light hold the cosines of the outer cone angle and of
                    // the inner, penumbra-reduced angle.
                    spotLightConePenumbra = ArrayUtils.addAll(spotLightConePenumbra, new float[2]);
                    spotLightBufferSize++;
                }

                SpotLight spotLight = (SpotLight) light;
                ColorUtils.toFloatArray(color, spotLightColor, spotLightCount * 3, intensity);
                tmpVector.setFromMatrixPosition(light.matrix).applyMatrix4(camera.inverseMatrix).toArray(spotLightPosition, spotLightCount * 4);
                spotLightPosition[spotLightCount * 4 + 3] = 1.0f / ((SpotLight) light).getDistance();
                light.getWorldDirection(camera).toArray(spotLightDirection, spotLightCount * 3);
                // Cosines are stored so the shader can compare them against a dot product. An
                // angle of PI/3 with penumbra 0.5 gives 0.5 for the cone and cos(PI/6), about
                // 0.866, for the inner edge.
                spotLightConePenumbra[spotLightCount * 2] = (float) Math.cos(spotLight.getAngle());
                spotLightConePenumbra[spotLightCount * 2 + 1] = (float) Math.cos(spotLight.getAngle() * (1.0f - spotLight.getPenumbra()));
                spotLightCount++;
            }
        }

        // The hash reflects only the per-type counts, so moving or recolouring lights never
        // triggers a material update.
        String hash = hashValue();

        if (!scene._lightsHash.equals(hash)) {
            // An empty stored hash means the scene has not been set up before, so the first setup
            // only records the hash.
            if (!scene._lightsHash.isEmpty()) {
                scene.forceMaterialsUpdate();
            }

            scene._lightsHash = hash;
        }
    }

    /**
     * Inject the light count definitions from the active lights into the shader that will be compiled.
     *
     * @param defines Defines.
     */
    public void onCompileShader(Defines defines) {
        // A type with zero lights adds no define, so shaders can test whether the define exists to
        // skip that light type.
        if (directionalLightCount > 0) {
            defines.put("DIRECTIONAL_LIGHT_COUNT", directionalLightCount);
        }
        if (pointLightCount > 0) {
            defines.put("POINT_LIGHT_COUNT", pointLightCount);
        }
        if (hemisphereLightCount > 0) {
            defines.put("HEMISPHERE_LIGHT_COUNT", hemisphereLightCount);
        }
        if (spotLightCount > 0) {
            defines.put("SPOT_LIGHT_COUNT", spotLightCount);
        }
    }

    /**
     * Clear the light list.
     */
    public void clear() {
        lights.clear();
    }

    /**
     * Get an identifier unique to the current count of various types of light scattered in the scene.
     * When the count change in the scene's lights, the programs of the materials need to be recompiled.
     *
     * @return Hash value.
     */
    public String hashValue() {
        // Two directional lights and one point light give "2_1_0_0".
        return directionalLightCount + "_" + pointLightCount + "_" + hemisphereLightCount + "_" + spotLightCount;
    }
}
