/*
 * Shader pass that keeps only pixels brighter than a threshold. It weights red, green and blue by
 * 0.2125, 0.7154 and 0.0721, and every other pixel becomes transparent black.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class LuminancePass extends ShaderPass {
    public LuminancePass() {
        super(null);
    }

    /**
     * The smoothstep spans threshold to threshold + 0.01. With 0.5, a luminance of 0.3 gives
     * vec4(0.0), while 0.52 keeps the full color.
     */
    public void setThreshold(float threshold) {
        material.uniform("threshold").value = threshold;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("LuminancePassMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform float threshold;",

                "in vec2 vUV;",

                "const vec3 weight = vec3(0.2125, 0.7154, 0.0721);",

                "void main() {",

                "vec4 textureColor = texture(sceneTexture, vUV);",
                "float luminance = dot(textureColor.rgb, weight);",
                "float alpha = smoothstep(threshold, threshold + 0.01, luminance);",
                "outFragColor = mix(vec4(0.0), textureColor, alpha);",

                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        // At the default of 0, only a luminance of exactly 0 gives zero; every pixel with
        // luminance of at least 0.01 keeps its full color.
        material.addUniform("threshold", Uniform.Type.f, 0f);
        return material;
    }
}
