/*
 * Rotates the hue of the scene and scales its saturation around each pixel's channel average, then
 * clamps the result to 0..1. The constructor calls setHue and setSaturation, which write to the
 * material's uniforms, so the material must already exist once super returns.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class HueSaturationPass extends ShaderPass {
    public HueSaturationPass(float hue, float saturation) {
        super(null);
        setHue(hue);
        setSaturation(saturation);
    }

    public void setHue(float hue) {
        // Hue is in units of pi, so 1 turns colors by 180 degrees. The weights are (1 + 2cos, 1 -
        // √3 sin - cos, 1 + √3 sin - cos) / 3. At hue 0 they are (1, 0, 0), which, with the
        // shader's xyz, zxy and yzx swizzles, leaves every channel unchanged.
        double angle = hue * (float) Math.PI;
        float cosAngle = (float) Math.cos(angle);
        float sinAngle = (float) Math.sin(angle);
        ((Vector3) material.uniform("hueWeights").value).set(
                2.0f * cosAngle,
                (float) (-Math.sqrt(3.0d) * sinAngle - cosAngle),
                (float) (Math.sqrt(3.0d) * sinAngle - cosAngle)
        ).add(1.0f).divide(3.0f);
    }

    public void setSaturation(float saturation) {
        // Stored plus one: 0 keeps the colors, -1 collapses each pixel to its channel average, and
        // positive values push the channels away from that average.
        material.uniform("saturation").value = saturation + 1.0f;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("HueSaturationPassMaterial");

        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 hueWeights;",
                "uniform float saturation;",
                "in vec2 vUV;",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "float len = length(textureColor.rgb);",
                "textureColor.rgb = vec3(dot(textureColor.rgb, hueWeights.xyz), dot(textureColor.rgb, hueWeights.zxy), dot(textureColor.rgb, hueWeights.yzx));",
                "float avgColor = (textureColor.r + textureColor.g + textureColor.b) / 3.0;",
                "textureColor.rgb = clamp(avgColor + saturation * (textureColor.rgb - avgColor), 0.0, 1.0);",
                "outFragColor = textureColor;",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("hueWeights", Uniform.Type.v3, new Vector3());
        material.addUniform("saturation", Uniform.Type.f);

        return material;
    }
}
