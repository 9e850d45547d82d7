/*
 * Animated glitch effect driven by time and a grayscale noise texture. It shifts rows sideways,
 * pulls the red and blue channels apart and can roll the image vertically. It also adds white
 * noise and darkens the image along scanlines.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

public class VideoGlitchPass extends ShaderPass {

    /**
     * A usable context is required here, because createMaterial loads the noise texture from
     * resources.
     */
    public VideoGlitchPass(Context context) {
        super(context);
    }

    public void setVerticalMovement(boolean enabled) {
        // Acts as a 0 or 1 gate in the shader; rolling still happens only while the noise sample
        // exceeds 0.7.
        material.uniform("verticalMovement").value = enabled ? 1.0f : 0.0f;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        Texture texture = new Texture(context, R.drawable.grayscale_noise);
        // Repeat wrapping is needed because the shader samples noise at coordinates such as time *
        // 400, far outside the 0 to 1 range.
        texture.setWrapMode(WrapMode.REPEAT);

        ShaderMaterial material = new ShaderMaterial("VideoGlitchPassMaterial");
        material.addUniform("time", Uniform.Type.f, 0.0f);
        material.addUniform("noiseIntensity", Uniform.Type.f, 0.4f);
        material.addUniform("speed", Uniform.Type.f, 0.05f);
        material.addUniform("verticalMovement", Uniform.Type.f, 0.0f);
        material.addUniform("amplitude", Uniform.Type.f, 0.1f);
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("noiseTexture", Uniform.Type.t, texture);

        // rgbWave is a pixel offset divided by resolution.x, and its step terms add rare 12 px and
        // -18 px jumps when the sine nears its peak. shift = noise^8 * amplitude stays near zero
        // most of the time, e.g. 0.9^8 * 0.1 ≈ 0.043, and it moves red forward and blue back.
        // whiteNoise spans ±noiseIntensity / 2, which is ±0.2 by default. y is first a pixel row,
        // then reused as the wrapped texture coordinate.
        material.setFragmentShader(
                "precision highp float;",

                "uniform float time;",
                "uniform float noiseIntensity;",
                "uniform float speed;",
                "uniform float amplitude;",
                "uniform float verticalMovement;",
                "uniform vec2 resolution;",

                "uniform sampler2D sceneTexture;",
                "uniform sampler2D noiseTexture;",

                "in vec2 vUV;",

                "float noise(vec2 uv) {",
                "return texture(noiseTexture, uv).r;",
                "}",

                "float random(vec2 c) {",
                "return fract(sin(dot(c.xy, vec2(12.9898, 78.233))) * 43758.5453);",
                "}",

                "void main() {",

                "float y = vUV.y * resolution.y;",

                "float rgbWave = (",
                "noise(vec2(y * 0.01, time * 400.0)) * 2.0",
                "* noise(vec2(y * 0.02, time * 200.0)) * 4.0",
                "+ step(0.9995, sin(y * 0.005 + time * 1.6)) * 12.0",
                "+ step(0.9999, sin(y * 0.005 + time * 2.0)) * -18.0",
                ") / resolution.x;",

                "float whiteNoise = (random(vUV + mod(time, 10.0)) * 2.0 - 1.0) * (noiseIntensity * 0.5);",
                "float shift = pow(noise(vec2(speed * time, 2.0 * speed * time / 25.0)), 8.0) * amplitude;",

                "float verticalMovementOn = (1.0 - step(noise(vec2(time * 0.005, 1.0)), 0.7)) * verticalMovement;",
                "float yOffset = abs(sin(time) * 4.0) * verticalMovementOn;",
                "y = mod(vUV.y + yOffset, 1.0);",

                "vec4 finalColor = vec4(",
                "texture(sceneTexture, vec2(vUV.x + rgbWave, y) + shift).r,",
                "texture(sceneTexture, vec2(vUV.x + rgbWave, y)).g,",
                "texture(sceneTexture, vec2(vUV.x + rgbWave, y) - shift).b,",
                "1.0",
                ");",

                "float lineNoise = (sin(vUV.y * 1200.0) + 1.0) / 2.0 * noiseIntensity;",

                "outFragColor = finalColor + whiteNoise - lineNoise;",
                "}");

        return material;
    }
}
