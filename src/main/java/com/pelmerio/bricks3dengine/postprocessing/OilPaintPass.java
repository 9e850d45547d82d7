/*
 * Oil-paint shader pass that, for each pixel, samples a square of neighbors and buckets each
 * sample by its average of red, green and blue into one of 8 levels. It outputs the mean color of
 * the fullest bucket, keeping the pixel's own alpha. When two buckets tie, the one that reached
 * the count first stays chosen, because the compare is strictly greater. Neighbor offsets are
 * converted to texture coordinates through the resolution uniform.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class OilPaintPass extends ShaderPass {
    public OilPaintPass() {
        super(null);
    }

    /**
     * The radius uniform is an int in the shader and its default is set as the int 8.
     */
    public void setRadius(float radius) {
        this.material.uniform("radius").value = radius;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("OilPaintPassMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec2 resolution;",
                "uniform int radius;",

                "in vec2 vUV;",

                "#define LEVELS 8",

                "void main() {",

                "vec4 textureColor = texture(sceneTexture, vUV);",

                "int offset = int(float(radius) * 0.5);",
                "int maxIntensity = 0;",
                "int currentIntensity = 0;",
                "int maxIndex = 0;",
                "vec2 invResolution = 1.0 / resolution;",

                "vec3 sumRGB[LEVELS];",
                "int intensityCount[LEVELS];",

                "int i, j;",

                "for (i = 0; i < LEVELS; i++) {",
                "sumRGB[i] = vec3(0.0);",
                "intensityCount[i] = 0;",
                "}",

                "for (i = -offset; i <= offset; i++) {",
                "for (j = -offset; j <= offset; j++) {",
                "vec2 uv = vUV + vec2(i, j) * invResolution;",
                "vec3 rgb = texture(sceneTexture, uv).rgb;",
                "currentIntensity = int(((rgb.r + rgb.g + rgb.b) / 3.0) * float(LEVELS-1));",
                "intensityCount[currentIntensity]++;",
                "sumRGB[currentIntensity] += rgb;",
                "if (intensityCount[currentIntensity] > maxIntensity) {",
                "maxIntensity = intensityCount[currentIntensity];",
                "maxIndex = currentIntensity;",
                "}",
                "}",
                "}",

                "vec3 outputRGB = clamp(sumRGB[maxIndex] / float(maxIntensity), 0.0, 1.0);",
                "outFragColor = vec4(outputRGB, textureColor.a);",

                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        // With radius 8, offset is int(8 * 0.5) = 4, so the window is 9 by 9, or 81 samples. An
        // average of 0.5 maps to level int(0.5 * 7) = 3, and white maps to level 7, the last of
        // the 8.
        material.addUniform("radius", Uniform.Type.i, 8);
        return material;
    }
}
