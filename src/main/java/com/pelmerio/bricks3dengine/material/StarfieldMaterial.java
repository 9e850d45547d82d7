/*
 * Draws a star-field background. Each vertex gets a vertical gradient of the chosen colors. Each
 * fragment adds stars placed by hashing grid cells, and, when enabled, a nebula sampled from a
 * cube texture and tinted by two packed colors. The uniform names added in the constructor must
 * match those declared in the shader strings. The COLOR_COUNT define sizes the shader's arrays.
 * hashValue adds the nebula flag and the color array length, so each variant gets its own compiled
 * shader.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.WrapMode;

public class StarfieldMaterial extends ShaderMaterial {
    private final Context context;
    private boolean nebulaVisible = false;

    public StarfieldMaterial(Context context) {
        super("StarfieldMaterial");
        this.context = context;
        // Create the uniform variables.
        addUniform("colors", Uniform.Type.fv3);
        addUniform("colorStops", Uniform.Type.fv1);
        // drawStars multiplies the direction by this scale, so larger values give more and smaller
        // grid cells, which means more and smaller stars.
        addUniform("starDistance", Uniform.Type.f, 50f);
        // Holds packed RGB ints as floats, which unpackColor splits in the shader; values up to
        // 0xFFFFFF fit exactly in a float's 24-bit mantissa.
        addUniform("nebulaColors", Uniform.Type.v2, new Vector2(0xFF00FF, 0xFFFF));
        // Set the default values.
        setColors(new int[]{0}, new float[]{1f});
        faceCulling = FaceCulling.NONE;
        precision = Precision.HIGHP;
    }

    @Override
    public String hashValue() {
        int colorLength = uniform("colors") != null ? ((float[]) uniform("colors").value).length : 0;
        // The array length is padded with '0' to three characters after the nebula flag.
        return super.hashValue() + (nebulaVisible ? "t" : "f") + StringUtils.padStart(colorLength, 3, '0');
    }

    /***************************************************************************
     * Public methods.
     ***************************************************************************/

    /**
     * Set the nebula visibility.
     *
     * @param value Nebula visibility.
     */
    public void setNebulaVisible(boolean value) {
        if (value) {
            // Each call with true builds a new cube texture from six images; addUniform replaces
            // the value of an existing nebulaTexture uniform.
            CubeTexture nebulaTexture = new CubeTexture();
            nebulaTexture.setImagePositiveX(context, R.drawable.nebula_px);
            nebulaTexture.setImageNegativeX(context, R.drawable.nebula_nx);
            nebulaTexture.setImagePositiveY(context, R.drawable.nebula_py);
            nebulaTexture.setImageNegativeY(context, R.drawable.nebula_ny);
            nebulaTexture.setImagePositiveZ(context, R.drawable.nebula_pz);
            nebulaTexture.setImageNegativeZ(context, R.drawable.nebula_nz);
            // A single channel is enough, because the shader reads only .r.
            nebulaTexture.setFormat(Format.R8);
            nebulaTexture.setWrapMode(WrapMode.REPEAT);
            addUniform("nebulaTexture", Uniform.Type.t, nebulaTexture);
            defines.put("NEBULA");
        } else {
            removeUniform("nebulaTexture");
            defines.remove("NEBULA");
        }
        nebulaVisible = value;
        // The NEBULA define changed, so the shader must be recompiled.
        needsUpdate = true;
    }

    /**
     * Set the nebula color.
     *
     * @param color1 Primary color to use.
     * @param color2 Secondary color to use.
     */
    public void setNebulaColors(int color1, int color2) {
        ((Vector2) uniform("nebulaColors").value).set(color1, color2);
    }

    /**
     * Set the star distance.
     *
     * @param value Star distance.
     */
    public void setStarDistance(float value) {
        uniform("starDistance").value = value;
    }

    /**
     * Sets the background colors.
     *
     * @param colors     Color values.
     * @param colorStops Color stops.
     */
    public void setColors(int[] colors, float[] colorStops) {
        // colors and colorStops should have the same length, because COLOR_COUNT, taken from
        // colors, sizes both shader arrays.
        uniform("colors").value = ColorUtils.toFloatArray(colors);
        uniform("colorStops").value = colorStops;
        defines.put("COLOR_COUNT", colors.length);
        needsUpdate = true;
    }

    /***************************************************************************
     * Called by the engine
     ***************************************************************************/

    @Override
    public String getVertexShader(Context context) {
        // Starts at colors[0], then blends toward each next color by smoothstep between its stops
        // on uv.y. For example, with stops 0, 0.5 and 1 and uv.y 0.25, step one gives 0.5, halfway
        // to colors[1], and step two gives 0, so it stays unchanged.
        return String.join("\n", "uniform vec3 colors[COLOR_COUNT];",
                "uniform float colorStops[COLOR_COUNT];",

                "out vec3 vPosition;",
                "out vec3 backgroundColor;",

                "void main() {",

                // Calculate background color based on vertical position.
                "backgroundColor = colors[0];",
                "for (int i = 0; i < COLOR_COUNT-1; i++) {",
                "backgroundColor = mix(backgroundColor, colors[i+1], smoothstep(colorStops[i], colorStops[i+1], uv.y));",
                "}",
                "vPosition = normalize(position);",
                "gl_Position = projectionMatrix * modelViewMatrix * vec4(position, 1.0);",
                "}"
        );
    }

    @Override
    public String getFragmentShader(Context context) {
        // A star appears only where the cell hash is at least 0.95, about one cell in twenty, and
        // fades out within 0.5 of the cell center. unpackColor is used only inside the NEBULA
        // blocks, where the utils include is present. The nebula is sampled twice with mirrored
        // directions, each tinted by one color.
        return String.join("\n",
                "#ifdef NEBULA",
                "#include <utils>",
                "uniform samplerCube nebulaTexture;",
                "uniform vec2 nebulaColors;",
                "#endif",

                "uniform vec3 color;",
                "uniform float starDistance;",

                "in vec3 vPosition;",
                "in vec3 backgroundColor;",

                "float hash(vec3 p) {",
                "p = fract(p * 0.1031);",
                "p += dot(p, p + 19.19);",
                "return fract((p.x + p.y) * p.z);",
                "}",

                // Draws stars in the sky on a planar basis based on hash functions
                "float drawStars(vec3 p, float scale) {",
                "p = p * scale + 0.5;",
                "float brightness = smoothstep(1.0 - 0.05, 1.0, hash(floor(p)));",
                "return smoothstep(0.5, 0.0, length(fract(p) - 0.5)) * brightness;",
                "}",

                "void main() {",

                "vec3 finalColor = backgroundColor;",

                "finalColor += drawStars(vPosition, starDistance) * color;",

                "#ifdef NEBULA",
                "vec3 nebulaColor1 = unpackColor(nebulaColors.x);",
                "vec3 nebulaColor2 = unpackColor(nebulaColors.y);",
                "finalColor += texture(nebulaTexture, vec3(vPosition.xy, -vPosition.z)).r * nebulaColor1;",
                "finalColor += texture(nebulaTexture, vec3(-vPosition.x, vPosition.yz)).r * nebulaColor2;",
                "#endif",

                "outFragColor = vec4(finalColor, 1.0);",
                "}"
        );
    }
}
