/*
 * Blurs the frame by averaging each pixel over a square of neighbours, stepping one texel at a
 * time using the resolution uniform. The radius uniform sets the square's size, and the centre
 * pixel's alpha is kept.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Box blur effect.
 */
public class BoxBlurPass extends ShaderPass {

    /**
     * @param radius blur radius.
     */
    public BoxBlurPass(int radius) {
        // The material ignores its context, so null is passed.
        super(null);
        setRadius(radius);
    }

    public void setRadius(int radius) {
        // The shader uses half the radius, truncated, as its reach. For example 4 or 5 give a 5 by
        // 5 square of 25 samples, while 1 gives one sample and so no blur.
        material.uniform("radius").value = radius;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial shaderMaterial = new ShaderMaterial("BoxBlurPassMaterial");

        shaderMaterial.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec2 resolution;",
                "uniform int radius;",
                "in vec2 vUV;",
                "void main() {",
                "vec4 outputColor = texture(sceneTexture, vUV);",
                "int offset = int(float(radius) * 0.5);",
                "float count = 0.0;",
                "vec2 invResolution = 1.0 / resolution;",
                "outputColor.rgb = vec3(0.0);",
                "int i, j;",
                "for (i = -offset; i <= offset; i++) {",
                "for (j = -offset; j <= offset; j++) {",
                "vec2 uv = vUV + vec2(i, j) * invResolution;",
                "outputColor.rgb += texture(sceneTexture, uv).rgb;",
                "count += 1.0;",
                "}",
                "}",
                "outFragColor = vec4(outputColor.rgb / count, outputColor.a);",
                "}"
        );

        shaderMaterial.addUniform("sceneTexture", Uniform.Type.t);
        // Default of 4 is replaced by the constructor's value.
        shaderMaterial.addUniform("radius", Uniform.Type.i, 4);

        return shaderMaterial;
    }

}
