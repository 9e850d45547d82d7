package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

/**
 * Sky dome with a colour gradient, a sun, scrolling clouds and an optional night mode with stars
 * and a moon.
 */
public class SkyMaterial extends ShaderMaterial {
    private final Context context;
    /**
     * Cloud UV offset per unit of elapsed time. After 10 time units the offset is 10 * 0.0025 =
     * 0.025.
     */
    private float cloudSpeed = 0.0025F;
    private float elapsedTime = 0;
    private boolean nightMode = false;

    public SkyMaterial(Context context) {
        super("SkyMaterial");
        this.context = context;
        // Created without values. setColors below fills them before hashValue casts the value to
        // float[].
        addUniform("colors", Uniform.Type.fv3);
        addUniform("colorStops", Uniform.Type.fv1);
        addUniform("sunDirection", Uniform.Type.v3, new Vector3(1, 0.75f, 0.5f).normalize());
        // Packed parameters: x = 1 - sun scale, y = cloud UV scale, z = cloud scroll offset, w =
        // star scale.
        addUniform("parameters", Uniform.Type.v4, new Vector4(0, 4, 0, 200));
        addUniform("cloudTexture", Uniform.Type.t);
        // Four colours give COLOR_COUNT 4. The stops must have the same length and rise from 0 to
        // 1, because each pair is used as smoothstep edges.
        setColors(new int[]{0xA0D0F4, 0x0E77C8, 0x003A72, 0x024383}, new float[]{0, 0.25f, 0.75f, 1});
        setCloudTexture(new Texture(context, R.drawable.clouds_1));
        // This stores parameters.x = 0.995. The sun therefore covers directions whose dot product
        // with sunDirection is above 0.995.
        setSunScale(0.005f);
        // Both faces are drawn.
        faceCulling = FaceCulling.NONE;
        precision = Precision.HIGHP;
    }

    /***************************************************************************
     * Public methods.
     ***************************************************************************/

    /**
     * Sets the texture that is displayed as the clouds.
     *
     * @param texture Texture for clouds.
     */
    public void setCloudTexture(Texture texture) {
        // R8 is enough because the shader reads only the .r channel. REPEAT is needed because the
        // cloud UVs plus the scroll offset go beyond 0..1.
        texture.setFormat(Format.R8);
        texture.setWrapMode(WrapMode.REPEAT);
        uniform("cloudTexture").value = texture;
    }

    /**
     * Enable night background.
     *
     * @param value True to enable night background, false to disable it.
     */
    public synchronized void setNightMode(boolean value) {
        // Returning here avoids marking the material for an update when nothing changes.
        if (nightMode == value) {
            return;
        }
        if (value) {
            // The moon texture is created once and stays attached after night mode is turned off.
            if (uniform("moonTexture") == null) {
                Texture texture = new Texture(context, R.drawable.clouds_2);
                texture.setFormat(Format.R8);
                texture.setWrapMode(WrapMode.REPEAT);
                addUniform("moonTexture", Uniform.Type.t, texture);
            }
            // NIGHT_MODE selects the shader branch. nightMode is part of hashValue, so each mode
            // gets its own program.
            defines.put("NIGHT_MODE");
        } else {
            defines.remove("NIGHT_MODE");
        }
        nightMode = value;
        needsUpdate = true;
    }

    /**
     * Sets the background colors.
     *
     * @param colors     Color values.
     * @param colorStops Color stops.
     */
    public synchronized void setColors(int[] colors, float[] colorStops) {
        // colors must hold at least one entry, because the shader reads colors[0] and sizes both
        // arrays with COLOR_COUNT.
        uniform("colors").value = ColorUtils.toFloatArray(colors);
        uniform("colorStops").value = colorStops;
        defines.put("COLOR_COUNT", colors.length);
        needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // Uses the length of the converted float array, padded to three digits, e.g. 12 becomes
        // "012".
        int colorLength = uniform("colors") != null ? ((float[]) uniform("colors").value).length : 0;
        return super.hashValue() + (nightMode ? "t" : "f") + StringUtils.padStart(colorLength, 3, '0');
    }

