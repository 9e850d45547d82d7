/*
 * Blends a texture given through setImage onto the scene using the TexBlend function from
 * getTexBlendShader, sampling the image at the same UV as the scene. The blend mode and opacity
 * are carried in the texBlendOptions vector; until setBlendMode is called they are NORMAL at
 * opacity 1.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

public class ImageBlendPass extends ShaderPass {
    public ImageBlendPass() {
        super(null);
    }

    public void setImage(Texture image) {
        material.uniform("blendImage").value = image;
    }

    /**
     * Writes the mode's ordinal to x and the opacity to y of the uniform's Vector2 in place, so
     * the enum's order is the mode number the shader receives.
     */
    @Override
    public void setBlendMode(ShaderPass.BlendMode blendMode, float opacity) {
        ((Vector2) material.uniform("texBlendOptions").value).set(blendMode.ordinal(), opacity);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("ImageBlendPassMaterial");
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform sampler2D blendImage;",
                "in vec2 vUV;",
                getTexBlendShader(),
                "void main() {",
                "vec4 srcColor = texture(blendImage, vUV);",
                "outFragColor = TexBlend(srcColor);",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("blendImage", Uniform.Type.t);
        material.addUniform("texBlendOptions", Uniform.Type.v2, new Vector2(BlendMode.NORMAL.ordinal(), 1f));
        return material;
    }
}
