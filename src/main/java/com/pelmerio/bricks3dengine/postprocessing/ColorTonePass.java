/*
 * Gives the frame a single hue. setColor turns an RGB colour into HSV, keeps the hue, scales the
 * saturation, and uploads them with a 256-entry brightness table. The shader looks up each pixel's
 * grey level in that table and rebuilds the colour from the stored hue, the saturation and that
 * brightness. The colour's alpha is ignored.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

/**
 * Color tone effect.
 */
public class ColorTonePass extends ShaderPass {

    public ColorTonePass(int color) {
        super(null);
        setColor(color);
    }

    public ColorTonePass setColor(int color) {
        float[] HSV = new float[3];
        Color.RGBToHSV(Color.red(color), Color.green(color), Color.blue(color), HSV);
        Vector2 HS = new Vector2(HSV[0], HSV[1]);
        // setupLumTab scales HS.y in place, so the uniform set next receives the adjusted
        // saturation.
        float[] lumTab = setupLumTab(HS);
        material.uniform("HS").value = HS;
        material.uniform("lumTab").value = lumTab;
        return this;
    }

    private float[] setupLumTab(Vector2 HS) {
        int L = 128;
        float mod = 38.489502f;

        // Saturation is multiplied by a fixed factor and capped at 1.
        HS.y *= 0.42627838f;
        HS.y = Math.min(HS.y, 1);

        float[] lumTab = new float[256];
        float[] HSV = new float[3];

        for (int i = 0; i < 256; i++) {
            Color.RGBToHSV(i, i, i, HSV);
            // The multiplier does not depend on i and is about 1.078. For grey i the value is
            // i/255 times that, so entries from about grey 237 up reach the cap of 1.
            float Lm = HSV[2] * ((L - Math.abs(mod)) / L / 9 + 1);
            lumTab[i] = Math.min(Lm, 1);
        }

        return lumTab;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial shaderMaterial = new ShaderMaterial("ColorTonePassMaterial");

        shaderMaterial.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec2 HS;",
                "uniform float lumTab[256];",
                "in vec2 vUV;",
                "#include <utils>",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "int index = int(getGrayscale(textureColor.rgb) * 255.0);",
                "float L = lumTab[index];",
                "vec3 hsv = vec3(HS.x, HS.y, L);",
                "outFragColor = vec4(hsv2rgb(hsv), textureColor.a);",
                "}"
        );

        // Registered without values; the constructor's setColor fills HS and lumTab before the
        // pass is used.
        shaderMaterial.addUniform("sceneTexture", Uniform.Type.t);
        shaderMaterial.addUniform("HS", Uniform.Type.v2);
        shaderMaterial.addUniform("lumTab", Uniform.Type.fv1);

        return shaderMaterial;
    }
}