    /**
     * Set the sun scale.
     *
     * @param value Sun scale.
     */
    public void setSunScale(float value) {
        // The shader recovers the scale as 1.0 - parameters.x, e.g. value 0.005 is stored as x =
        // 0.995.
        Vector4 data = (Vector4) uniform("parameters").value;
        data.x = 1 - value;
    }

    /**
     * Set the cloud scale.
     *
     * @param value Cloud scale.
     */
    public void setCloudScale(float value) {
        Vector4 data = (Vector4) uniform("parameters").value;
        // Multiplies the xz coordinates of the cloud-sphere hit point to give cloud UVs. Larger
        // values repeat the texture more often.
        data.y = value;
    }

    /**
     * Update the cloud animation.
     *
     * @param value Delta time.
     */
    public void update(float value) {
        // The offset comes from the total elapsed time, e.g. 4 time units * 0.0025 = 0.01.
        elapsedTime += value;
        Vector4 data = (Vector4) uniform("parameters").value;
        data.z = elapsedTime * cloudSpeed;
    }

    /**
     * Set star distance.
     *
     * @param value Star distance.
     */
    public void setStarDistance(float value) {
        Vector4 data = (Vector4) uniform("parameters").value;
        // Used as the drawStars scale. Larger values give more, smaller star cells.
        data.w = value;
    }

    /**
     * Sets the sun direction.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param z Z coordinate.
     */
    public void setSunDirection(float x, float y, float z) {
        // Writes in place without normalizing, unlike setSunPosition. The shader compares it by
        // dot product with a unit direction.
        Vector3 direction = (Vector3) uniform("sunDirection").value;
        direction.set(x, y, z);
    }

    /**
     * Sets the sun direction.
     *
     * @param direction Direction.
     */
    public void setSunDirection(Vector3 direction) {
        // Stores the caller's instance itself. Later changes to that vector, or calls to the other
        // setters, affect both.
        uniform("sunDirection").value = direction;
    }

    /**
     * Sets the sun position.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     * @param z Z coordinate.
     */
    public void setSunPosition(float x, float y, float z) {
        ((Vector3) uniform("sunDirection").value).set(x, y, z).normalize();
    }

    /**
     * Sets the sun position.
     *
     * @param position Position.
     */
    public void setSunPosition(Vector3 position) {
        ((Vector3) uniform("sunDirection").value).copy(position).normalize();
    }

    /**
     * Sets the speed of the cloud animation.
     *
     * @param value Cloud speed.
     */
    public void setCloudSpeed(float value) {
        // The offset is elapsed time * speed, so changing the speed shifts the clouds at once
        // rather than from their current position.
        this.cloudSpeed = value;
    }

    /***************************************************************************
     * Called by the engine
     * *************************************************************************/

    @Override
    public synchronized String getVertexShader(Context context) {
        // The cloud sphere has radius 500 and its centre at y = -499.95, so its top lies 0.05
        // above the origin. Looking straight up, the hit distance is 0.05 and the opacity is
        // 0.95^0.25, about 0.99. At the horizon the distance is about 7.07, which makes the
        // opacity close to 0. max(0.0, ...) keeps the sqrt argument from going negative.
        return String.join("\n", "uniform vec3 colors[COLOR_COUNT];",
                "uniform float colorStops[COLOR_COUNT];",
                "uniform vec4 parameters;",

                "out vec2 vUV1;",
                "out vec2 vUV2;",
                "out vec3 vWorldPosition;",
                "out vec3 vSkyColor;",
                "out float vSkyOpacity;",

                "const float cloudHeight = 5.0;", // Cloud height.

                "vec3 intersectRaySphere(vec3 direction, vec3 center, float radius) {",

                // Returns the point where the ray hits the sphere.
                "float b = dot(center, direction);",
                "float c = dot(center, center) - radius * radius;",
                "float t = max(0.0, b*b - c);",
                "return direction * (-b - sqrt(t));",
                "}",

                "void main() {",
                "vUV1 = uv;",
                "vWorldPosition = (modelMatrix * vec4(position, 1.0)).xyz;",
                "vec3 direction = normalize(vWorldPosition);",

                // Calculate background color based on vertical position.
                "vSkyColor = colors[0];",
                "for (int i = 0; i < COLOR_COUNT-1; i++) {",
                "vSkyColor = mix(vSkyColor, colors[i+1], smoothstep(colorStops[i], colorStops[i+1], uv.y));",
                "}",

                 "vec3 intersectionPoint = intersectRaySphere(direction, vec3(0.0, -cloudHeight * 99.99, 0.0), cloudHeight * 100.0);",

                "vSkyOpacity = pow(0.95, pow(length(intersectionPoint), 2.0) * 100.0);", // Distance-based cloud opacity
                "vUV2 = intersectionPoint.xz * parameters.y;", // Cloud UV coordinates.
                "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
                "}"
        );
    }

