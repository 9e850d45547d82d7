/*
 * Generates procedural clouds in the fragment shader from the mesh UVs. Layered value noise is
 * thresholded by cloudCover, then brightened by a few shadow samples taken along a fixed
 * screen-space direction. The setters write straight into uniforms that the constructor
 * registered, and the shader reads those uniforms on each draw. The output is an opaque grey
 * level, with opacity scaling brightness rather than alpha.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.renderer.shader.Uniform;

public class CloudMaterial extends ShaderMaterial {

    public CloudMaterial() {
        super("CloudMaterial");

        // fbm starts each call at this scale and grows it as floor(scale * 2.5). With 16 the five
        // octaves use 16, 40, 100, 250 and 625. hash wraps lattice points with mod(p, scale) at
        // each step.
        addUniform("cloudScale", Uniform.Type.f, 16.0f);
        // Sets the threshold's lower edge to mix(-0.2, 0.2, 1 - cloudCover). The default 0.125
        // gives 0.15, while a cover of 0 gives 0.2. A higher cover lowers the edge and lets more
        // noise through.
        addUniform("cloudCover", Uniform.Type.f, 0.125f);
        // When true, the visible term becomes 1.4 - r under the same smoothstep mask; the shadow
        // samples always pass false.
        addUniform("invert", Uniform.Type.b, false);

        // Culling is off so the cloud surface shows from both faces.
        faceCulling = FaceCulling.NONE;
        precision = Precision.HIGHP;
    }

    public void setCloudScale(float cloudScale) {
        uniform("cloudScale").value = cloudScale;
    }

    public void setCloudCover(float cloudCover) {
        uniform("cloudCover").value = cloudCover;
    }

    public void setInvert(boolean value) {
        uniform("invert").value = value;
    }

    /**
     * Shading takes four samples, offset 1, 4, 9 and 16 times lightDir, with weights 0.55^i.
     * lightDir is half the UV derivative toward (+u, -v). More cloud in that direction raises f,
     * which lowers the highlight f * clouds * 0.5 added on top.
     */
    @Override
    public synchronized String getFragmentShader(Context context) {
        // Each fbm adds five hashed noise octaves with weights 0.5 to 0.03125 (total 0.96875).
        // drawClouds weights five fbm layers the same way, so r stays below 1. The step (r - 0.6)
        // * 2.5 then maps 0.6..1 onto 0..1.
        return String.join("\n",
                "in vec2 vUV;",

                "uniform float cloudScale;",
                "uniform float cloudCover;",
                "uniform bool invert;",
                "uniform float opacity;",

                "float hash(vec2 p, float scale) {",
                "p = mod(p, scale);",
                "return fract(sin(dot(p, vec2(27.16898, 38.90563))) * 5151.5473453);",
                "}",

                "float noise(vec2 p, float scale) {",
                "p *= scale;",

                "vec2 f = fract(p);",
                "p = floor(p);",

                "f = f*f*(3.0-2.0*f);",

                "float res = mix(mix(hash(p, scale),",
                "hash(p + vec2(1.0, 0.0), scale), f.x),",
                "mix(hash(p + vec2(0.0, 1.0), scale),",
                "hash(p + vec2(1.0, 1.0), scale), f.x), f.y);",

                "return res;",
                "}",

                "float fbm(vec2 p) {",
                "float f = 0.0;",
                "float scale = cloudScale;",

                "p = mod(p, scale);",
                "float amp = 0.5;",

                "for (int i = 0; i < 5; i++) {",
                "f += noise(p, scale) * amp;",
                "scale = floor(scale * 2.5);",
                "amp *= 0.5;",
                "p += vec2(0.75, 1.25);",
                "}",

                "return f;",
                "}",

                "float drawClouds(vec2 p, bool invert) {",
                "float r = 0.0;",

                "r += fbm(p * 1.00) * 0.50000;",
                "r += fbm(p * 2.00) * 0.25000;",
                "r += fbm(p * 4.00) * 0.12500;",
                "r += fbm(p * 8.00) * 0.06250;",
                "r += fbm(p * 16.0) * 0.03125;",

                "r = smoothstep(mix(-0.2, 0.2, 1.0 - cloudCover), 0.65, r);",
                "r = (r - 0.6) * 2.5;",

                "return smoothstep(0.35, 0.55, r) * (invert ? (1.0 - r + 0.4) : r);",
                "}",

                "void main() {",
                "float clouds = drawClouds(vUV, invert) * opacity;",
                "vec3 outputColor = vec3(clouds);",

                "vec2 lightDir = 0.5 * vec2(1.0, -1.0) * fwidth(vUV);",

                "float f = 0.0;",
                "for (int i = 1; i <= 4; i++) {",
                "f += max(drawClouds(vUV - float(i * i) * lightDir, false) * pow(0.55, float(i)), 0.0);",
                "}",

                "f = pow(1.0 - clamp(f, 0.0, 1.0), 1.2);",

                "outputColor += vec3(f * clouds * 0.5);",

                "outFragColor = vec4(outputColor, 1.0);",
                "}");
    }

}
