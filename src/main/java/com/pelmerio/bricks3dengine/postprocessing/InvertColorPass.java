/*
 * Shader pass that replaces each pixel's red, green and blue with one minus their value and keeps
 * alpha, so 0.2 becomes 0.8.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class InvertColorPass extends ShaderPass {
    public InvertColorPass() {
        super(null);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("InvertColorPassMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",

                "in vec2 vUV;",

                "void main() {",

                "vec4 textureColor = texture(sceneTexture, vUV);",
                "outFragColor = vec4(1.0 - textureColor.rgb, textureColor.a);",

                "}"
        );
        // sceneTexture is registered with no value; the shader samples it at vUV.
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }
}
