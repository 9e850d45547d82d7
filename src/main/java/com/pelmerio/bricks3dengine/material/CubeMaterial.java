/*
 * Renders a box in one of two modes, chosen by which constructor is used. Given a CubeTexture, it
 * samples a cube map by the normalised object-space position and tints the result by color, with
 * no lighting or fog. Given a Side, only the faces whose normal matches that side's direction show
 * color and the optional map; every other face shows baseColor. All faces in this mode are
 * Lambert-lit and fogged. The mode flag is appended to hashValue so the two variants are kept
 * apart.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Texture;

public class CubeMaterial extends ShaderMaterial {

    /**
     * Fixed by the constructor; it decides the mode and feeds hashValue.
     */
    private final boolean useCubeTexture;

    public CubeMaterial(CubeTexture cubeTexture) {
        super("CubeMaterial");
        useCubeTexture = true;

        // Cube mode registers only the cube sampler, so the map, baseColor and side uniforms do
        // not exist on such an instance.
        addUniform("cubeMap", Uniform.Type.t, cubeTexture);
        defines.put("USE_CUBE_MAP");
    }

    public CubeMaterial(Side side) {
        super("CubeMaterial");
        useCubeTexture = false;

        // Map starts without a texture; setTexture fills it and adds USE_MAP.
        addUniform("map", Uniform.Type.t);
        addUniform("baseColor", Uniform.Type.c, 0xffffff);
        // The vertex shader compares each normal with this direction to decide which faces get the
        // map.
        addUniform("side", Uniform.Type.v3, side.getDirection());
        // The combine mode is passed as its enum ordinal, so MIX reaches the shader as an int.
        addUniform("textureCombine", Uniform.Type.i, TextureCombine.MIX.ordinal());
        TextureCombine.setDefines(defines);
    }

    public void setBaseColor(int baseColor) {
        uniform("baseColor").value = baseColor;
    }

    public int getBaseColor() {
        // The cast expects the Integer stored by the Side constructor or setBaseColor.
        return (int) uniform("baseColor").value;
    }

    public void setTexture(Texture texture) {
        // Only valid on a Side material, because that constructor created the map uniform.
        uniform("map").value = texture;
        defines.put("USE_MAP");
    }

    public Texture getTexture() {
        return (Texture) uniform("map").value;
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (useCubeTexture ? "t" : "f");
    }

    /**
     * useMap is 1 when dot(side, normal) is within 1e-5 of 1. For side (0,1,0), a normal of
     * (0,1,0) gives 1, while (1,0,0) gives dot 0 and so 0. The shared final line needs mvPosition,
     * which the cube branch declares itself.
     */
    @Override
    public String getVertexShader(Context context) {
        return String.join("\n",
                "#define LAMBERT",

                "#ifdef USE_CUBE_MAP",
                "out vec3 vPosition;",
                "#else",
                "uniform vec3 side;",
                "out vec2 vUV;",
                "out float useMap;",
                "#include <lights_pars>",
                "#include <normal_transform_pars>",
                "#include <fog_pars>",
                "#endif",

                "void main() {",

                "#ifdef USE_CUBE_MAP",
                "vPosition = normalize(position);",
                "vec4 mvPosition = modelViewMatrix * vec4(position, 1.0);",
                "#else",
                "vUV = uv;",
                "useMap = float(abs(dot(side, normal)-1.0) <= 1e-5);",
                "#include <position_transform_vert>",
                "#include <normal_transform_vert>",
                "#include <lights_vert>",
                "#include <fog_vert>",
                "#endif",

                "gl_Position = projectionMatrix * mvPosition;",
                "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        // In Side mode a matching face starts from color and then the map include, while the
        // others keep baseColor; lighting and fog apply to both.
        return String.join("\n",
                "#define LAMBERT",

                "uniform vec3 color;",

                "#ifdef USE_CUBE_MAP",

                "uniform samplerCube cubeMap;",
                "in vec3 vPosition;",

                "#else",

                "uniform vec3 baseColor;",
                "in float useMap;",

                "#include <map_pars_frag>",
                "#include <lights_pars>",
                "#include <normal_transform_pars>",
                "#include <fog_pars>",
                "#endif",

                "void main() {",

                "#ifdef USE_CUBE_MAP",
                "vec4 outputColor = vec4(color, 1.0);",
                "outputColor *= texture(cubeMap, vPosition);",
                "#else",
                "vec4 outputColor = vec4(baseColor, 1.0);",

                "if (useMap > 0.0) {",
                "outputColor.rgb = color;",
                "#include <map_frag>",
                "}",

                "#include <lights_frag>",
                "#include <fog_frag>",
                "#endif",

                "outFragColor = outputColor;",
                "}");
    }

}
