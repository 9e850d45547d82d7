/*
 * Renders a water surface, optionally lifting each vertex by an average of sine waves. Lighting
 * combines diffuse and specular sun light, with a surface normal from two scrolling samples of a
 * normal map and a reflectance that rises toward grazing view angles. When foam is enabled, two
 * depth maps brighten the color where their depths are close. In mask mode the shader outputs a
 * single flat color instead. The vec4 "parameters" uniform packs texture scale, inverse foam
 * strength, accumulated time and wave height. Wave data and defines are applied in
 * onCompileShader, and hashValue keys on foam, wave count and mask.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

public class WaterMaterial extends ShaderMaterial implements MaskMaterial.OnSetMaskListener {
    /**
     * Read only by onCompileShader and hashValue, which turn it into defines and the "waves"
     * uniform.
     */
    private WaterMesh.Wave[] waves;
    /**
     * Mirrors the MASK define and is part of hashValue.
     */
    private boolean mask = false;
    private final boolean enableFoam;

    public WaterMaterial(Context context, boolean foam) {
        super("WaterMaterial");

        // Foam needs both the caller's request and GL_OES_depth_texture support; without either,
        // the depth uniforms and ENABLE_FOAM are never added.
        enableFoam = foam && GLCapabilities.supportsExtension("GL_OES_depth_texture");
        color = 0xC6FF;

        Texture normalMap = new Texture(context, R.drawable.water_normalmap);
        normalMap.setFormat(Format.RGB8);
        normalMap.setFlipY(false);
        normalMap.setWrapMode(WrapMode.REPEAT);

        addUniform("normalMap", Uniform.Type.t, normalMap);
        addUniform("sunDirection", Uniform.Type.v3, new Vector3());
        addUniform("sunColor", Uniform.Type.c, 0xFFFFFF);
        addUniform("parameters", Uniform.Type.v4, new Vector4());

        setTextureScale(1f);
        // Must come after enableFoam is assigned, since setFoamStrength returns early when foam is
        // off, leaving parameters.y at 0.
        setFoamStrength(0.0015f);
        setWaveHeight(1.0f);

        if (enableFoam) {
            addUniform("depthMap1", Uniform.Type.t);
            addUniform("depthMap2", Uniform.Type.t);
            defines.put("ENABLE_FOAM");
        }

        faceCulling = FaceCulling.NONE;
        precision = Precision.HIGHP;
    }

    public WaterMaterial(Context context) {
        this(context, false);
    }

    public void setWaves(WaterMesh.Wave[] waves) {
        this.waves = waves;
    }

    public void setSunColor(int color) {
        uniform("sunColor").value = color;
    }

    public void setSunDirection(float x, float y, float z) {
        ((Vector3) uniform("sunDirection").value).set(x, y, z);
    }

    public void setSunDirection(Vector3 direction) {
        // Stores the caller's vector itself, so later setSunDirection(x, y, z) or setSunPosition
        // calls modify that same object.
        uniform("sunDirection").value = direction;
    }

    public void setSunPosition(float x, float y, float z) {
        ((Vector3) uniform("sunDirection").value).set(x, y, z).normalize();
    }

    public void setSunPosition(Vector3 position) {
        ((Vector3) uniform("sunDirection").value).copy(position).normalize();
    }

    public boolean isEnableFoam() {
        return enableFoam;
    }

    public void setDepthTexture1(DepthTexture texture) {
        // Without foam the depth uniforms don't exist, so the early return avoids dereferencing a
        // missing uniform.
        if (!enableFoam) return;
        uniform("depthMap1").value = texture;
    }

    public void setDepthTexture2(DepthTexture texture) {
        if (!enableFoam) return;
        uniform("depthMap2").value = texture;
    }

    public void setTextureScale(float scale) {
        ((Vector4) uniform("parameters").value).x = scale;
    }

    public void setFoamStrength(float foamStrength) {
        if (!enableFoam) return;
        ((Vector4) uniform("parameters").value).y = 1f / foamStrength;
    }

    public void update(float delta) {
        ((Vector4) uniform("parameters").value).z += delta;
    }

    public void setWaveHeight(float waveHeight) {
        ((Vector4) uniform("parameters").value).w = waveHeight;
    }

    @Override
    public void setMask(boolean enabled) {
        this.mask = enabled;
        if (enabled) {
            defines.put("MASK");
        } else {
            defines.remove("MASK");
        }
        // The define changed, so the shader must be rebuilt; in mask mode the fragment shader
        // writes vec4(0, 1, 1, 1) and none of the lighting uniforms are declared.
        needsUpdate = true;
    }

    @Override
    public String getVertexShader(Context context) {
        // With waves, y is replaced by the sum over waves of sin(dot(zw, uv) * x + time * y). That
        // sum is divided by the wave count, times waveHeight, plus waveHeight, so the height
        // ranges from 0 to 2 * waveHeight. Diffuse light is ambient plus the sun direction's y,
        // capped at 1 per channel.
        return String.join("\n",
            // Uniforms.
            "uniform vec4 parameters;",
            "#ifndef MASK",
            "uniform vec3 sunDirection;",
            "uniform vec3 color;",
            "uniform vec3 ambientLightColor;",
            "out vec3 vWaterColor;",
            "out vec3 vDiffuseLight;",
            "#endif",
            "#ifdef WAVE_COUNT",
            "uniform vec4 waves[WAVE_COUNT];",
            "float getHeightAt(vec2 pos, float time, float waveHeight) {",
            "float height = 0.0;",
            "for (int i = 0; i < WAVE_COUNT; i++) {",
            "height += sin(dot(waves[i].zw, pos) * waves[i].x + time * waves[i].y);",
            "}",
            "return height * INV_WAVE_COUNT * waveHeight + waveHeight;",
            "}",
            "#endif",
            "out vec2 vUV;",
            "out vec3 vWorldPosition;",

            // Includes.
            "#include <fog_pars>",
            "void main() {",
            "vUV = uv;",
            "vec4 transformedPos = vec4(position, 1.0);",
            "#ifdef WAVE_COUNT",
            "transformedPos.y = getHeightAt(uv, parameters.z, parameters.w);",
            "#endif",
            "vWorldPosition = (modelMatrix * transformedPos).xyz;",
            "vec4 mvPosition = modelViewMatrix * transformedPos;",
            "#ifndef MASK",
            "vDiffuseLight = vec3(min(ambientLightColor + sunDirection.y, 1.0));",
            "vWaterColor = vDiffuseLight * color;",
            "#endif",
            "#include <fog_vert>",
            "gl_Position = projectionMatrix * mvPosition;",
            "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        // Two normal-map samples at half and full scale scroll in opposite directions. They are
        // remapped to -1..1, summed, and swizzled to rbg so the map's blue channel becomes the up
        // axis. Reflectance is 0.25 + 0.75 * (1 - theta): 0.25 looking straight down the normal, 1
        // at grazing angles.
        return String.join("\n",
            // Uniforms.
            "#ifndef MASK",
            "uniform sampler2D normalMap;",
            "uniform float opacity;",
            "uniform vec3 sunDirection;",
            "uniform vec4 parameters;",
            "uniform vec3 sunColor;",
            "#ifdef ENABLE_FOAM",
            "uniform sampler2D depthMap1;",
            "uniform sampler2D depthMap2;",
            "uniform vec2 resolution;",
            "uniform vec2 cameraNearFar;",
            "#endif",
            "in vec3 vWorldPosition;",
            "in vec2 vUV;",
            "in vec3 vWaterColor;",
            "in vec3 vDiffuseLight;",

            // Includes.
            "#include <utils>",
            "#include <fog_pars>",

            "const float reflectivity = 0.25;",
            "vec3 getSurfaceNormal(vec2 uv, float time) {",
            "vec2 uv1 = (uv * 0.5) + (time * 0.050);",
            "vec2 uv2 = (uv * 1.0) - (time * 0.025);",
            "vec3 normalColor1 = texture(normalMap, uv1).rgb * 2.0 - 1.0;",
            "vec3 normalColor2 = texture(normalMap, uv2).rgb * 2.0 - 1.0;",
            "return normalize((normalColor1 + normalColor2).rbg);",
            "}",
            "vec3 computeSpecularLight(const vec3 surfaceNormal, const vec3 cameraDirection, const float shininess) {",
            "vec3 reflection = normalize(reflect(-sunDirection, surfaceNormal));",
            "float direction = max(dot(cameraDirection, reflection), 0.0);",
            "return pow(direction, shininess) * sunColor;",
            "}",
            "#endif",

            "void main() {",
            "#ifdef MASK",
            "outFragColor = vec4(0.0, 1.0, 1.0, 1.0);",
            "#else",
            "vec3 surfaceNormal = getSurfaceNormal(vUV * parameters.x, parameters.z);",
            "vec3 cameraDirection = normalize(cameraPosition - vWorldPosition);",
            "vec3 specularLight = computeSpecularLight(surfaceNormal, cameraDirection, 100.0);",
            "float theta = max(dot(cameraDirection, surfaceNormal), 0.0);",
            "float reflectance = reflectivity + (1.0 - reflectivity) * (1.0 - theta);",
            "vec4 outputColor = vec4(mix(sunColor * theta * vWaterColor, vWaterColor + specularLight, reflectance), opacity);",
            "#ifdef ENABLE_FOAM",
            "vec2 screenCoord = gl_FragCoord.xy / resolution;",
            "float depth1 = readDepth(depthMap1, screenCoord, cameraNearFar.x, cameraNearFar.y);",
            "float depth2 = readDepth(depthMap2, screenCoord, cameraNearFar.x, cameraNearFar.y);",
            "float depthDifference = depth1 - depth2;",
            "float falloff = 1.0 - (depthDifference * parameters.y) + 0.5;",
            "float edge = pow(clamp(0.5 * falloff, 0.0, 1.0), 0.5);",
            "outputColor.rgb = mix(outputColor.rgb, vDiffuseLight, edge);",
            "#endif",
            "#include <fog_frag>",
            "outFragColor = outputColor;",
            "#endif",
            "}");
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (waves != null) {
            defines.put("WAVE_COUNT", waves.length);
            defines.put("INV_WAVE_COUNT", 1f / waves.length);

            // Four floats per wave in the order the shader reads them: x wavelength, y speed, zw
            // direction.
            final float[] data = new float[waves.length * 4];
            for (int i = 0; i < waves.length; i++) {
                final WaterMesh.Wave wave = waves[i];
                final int dataOffset = i * 4;
                data[dataOffset] = wave.wavelength;
                data[dataOffset + 1] = wave.speed;
                data[dataOffset + 2] = wave.direction.x;
                data[dataOffset + 3] = wave.direction.y;
            }
            addUniform("waves", Uniform.Type.fv4, data);
        }
    }

    @Override
    public String hashValue() {
        // For example, foam on, 4 waves and no mask append "t4f".
        return super.hashValue() + (enableFoam ? 't' : 'f') + (waves != null ? waves.length : 0) + (!mask ? 'f' : 't');
    }

    @Override
    public void onDestroy() {
        if (uniform("normalMap") != null) {
            ((Texture) uniform("normalMap").value).onDestroy();
        }
        setDepthTexture1(null);
        setDepthTexture2(null);
    }
}
