/*
 * Underwater look: wobbles the scene's sample coordinates over time, reduces each texel to one
 * gray value and mixes it 40% toward the material's color.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class UnderwaterPass extends ShaderPass {

    public UnderwaterPass() {
        super(null);
    }

    public void setColor(int color) {
        material.setColor(color);
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("UnderwaterPassMaterial");
        material.addUniform("sceneTexture", Uniform.Type.t);
        // time starts at 0 and ShaderPass.render refreshes it on each frame, which animates the
        // ripple.
        material.addUniform("time", Uniform.Type.f, 0.0f);

        // The offsets depend only on uv.y and time, shifting samples by at most 0.0039 vertically
        // and 0.0049 horizontally in texture space.
        material.setFragmentShader(
                "uniform vec3 color;",
                "uniform float time;",
                "uniform sampler2D sceneTexture;",
                "const vec3 weight = vec3(0.2125, 0.7154, 0.0721);",

                "in vec2 vUV;",

                "void main() {",
                "vec2 uv = vec2(vUV);",
                "uv.y += (cos((uv.y + (time * 0.04)) * 45.0) * 0.0019) + (cos((uv.y + (time * 0.1)) * 10.0) * 0.002);",
                "uv.x += (sin((uv.y + (time * 0.07)) * 15.0) * 0.0029) + (sin((uv.y + (time * 0.1)) * 15.0) * 0.002);",
                "vec4 texel = texture(sceneTexture, uv);",
                "float v = dot(texel.rgb, weight);",

                "outFragColor = vec4(mix(vec3(v), color, 0.4), texel.a);",
                "}");

        return material;
    }
}
