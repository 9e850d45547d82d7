/*
 * Recolors the scene with a gradient map: each pixel's luminance, scaled to 0..255, indexes a
 * 256-entry palette interpolated between the given colors, and alpha is kept. createPalette builds
 * the palette as three int arrays on the CPU, and setColors loads them into the shader's array
 * uniforms.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class GradientMapPass extends ShaderPass {
    public GradientMapPass(int... colors) {
        super(null);

        // With fewer than two colors the palette uniforms stay unset; createPalette needs at least
        // two, since it divides by colors.length - 1.
        if (colors != null && colors.length >= 2) {
            setColors(colors);
        }
    }

    /**
     * Interpolate a color palette.
     */
    private int[][] createPalette(int... colors) {
        int[] r = new int[256];
        int[] g = new int[256];
        int[] b = new int[256];

        // Each segment between neighboring colors gets an equal share of the 256 entries. Three
        // colors give 128 each; four give 85 each, which leaves one entry for the fill loop below.
        int length = 256 / (colors.length - 1);
        float step = 1.0f / length;

        int startR = Color.red(colors[0]);
        int startG = Color.green(colors[0]);
        int startB = Color.blue(colors[0]);

        int index = 0;
        for (int k = 1; k < colors.length; k++) {
            int endR = Color.red(colors[k]);
            int endG = Color.green(colors[k]);
            int endB = Color.blue(colors[k]);

            for (int j = 0; j < length; j++) {
                // f runs from 0 up to (length - 1) / length, so each segment stops one step short
                // of its end color. Black to white with length 256 ends at 254 rather than 255.
                float f = j * step;
                r[index] = Mathf.clamp((int) ((endR - startR) * f) + startR, 0, 255);
                g[index] = Mathf.clamp((int) ((endG - startG) * f) + startG, 0, 255);
                b[index] = Mathf.clamp((int) ((endB - startB) * f) + startB, 0, 255);
                index++;
            }

            startR = endR;
            startG = endG;
            startB = endB;
        }

        // Fill the remaining entries with the last interpolated color
        for (; index < 256; index++) {
            r[index] = r[index - 1];
            g[index] = g[index - 1];
            b[index] = b[index - 1];
        }

        return new int[][]{r, g, b};
    }

    /**
     * Set the colors for interpolation. Based on the number of colors,
     * the color range will be determined.
     *
     * @param colors Two or more colors for the palette.
     */
    public void setColors(int... colors) {
        int[][] result = createPalette(colors);
        material.uniform("palette_r").value = result[0];
        material.uniform("palette_g").value = result[1];
        material.uniform("palette_b").value = result[2];
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("GradientMapPassMaterial");

        // The weights 6966, 23436 and 2366 sum to 32768 (2^15), so the index is a weighted luma
        // from 0 to 255. White gives 255 * 32768 / 32768 = 255 and black gives 0, matching the
        // palette size.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform int palette_r[256];",
                "uniform int palette_g[256];",
                "uniform int palette_b[256];",
                "in vec2 vUV;",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "float r = textureColor.r * 255.0;",
                "float g = textureColor.g * 255.0;",
                "float b = textureColor.b * 255.0;",
                "int index = int((r * 6966.0 + g * 23436.0 + b * 2366.0) / pow(2.0, 15.0));",
                "textureColor.r = float(palette_r[index]) / 255.0;",
                "textureColor.g = float(palette_g[index]) / 255.0;",
                "textureColor.b = float(palette_b[index]) / 255.0;",
                "outFragColor = textureColor;",
                "}"
        );
        // Highp is used because the weighted sum reaches about 8.4 million, far beyond the range
        // that mediump floats are required to hold.
        material.setPrecision(Material.Precision.HIGHP);
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("palette_r", Uniform.Type.iv1);
        material.addUniform("palette_g", Uniform.Type.iv1);
        material.addUniform("palette_b", Uniform.Type.iv1);

        return material;
    }
}
