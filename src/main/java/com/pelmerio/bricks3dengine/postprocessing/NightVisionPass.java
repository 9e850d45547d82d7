/*
 * Shader pass that turns the image into green-only luminance, adds horizontal scanlines and
 * darkens toward the edges. The scanline term is a scalar added to all three channels, ranging
 * from -0.1 to 0.1. The vignette is smoothstep(0.1, 1.0, 1 - distance from the center): 1 at the
 * center and about 0.12 at a corner, where the distance is about 0.707.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class NightVisionPass extends ShaderPass {
    public NightVisionPass() {
        super(null);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("NightVisionPassMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform float fadeAmount;",
                "uniform vec2 resolution;",

                "in vec2 vUV;",

                "const vec3 weight = vec3(0.2125, 0.7154, 0.0721);",

                "void main() {",

                "vec4 textureColor = texture(sceneTexture, vUV);",
                "float luminance = dot(textureColor.rgb, weight);",
                "vec3 finalColor = vec3(0.0, luminance, 0.0);",
                "finalColor += 0.1 * sin(vUV.y * 800.0);", // Scanlines
                "float vignetteAmount = smoothstep(0.1, 1.0, 1.0 - (length(vUV - vec2(0.5))));",
                "finalColor *= vignetteAmount;",
                "outFragColor = vec4(finalColor, textureColor.a);",

                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        // High precision applies to the whole fragment shader, whose sin argument reaches 800 at
        // vUV.y = 1.
        material.setPrecision(Material.Precision.HIGHP);
        return material;
    }
}