    @Override
    public synchronized String getFragmentShader(Context context) {
        // Cloud brightness clamp(11 * sunDirection.y) reaches full white once sunDirection.y is at
        // least 1/11, about 0.09. It is black when the sun is at or below the horizon.
        return String.join("\n", "uniform sampler2D cloudTexture;",
                "uniform vec3 color;",
                "uniform vec3 sunDirection;",
                "uniform vec4 parameters;",

                "#ifdef NIGHT_MODE",
                "uniform sampler2D moonTexture;",

                // Hash functions for random generation.
                "float hash(vec3 p) {",
                "p = fract(p * 0.1031);",
                "p += dot(p, p + 19.19);",
                "return fract((p.x + p.y) * p.z);",
                "}",

                // Draws stars in the sky on a planar basis based on hash functions
                "float drawStars(vec3 p, float scale) {",
                "p = p * scale + 0.5;",
                "float brightness = smoothstep(1.0 - 0.05, 1.0, hash(floor(p)));",
                "return smoothstep(0.5, 0.0, length(fract(p) - 0.5)) * brightness;",
                "}",
                "#endif",

                "in vec2 vUV1;",
                "in vec2 vUV2;",
                "in vec3 vWorldPosition;",
                "in vec3 vSkyColor;",
                "in float vSkyOpacity;",

                "void main() {",

                // Gets the cloud texel, faded by distance.
                "float cloud = texture(cloudTexture, vUV2 + parameters.z).r * vSkyOpacity;",

                // Normalizes the world position.
                "vec3 worldPosition = normalize(vWorldPosition);",

                // Calculates the dot product between the normalized world position and the sun direction, resulting in a value between -1.0 and 1.0.
                "float sunDistance = dot(worldPosition, sunDirection);",
                "vec3 outputColor = vSkyColor;",

                "#ifdef NIGHT_MODE",

                "float sunScale = 1.0 - parameters.x;",

                // Limits the sun position between 1.0 and this value, creating a circular shape for the sun.
                "float sun = smoothstep(parameters.x, parameters.x + sunScale * 0.35, sunDistance);",

                // Draws stars at night time.
                "outputColor += drawStars(worldPosition, parameters.w) * vSkyOpacity;",

                // Gets the moon texel.
                "vec3 sunColor = color * 0.7 + (texture(moonTexture, vUV1 * 10.0).r * pow(sun, 20.0)) * 0.3;",
                "#else",

                // Creates a smoothed shape for the sky gradient based on the sun position.
                "float sun = smoothstep(parameters.x, 1.0, sunDistance);",

                // Creates a glow effect at the sun position with the sun color.
                "outputColor = mix(outputColor, color + pow(sun, 20.0), sun);",

                // Gets the sun color.
                "vec3 sunColor = color + pow(sun, 20.0);",
                "#endif",

                // Interpolates sun color with the current output color in sun position, effectively creating a sun in that position.
                "outputColor = mix(outputColor, sunColor, sun);",

                // Cloud brightness depends on the sun elevation.
                "vec3 cloudColor = vec3(clamp(sunDirection.y + sunDirection.y * 10.0, 0.0, 1.0));",

                // Interpolates the cloud color with the current output color in cloud position, effectively creating the clouds in that position.
                "outputColor = mix(outputColor, cloudColor, cloud);",
                "outFragColor = vec4(outputColor, 1.0);",
                "}"
        );
    }

    @Override
    public void onDestroy() {
        // Only the cloud texture is destroyed here.
        if (uniform("cloudTexture") != null) {
            ((Texture) uniform("cloudTexture").value).onDestroy();
        }
    }
}
