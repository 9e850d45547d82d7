/*
 * Posterizes the image by sending each color channel through a 256-entry lookup table of evenly
 * spaced shades, passed to the shader as a float array uniform. setLevel rebuilds the table and
 * replaces the uniform value, and the constructor calls it once.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class PosterizePass extends ShaderPass {
    public PosterizePass(int level) {
        super(null);
        setLevel(level);
    }

    /**
     * Rounds each value to the nearest multiple of step = 255/(level-1). For level 4 the step is
     * 85, so 100 maps to 85 and 128 maps to 170. Levels below 2 are raised to 2, which leaves only
     * 0 and 255.
     */
    private float[] createLUT(int level) {
        level = Math.max(level, 2); // at least 2 flat shades
        float[] LUT = new float[256];

        for (int i = 0; i < 256; i++) {
            float step = 255f / (level - 1f);
            LUT[i] = Mathf.clamp(step * (int) (i / step + .5f), 0f, 255f);
        }
        return LUT;
    }

    public void setLevel(int level) {
        material.uniform("LUT").value = createLUT(level);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("PosterizePassMaterial");
        // Each channel is scaled to 0..255 and truncated to an index, so 0.999 becomes index 254;
        // alpha passes through unchanged.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform float LUT[256];",
                "in vec2 vUV;",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "textureColor.r = LUT[int(textureColor.r * 255.0)] / 255.0;",
                "textureColor.g = LUT[int(textureColor.g * 255.0)] / 255.0;",
                "textureColor.b = LUT[int(textureColor.b * 255.0)] / 255.0;",
                "outFragColor = textureColor;",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("LUT", Uniform.Type.fv1);
        return material;
    }
}
