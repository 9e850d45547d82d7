/*
 * Shifts brightness and then scales contrast for each pixel in a fragment shader, keeping alpha;
 * both settings are float uniforms changed through the setters.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Brightness and contrast effect.
 */
public class BrightContrastPass extends ShaderPass {

    public BrightContrastPass(float brightness, float contrast) {
        // The material ignores its context, so null is passed.
        super(null);
        setBrightness(brightness);
        setContrast(contrast);
    }

    public void setBrightness(float brightness) {
        material.uniform("brightness").value = brightness;
    }

    public void setContrast(float contrast) {
        material.uniform("contrast").value = contrast;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial shaderMaterial = new ShaderMaterial("BrightContrastPassMaterial");

        // Brightness is added and clamped to 0..1 first; contrast then scales around 0.5 by
        // contrast plus 1, limited to 0.5..2, and the result is not clamped. For example, with
        // contrast 3 the factor is capped at 2, so 0.9 becomes 1.3; with -1 the factor is 0.5, so
        // 0.9 becomes 0.7.
        shaderMaterial.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform float brightness;",
                "uniform float contrast;",
                "in vec2 vUV;",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "textureColor.rgb = clamp(textureColor.rgb + brightness, 0.0, 1.0);",
                "textureColor.rgb = (textureColor.rgb - 0.5) * clamp(contrast + 1.0, 0.5, 2.0) + 0.5;",
                "outFragColor = textureColor;",
                "}"
        );

        shaderMaterial.addUniform("sceneTexture", Uniform.Type.t);
        // Zero for both leaves the image unchanged.
        shaderMaterial.addUniform("brightness", Uniform.Type.f, 0.0f);
        shaderMaterial.addUniform("contrast", Uniform.Type.f, 0.0f);

        return shaderMaterial;
    }

}
