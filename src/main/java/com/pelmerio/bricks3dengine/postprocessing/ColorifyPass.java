/*
 * Tints the scene by mixing each pixel's RGB toward its getGrayscale value (from the included
 * utils chunk) multiplied by a tint color, and keeps the alpha unchanged. Opacity sets the mix
 * weight: 0 leaves the pixel as it is, 0.5 blends halfway, and 1 gives grayscale times color.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class ColorifyPass extends ShaderPass {
    public ColorifyPass() {
        super(null);
    }

    public void setColor(int color) {
        material.setColor(color);
    }

    public void setOpacity(float opacity) {
        material.setOpacity(opacity);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("ColorifyPassMaterial");

        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 color;",
                "uniform float opacity;",
                "in vec2 vUV;",
                "#include <utils>",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "outFragColor = vec4(mix(textureColor.rgb, getGrayscale(textureColor.rgb) * color, opacity), textureColor.a);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }
}
