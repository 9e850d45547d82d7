/*
 * Draws a transparent surface whose alpha fades with its world-space distance from the camera,
 * measured against maxDistance. A texture can multiply the surface colour. The vertex shader
 * passes each vertex's world position to the fragment shader, which computes the fade factor
 * there. setTexture registers the map uniforms and turns on USE_MAP. onAssignMaterialUniforms then
 * copies the texture's offset and scale into the uniform each time uniforms are assigned.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.Texture;

public class CameraFadeMaterial extends ShaderMaterial {

    /**
     * Kept so onAssignMaterialUniforms can re-read its offset and scale; null until setTexture
     * runs.
     */
    private Texture texture;

    public CameraFadeMaterial() {
        super("CameraFadeMaterial");
        setTransparent(true);
        precision = Precision.HIGHP;

        // With the default 1000, alpha stays 1 up to 400 units from the camera, is 0.5 at 650 and
        // reaches 0 at 900.
        addUniform("maxDistance", Uniform.Type.f, 1000.0f);
    }

    public void setMaxDistance(float maxDistance) {
        uniform("maxDistance").value = maxDistance;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;

        // Reads texture.offset and texture.scale immediately, so passing null throws a
        // NullPointerException.
        addUniform("map", Uniform.Type.t, texture);
        addUniform("uvOffsetScale", Uniform.Type.v4, new Vector4(
                texture.offset.x, texture.offset.y,
                texture.scale.x, texture.scale.y));

        defines.put("USE_MAP");
    }

    public Texture getTexture() {
        return texture;
    }

    @Override
    public String getVertexShader(Context context) {
        return String.join("\n",
                "out vec3 vWorldPosition;",
                "#include <map_pars_vert>",

                "void main() {",

                "vWorldPosition = vWorldPosition = (modelMatrix * vec4(position, 1.0)).xyz;",
                "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",

                "#include <map_vert>",
                "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        // Alpha is 1 - smoothstep(0.4, 0.9, distance / maxDistance). The colour from the map
        // include keeps its own alpha, and the fade multiplies it.
        return String.join("\n",
                "uniform vec3 color;",
                "uniform float opacity;",
                "uniform float maxDistance;",

                "in vec3 vWorldPosition;",
                "#include <map_pars_frag>",

                "void main() {",
                "float alpha = 1.0 - smoothstep(0.4, 0.9, distance(cameraPosition, vWorldPosition) / maxDistance);",

                "vec4 outputColor = vec4(color, opacity);",

                "#include <map_frag>",
                "outFragColor = vec4(outputColor.rgb, outputColor.a * alpha);",
                "}");
    }

    @Override
    public void onAssignMaterialUniforms(GLRenderer renderer) {
        // Updates the existing Vector4 in place before the base class uploads uniforms, so offset
        // or scale changes made after setTexture still reach the shader.
        if (this.texture != null) {
            ((Vector4) this.uniform("uvOffsetScale").value).set(
                    this.texture.offset.x, this.texture.offset.y,
                    this.texture.scale.x, this.texture.scale.y);
        }

        super.onAssignMaterialUniforms(renderer);
    }

}
