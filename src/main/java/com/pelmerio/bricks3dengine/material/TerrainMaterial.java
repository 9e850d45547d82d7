/*
 * Colors a heightfield terrain by stacking layers, each active either within a band of normalized
 * height or above a slope angle, and each drawn with a flat color or with one slice of a texture
 * array. Every addLayer call rebuilds the packed per-layer uniforms and the LAYER_COUNT define.
 * The vertex shader turns those uniforms into one draw strength per layer. The fragment shader
 * then mixes the layers in list order, so a later layer at full strength hides the ones before it.
 * generateBitmap repeats the height-layer blend on the CPU from the same packed data and the
 * layers' color fields.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.texture.CompressedTexture;
import com.pelmerio.bricks3dengine.texture.CompressedTextureArray;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.util.ArrayList;

public class TerrainMaterial extends ShaderMaterial {
    /**
     * List order is the layer index everywhere: uniform array slot, texture array slice and blend
     * order.
     */
    private final ArrayList<Layer> layers = new ArrayList<>();
    /**
     * Fixed at construction, it decides which uniforms exist ("textures" and "textureScales", or
     * "colors"), so updateLayerUniforms and setLayerColor branch on it.
     */
    private final boolean useTexture;
    /**
     * Its enum name becomes a shader define in onCompileShader.
     */
    private Shading shading = Shading.LAMBERT;

    public TerrainMaterial(boolean useTextureLayer) {
        super("TerrainMaterial");

        if (useTextureLayer) {
            defines.put("USE_TEXTURE");
            addUniform("textureScales", Uniform.Type.fv1);
            addUniform("textures", Uniform.Type.t, new CompressedTextureArray());

        } else {
            addUniform("colors", Uniform.Type.fv3);
        }

        addUniform("layers", Uniform.Type.fv3);
        // x is the height mapped to 0, y the height mapped to 1 (both in the units of vertex
        // position.y), and z scales the UVs; layer start heights live in the resulting 0..1 space.
        addUniform("parameters", Uniform.Type.v3, new Vector3().set(0, 0, 1));
        addUniform("specularColor", Uniform.Type.c, 0x808080);
        addUniform("shininess", Uniform.Type.f, 30f);

        faceCulling = FaceCulling.FRONT;
        useTexture = useTextureLayer;
    }

    public TerrainMaterial() {
        this(false);
    }

    public void addLayer(int color, float startHeight, float blendAmount) {
        addLayer(new Layer(color, startHeight, blendAmount));
    }

    public void addLayer(CompressedTexture texture, float startHeight, float blendAmount) {
        addLayer(new Layer(texture, startHeight, blendAmount));
    }

    /**
     * Java overload resolution picks this slope overload for an int second argument. For example,
     * addLayer(c, 1, 0.5f) makes a slope layer starting at 1 degree, while addLayer(c, 1f, 0.5f)
     * makes a height layer starting at height 1.
     */
    public void addLayer(int color, int startAngle, float blendAmount) {
        addLayer(new Layer(color, startAngle, blendAmount));
    }

    /**
     * Growing the list changes LAYER_COUNT and hashValue, so the shader is built for the new array
     * sizes; all uniform arrays are rebuilt from scratch.
     */
    public void addLayer(Layer layer) {
        layers.add(layer);
        defines.put("LAYER_COUNT", layers.size());
        updateLayerUniforms();
    }

    public void setLayerColor(int index, int color) {
        // Only color mode has a "colors" uniform; there the three floats at index*3 are
        // overwritten in place. index must be below the layer count.
        if (uniform("colors") != null) {
            ColorUtils.toFloatArray(color, (float[]) uniform("colors").value, index * 3);
        }
        // Kept in sync so generateBitmap, which reads layer.color, sees the new color.
        layers.get(index).color = color;
    }

    public Layer getLayerAt(int index) {
        return layers.get(index);
    }

    public void setMaskTexture(Texture texture) {
        // The uniform and USE_MASK_TEXTURE define are added on the first call only; later calls
        // just swap the texture, and a null passed first still turns the define on.
        if (uniform("maskTexture") == null) {
            addUniform("maskTexture", Uniform.Type.t);
            defines.put("USE_MASK_TEXTURE");
        }
        uniform("maskTexture").value = texture;
    }

    public Texture getMaskTexture() {
        // null until setMaskTexture has been called.
        return uniform("maskTexture") != null ? (Texture) uniform("maskTexture").value : null;
    }

    public void setMinHeight(float minHeight) {
        ((Vector3) uniform("parameters").value).x = minHeight;
    }

    public void setMaxHeight(float maxHeight) {
        ((Vector3) uniform("parameters").value).y = maxHeight;
    }

    public void setTextureScale(float scale) {
        ((Vector3) uniform("parameters").value).z = scale;
    }

    public float getMinHeight() {
        return ((Vector3) uniform("parameters").value).x;
    }

    public float getMaxHeight() {
        return ((Vector3) uniform("parameters").value).y;
    }

    public float getTextureScale() {
        return ((Vector3) uniform("parameters").value).z;
    }

    public int getSpecularColor() {
        return (int) uniform("specularColor").value;
    }

    public void setSpecularColor(int specularColor) {
        uniform("specularColor").value = specularColor;
    }

    public float getShininess() {
        return (float) uniform("shininess").value;
    }

    public void setShininess(float shininess) {
        uniform("shininess").value = shininess;
    }

    public Shading getShading() {
        return shading;
    }

    public void setShading(Shading shading) {
        this.shading = shading;
        // Flags the material so onCompileShader runs again and the new shading define takes
        // effect.
        needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // For example, texture mode with 3 layers appends "t3", so materials that differ in mode
        // or layer count get different hashes.
        return super.hashValue() + (useTexture ? 't' : 'f') + layers.size();
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.put(shading.name());
    }

    @Override
    public String getVertexShader(Context context) {
        // For a height layer (slope angle 0), strength is inverseLerp(-blend/2 - epsilon, blend/2,
        // height - start). With start 0.4, blend 0.2 and height 0.45 that gives (0.05 + 0.1001) /
        // 0.2001, about 0.75. With blend 0, epsilon keeps the range non-empty, so the result is a
        // hard step to 1 at the start height. A slope layer is zero until the angle between the
        // normal and +Y passes layers[i].z radians. Past that it is a smoothstep over ±0.3
        // radians, scaled by the blend amount.
        return String.join("\n",
            // Uniforms.
            "uniform vec3 layers[LAYER_COUNT];",
            "uniform vec3 parameters;",
            "out float drawStrengths[LAYER_COUNT];",
            "out vec2 vUV;",

            // Includes.
            "#include <position_transform_pars>",
            "#include <lights_pars>",
            "#include <normal_transform_pars>",
            "#include <fog_pars>",

            "const float epsilon = 1e-4;",
            "float inverseLerp(float a, float b, float v) {",
            "return clamp((v - a) / (b - a), 0.0, 1.0);",
            "}",
            "void main() {",
            "vUV = uv * parameters.z;",

            "#include <position_transform_vert>",
            "#include <normal_transform_vert>",
            "#include <lights_vert>",
            "#include <fog_vert>",
            "gl_Position = projectionMatrix * mvPosition;",

            "float height = inverseLerp(parameters.x, parameters.y, position.y);",
            "for (int i = 0; i < LAYER_COUNT; i++) {",
            "if (layers[i].z > 0.0) {",
            "float slope = acos(clamp(dot(normal, vec3(0.0, 1.0, 0.0)), -1.0, 1.0));",
            "drawStrengths[i] = slope > layers[i].z ? smoothstep(layers[i].z - 0.3, layers[i].z + 0.3, slope) * layers[i].y: 0.0;",
            "}",
            "else {",
            "drawStrengths[i] = inverseLerp(-layers[i].y * 0.5 - epsilon, layers[i].y * 0.5, height - layers[i].x);",
            "}",
            "}",
            "}");
    }

    @Override
    public String getFragmentShader(Context context) {
        // Starts from opaque black and mixes each layer in index order. Texture mode samples array
        // slice i with the UVs multiplied by that layer's texture scale. The optional mask then
        // multiplies the blended RGB.
        return String.join("\n",
            // Uniforms.
            "#ifdef USE_TEXTURE",
            "uniform sampler2DArray textures;",
            "uniform float textureScales[LAYER_COUNT];",
            "#else",
            "uniform vec3 colors[LAYER_COUNT];",
            "#endif",
            "#ifdef USE_MASK_TEXTURE",
            "uniform sampler2D maskTexture;",
            "#endif",
            "in float drawStrengths[LAYER_COUNT];",
            "in vec2 vUV;",

            // Includes.
            "#include <lights_pars>",
            "#include <normal_transform_pars>",
            "#include <position_transform_pars>",
            "#include <fog_pars>",

            "void main() {",
            "vec4 outputColor = vec4(0.0, 0.0, 0.0, 1.0);",
            "for (int i = 0; i < LAYER_COUNT; i++) {",
            "#ifdef USE_TEXTURE",
            "vec4 blendColor = texture(textures, vec3(vUV * textureScales[i], float(i)));",
            "#else",
            "vec4 blendColor = vec4(colors[i], 1.0);",
            "#endif",
            "outputColor = mix(outputColor, blendColor, drawStrengths[i]);",
            "}",
            "#ifdef USE_MASK_TEXTURE",
            "outputColor.rgb *= texture(maskTexture, vUV).rgb;",
            "#endif",

            "#include <normal_transform_frag>",
            "#include <lights_frag>",
            "#include <fog_frag>",
            "outFragColor = outputColor;",
            "}");
    }

    private void updateLayerUniforms() {
        final int layerCount = layers.size();
        // Three floats per layer: start height, blend amount, slope angle in radians; a zero angle
        // is what marks a height layer in both the shader and generateBitmap.
        final float[] layersData = new float[layerCount * 3];
        int offset = 0;

        if (useTexture) {
            final CompressedTextureArray textures = (CompressedTextureArray) uniform("textures").value;
            // Clearing and refilling keeps array slice i aligned with layer i after every add.
            textures.clear();

            final float[] textureScales = new float[layerCount];
            for (int i = 0; i < layerCount; i++) {
                final Layer layer = layers.get(i);
                layersData[offset++] = layer.startHeight;
                layersData[offset++] = layer.blendAmount;
                layersData[offset++] = Mathf.toRadians(layer.startAngle);
                textures.add(layer.texture);
                // The larger of the texture's x and y scale stands in for both axes in the shader.
                textureScales[i] = Math.max(layer.texture.scale.x, layer.texture.scale.y);
            }

            uniform("textureScales").value = textureScales;
            textures.invalidate();

        } else {
            final float[] colorsData = new float[layerCount * 3];
            int colorOffset = 0;
            for (int i = 0; i < layerCount; i++) {
                final Layer layer = layers.get(i);
                layersData[offset++] = layer.startHeight;
                layersData[offset++] = layer.blendAmount;
                layersData[offset++] = Mathf.toRadians(layer.startAngle);
                ColorUtils.toFloatArray(layer.color, colorsData, colorOffset);
                colorOffset += 3;
            }
            uniform("colors").value = colorsData;
        }

        uniform("layers").value = layersData;
    }

    /**
     * Produces one pixel per heightfield sample, using the color field of each layer, so this
     * follows the color-mode look. It depends on the "layers" uniform built by addLayer.
     */
    public Bitmap generateBitmap(HeightfieldGeometry geometry, boolean withMaskTexture) {
        final int layerCount = layers.size();

        final float[] colorsData = new float[layerCount * 3];
        for (int i = 0; i < layerCount; i++) {
            ColorUtils.toFloatArray(layers.get(i).color, colorsData, i * 3);
        }

        Bitmap bitmap = Bitmap.createBitmap(geometry.getWidth(), geometry.getDepth(), Bitmap.Config.ARGB_8888);

        final float minHeight = getMinHeight();
        final float maxHeight = getMaxHeight();
        final float[] layersData = (float[]) uniform("layers").value;
        final short width = geometry.getWidth();
        final short depth = geometry.getDepth();

        for (int z = 0; z < depth; z++) {
            for (int x = 0; x < width; x++) {
                // getHeightAt takes z first, while setPixel below takes x first.
                final float height = Mathf.inverseLerp(minHeight, maxHeight, geometry.getHeightAt(z, x));

                float r = 0, g = 0, b = 0;

                int offset = 0;
                for (int i = 0; i < layerCount; i++, offset += 3) {
                    // Slope layers are not part of the generated bitmap.
                    if (layersData[offset + 2] > 0) continue;

                    float red = colorsData[offset];
                    float green = colorsData[offset + 1];
                    float blue = colorsData[offset + 2];

                    final float startHeight = layersData[offset];
                    final float blendAmount = layersData[offset + 1];

                    // Same formula and 1e-4 epsilon as the vertex shader, so the bitmap matches
                    // the rendered height bands.
                    final float drawStrength = Mathf.inverseLerp(-blendAmount * 0.5f - 0.0001f, blendAmount * 0.5f, height - startHeight);

                    r = Mathf.lerp(r, red, drawStrength);
                    g = Mathf.lerp(g, green, drawStrength);
                    b = Mathf.lerp(b, blue, drawStrength);
                }

                bitmap.setPixel(x, z, ColorUtils.toIntColor(r, g, b));
            }
        }

        ImageUtils.flipY(bitmap);

        final Texture maskTexture = getMaskTexture();

        if (withMaskTexture && maskTexture != null) {
            bitmap = ImageUtils.createScaledBitmap(bitmap, 1032, 1032, true);
            Bitmap maskBitmap = maskTexture.getImageLoader().load();
            // The mask is scaled inversely to the texture scale, so with scale 4 it becomes 1032 /
            // 4 = 258 pixels square against the 1032-pixel terrain bitmap.
            final int maskSize = (int) (1032f / getTextureScale());
            maskBitmap = ImageUtils.createScaledBitmap(maskBitmap, maskSize, maskSize, false);
            bitmap = ImageUtils.blend(maskBitmap, bitmap, PorterDuff.Mode.MULTIPLY);
        }

        return bitmap;
    }

    @Override
    public void onDestroy() {
        // Layer textures are destroyed only in texture mode; the mask texture is destroyed in
        // either mode.
        if (useTexture) {
            for (Layer layer : layers) {
                if (layer.texture != null) {
                    layer.texture.onDestroy();
                }
            }
        }
        Texture maskTexture = getMaskTexture();
        if (maskTexture != null) {
            maskTexture.onDestroy();
        }
    }

    /**
     * The constructors are private, so layers come only from the addLayer overloads. Height and
     * blend values are clamped to 0..1.
     */
    static public class Layer {
        public int color;
        public final float startHeight;
        public final float blendAmount;
        public Texture texture;
        // Start of the slope 0 - 180 degrees.
        public final int startAngle;

        private Layer(int color, float startHeight, float blendAmount) {
            this.color = color;
            this.startHeight = Mathf.clamp01(startHeight);
            this.blendAmount = Mathf.clamp01(blendAmount);
            this.startAngle = 0;
        }

        private Layer(Texture texture, float startHeight, float blendAmount) {
            this.texture = texture;
            this.startHeight = Mathf.clamp01(startHeight);
            this.blendAmount = Mathf.clamp01(blendAmount);
            this.startAngle = 0;
        }

        private Layer(int color, int startAngle, float blendAmount) {
            this.color = color;
            this.startHeight = 0;
            this.blendAmount = Mathf.clamp01(blendAmount);
            this.startAngle = Mathf.clamp(startAngle, 0, 180);
        }

        private Layer(Texture texture, int startAngle, float blendAmount) {
            this.texture = texture;
            this.startHeight = 0;
            this.blendAmount = Mathf.clamp01(blendAmount);
            this.startAngle = startAngle;
        }
    }
}
