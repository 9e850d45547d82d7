/*
 * Supplies a shader-pass material that blurs colorTexture along a single direction with normalised
 * Gaussian weights, the one-dimensional step of a separable blur.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class SeparableBlurPass extends ShaderPass {
    public SeparableBlurPass(Context context) {
        super(context);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("SeparableBlurPassMaterial");
        // Weights are built by ratios instead of calling exp per tap: x starts at the peak, and
        // each step multiplies x by y and y by z, giving e^(-i²/2σ²) at offset i. Every sample is
        // mirrored on both sides, and dividing by coefficientSum makes the weights sum to 1.
        material.setFragmentShader(
                "in vec2 vUV;",
                "uniform sampler2D colorTexture;",
                "uniform vec2 texSize;",
                "uniform vec2 direction;",
                "uniform int kernelSize;",
                "const float PI = 3.14159265;",

                "void main() {",
                "float sigma = float(kernelSize);",
                "vec3 gaussian = vec3(0.0);",
                "gaussian.x = 1.0 / (sqrt(2.0 * PI) * sigma);",
                "gaussian.y = exp(-0.5 / (sigma * sigma));",
                "gaussian.z = gaussian.y * gaussian.y;",
                "vec3 colorSum = texture(colorTexture, vUV).rgb * gaussian.x;",
                "float coefficientSum = gaussian.x;",
                "gaussian.xy *= gaussian.yz;",
                "for (int i = 1; i < kernelSize; i++) {",
                "vec2 offset = float(i) * texSize * direction;",
                "colorSum += texture(colorTexture, vUV - offset).rgb * gaussian.x;",
                "colorSum += texture(colorTexture, vUV + offset).rgb * gaussian.x;",
                "coefficientSum += 2.0 * gaussian.x;",
                "gaussian.xy *= gaussian.yz;",
                "}",
                "outFragColor = vec4(colorSum / coefficientSum, 1.0);",
                "}"
        );
        material.addUniform("colorTexture", Uniform.Type.t);
        // texSize times direction gives the UV step per tap, so direction selects the blur axis.
        material.addUniform("texSize", Uniform.Type.v2, new Vector2());
        material.addUniform("direction", Uniform.Type.v2);
        // The default kernelSize of 3 gives taps at offsets -2 to 2 with sigma 3.
        material.addUniform("kernelSize", Uniform.Type.i, 3);

        return material;
    }
}
