/*
 * Turns the scene gray by writing each pixel's getGrayscale value, from the included utils chunk,
 * into all three color channels while keeping its alpha. The only uniform declared is the sampled
 * scene texture.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class GrayscalePass extends ShaderPass {
    public GrayscalePass() {
        super(null);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("GrayscalePassMaterial");

        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "in vec2 vUV;",
                "#include <utils>",
                "void main() {",
                "vec4 textureColor = texture(sceneTexture, vUV);",
                "outFragColor = vec4(vec3(getGrayscale(textureColor.rgb)), textureColor.a);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }
}
