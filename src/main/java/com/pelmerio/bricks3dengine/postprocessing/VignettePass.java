/*
 * Vignette: mixes each scene texel toward a color by an amount that grows with distance from the
 * center, scaled by opacity.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class VignettePass extends ShaderPass {

    public VignettePass() {
        super(null);
    }

    public void setOpacity(float value) {
        material.setOpacity(value);
    }

    public void setColor(int color) {
        material.setColor(color);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("VignettePassMaterial");
        // At the center the amount is 0. At a corner, distance 0.707 gives 1 - smoothstep(0.1,
        // 1.0, 0.293) ≈ 0.88, which the default opacity of 0.5 scales to about 0.44.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 color;",
                "uniform float opacity;",

                "in vec2 vUV;",

                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "float vignetteAmount = (1.0 - smoothstep(0.1, 1.0, 1.0 - (length(vUV - vec2(0.5))))) * opacity;",
                "outFragColor = vec4(mix(textureColor.rgb, color, vignetteAmount), textureColor.a);",
                "}");

        material.addUniform("sceneTexture", Uniform.Type.t);

        // setColor and setOpacity later overwrite these same material values.
        material.setColor(0x0);
        material.setOpacity(0.5f);

        return material;
    }
}
