/*
 * Scope overlay. It samples the scene zoomed around the center and darkens everything beyond a
 * circle with a soft edge. It also draws a dark center square plus crosshair lines, with
 * smoothness, zoom and line width exposed as setters.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class TelescopicSightPass extends ShaderPass {

    /**
     * createMaterial here ignores the context, so null is passed.
     */
    public TelescopicSightPass() {
        super(null);
    }

    /**
     * Each setter writes a uniform that createMaterial adds, and the change takes effect on the
     * next render.
     */
    public void setSmoothness(float value) {
        material.uniform("smoothness").value = value;
    }

    public void setZoom(float value) {
        material.uniform("zoom").value = value;
    }

    public void setLineWidth(float value) {
        material.uniform("lineWidth").value = value;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("TelescopicSightPassMaterial");
        // Zoom scales texture coordinates around 0.5, so 0.75 reads the middle 75% and magnifies
        // it: vUV 0 samples 0.125. The radius is half the height minus 16 px. circle is 0 inside
        // that radius and outside ramps by smoothstep of (dist - radius) * (1 - smoothness), so at
        // 0.95 it reaches full dark 20 px past the edge. The lines and the center square are mixed
        // toward black.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec2 resolution;",
                "uniform float smoothness;",
                "uniform float zoom;",
                "uniform float lineWidth;",

                "in vec2 vUV;",

                "void main() {",

                "vec4 textureColor = texture(sceneTexture, (vUV - 0.5) * zoom + 0.5);",

                "float radius = resolution.y * 0.5 - 16.0;",
                "vec2 uv = vUV * resolution;",
                "vec2 center = resolution * 0.5;",

                "float dist = distance(uv, resolution * 0.5);",
                "float circle = 1.0 - step(dist, radius);",
                "circle *= smoothstep(0.0, 1.0, (dist - radius) * (1.0 - smoothness));",

                "float centerRect = 1.0 - float(uv.x > (center.x + lineWidth) || uv.x < (center.x - lineWidth) || uv.y < (center.y - lineWidth) || uv.y > (center.y + lineWidth));",

                "float backLineV = step(uv.x, center.x + lineWidth) - step(uv.x, center.x - lineWidth);",
                "float backLineH = step(uv.y, center.y + lineWidth) - step(uv.y, center.y - lineWidth);",

                "backLineV *= step(center.y + radius * 0.5, uv.y) + step(uv.y, center.y - radius * 0.5);",
                "backLineH *= step(center.x + radius * 0.5, uv.x) + step(uv.x, center.x - radius * 0.5);",

                "float frontLineV = step(uv.x, center.x + lineWidth * 0.5) - step(uv.x, center.x - lineWidth * 0.5);",
                "float frontLineH = step(uv.y, center.y + lineWidth * 0.5) - step(uv.y, center.y - lineWidth * 0.5);",

                "frontLineV *= step(center.y + lineWidth * 3.0, uv.y) + step(uv.y, center.y - lineWidth * 3.0);",
                "frontLineH *= step(center.x + lineWidth * 3.0, uv.x) + step(uv.x, center.x - lineWidth * 3.0);",

                "float lines = backLineV + backLineH + frontLineV + frontLineH;",
                "vec3 finalColor = mix(textureColor.rgb, vec3(0.0), circle + centerRect + lines);",
                "outFragColor = vec4(finalColor, textureColor.a);",

                "}");

        material.addUniform("sceneTexture", Uniform.Type.t);
        material.addUniform("smoothness", Uniform.Type.f, 0.95f);
        material.addUniform("zoom", Uniform.Type.f, 0.75f);
        // With width 6, the center square is 12 px across. The back lines are 12 px wide and start
        // half a radius from the center. The front lines are 6 px wide and start 18 px from the
        // center.
        material.addUniform("lineWidth", Uniform.Type.f, 6.0f);

        material.setPrecision(Material.Precision.HIGHP);

        return material;
    }
}
