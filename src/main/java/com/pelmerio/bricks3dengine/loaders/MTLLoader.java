/*
 * Reads a Wavefront MTL material library from the app's assets and turns each newmtl block into an
 * engine material keyed by its name. It works in two passes: lines are first gathered into
 * MaterialInfo records, then each record becomes a Gouraud material when it has a positive
 * shininess, or a Lambert material otherwise. Texture maps are loaded relative to the MTL file's
 * directory, with getTextureParams pulling scale, offset and clamp options out of the map line. An
 * I/O failure yields null, while a malformed number escapes as NumberFormatException.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class MTLLoader {

    /**
     * Keys are recorded only after a newmtl line. The recognised keys are Kd, Ks, Ns, d and
     * map_Kd; any other key is skipped.
     */
    public static ArrayAssoc<Material> load(Context context, String filename) {
        BufferedReader reader = null;
        try {
            String path = FileUtils.getDirname(filename);
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)));

            ArrayList<MaterialInfo> materialInfos = new ArrayList<>();
            MaterialInfo materialInfo = null;

            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indented comments and whitespace-only lines are
                // skipped as well.
                if (line.length() == 0 || line.charAt(0) == '#') continue;

                // Key and value split at the first space only, so the value keeps any further
                // spaces; a line with no space yields an empty value.
                int firstSpaceIndex = line.indexOf(" ");
                String key = firstSpaceIndex >= 0 ? line.substring(0, firstSpaceIndex) : line;
                String value = firstSpaceIndex >= 0 ? line.substring(firstSpaceIndex + 1) : "";

                if (key.equals("newmtl")) {
                    materialInfo = new MaterialInfo();
                    materialInfo.name = value;
                    materialInfos.add(materialInfo);
                }
                else if (materialInfo != null) {
                    switch (key) {
                        case "Kd":
                            materialInfo.color = parseColor(value);
                            break;
                        case "Ks":
                            materialInfo.specularColor = parseColor(value);
                            break;
                        case "Ns":
                            materialInfo.shininess = Float.parseFloat(value);
                            break;
                        case "d":
                            float opacity = Float.parseFloat(value);
                            // Only opacities below 1 are kept, leaving the default of 1 for fully
                            // opaque.
                            if (opacity < 1) materialInfo.opacity = opacity;
                            break;
                        case "map_Kd":
                            TextureParams textureParams = getTextureParams(value);
                            // The texture path is the MTL file's directory from getDirname joined
                            // with the map's file name, so map paths in the file are relative to
                            // it.
                            Texture texture = new Texture(context, path + textureParams.filename);
                            texture.offset.copy(textureParams.offset);
                            texture.scale.copy(textureParams.scale);
                            texture.setWrapMode(textureParams.wrapMode);
                            materialInfo.texture = texture;
                            break;
                    }
                }
            }

            ArrayAssoc<Material> materials = new ArrayAssoc<>();

            for (MaterialInfo info : materialInfos) {
                MeshMaterial material;
                // A positive Ns selects the specular Gouraud material; with Ns absent or 0 the
                // record becomes Lambert and its Ks value is not used.
                if (info.shininess > 0) {
                    MeshGouraudMaterial specularMaterial = new MeshGouraudMaterial();
                    specularMaterial.setSpecularColor(info.specularColor);
                    specularMaterial.setShininess(info.shininess);
                    material = specularMaterial;
                }
                else {
                    material = new MeshLambertMaterial();
                }

                material.setName(info.name);
                material.setColor(info.color);
                material.setTexture(info.texture);
                if (info.opacity < 1) material.setOpacity(info.opacity);
                // Face culling is set to NONE on every material from this loader.
                material.setFaceCulling(Material.FaceCulling.NONE);
                materials.put(info.name, material);
            }

            return materials;
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (IOException ignored) {}
            }
        }
    }

    /**
     * Parse texture parameters from value.
     * @param value String containing the param values.
     * @return Texture parameters.
     */
    private static TextureParams getTextureParams(String value) {
        TextureParams params = new TextureParams();

        // Tokens are split on single spaces, so the file name has to be the last token and cannot
        // contain spaces. For example, "-s 2 2 1 wood.png" gives scale (2, 2) and file name
        // wood.png.
        String[] args = value.split(" ");

        // -s 1 1 1 (scale)
        int scaleIndex = ArrayUtils.indexOf(args, "-s");
        // The flag is followed by three numbers, of which only the first two are used; four tokens
        // starting at the flag are then removed from args.
        if (scaleIndex >= 0) {
            params.scale.x = Float.parseFloat(args[scaleIndex + 1]);
            params.scale.y = Float.parseFloat(args[scaleIndex + 2]);
            // args[scaleIndex + 3] <- Z scale not supported
            args = ArrayUtils.remove(args, scaleIndex, 4);
        }

        // -o 0 0 0
        int offsetIndex = ArrayUtils.indexOf(args, "-o");
        // Same layout as the scale option: the first two of the three numbers become the texture
        // offset.
        if (offsetIndex >= 0) {
            params.offset.x = Float.parseFloat(args[offsetIndex + 1]);
            params.offset.y = Float.parseFloat(args[offsetIndex + 2]);
            // args[offsetIndex + 3] <- W offset not supported
            args = ArrayUtils.remove(args, offsetIndex, 4);
        }

        // -clamp on
        int clampIndex = ArrayUtils.indexOf(args, "-clamp");
        if (clampIndex >= 0) {
            String clamp = args[clampIndex + 1];
            // Only the value on selects clamping; any other value leaves the default REPEAT.
            if (clamp.equals("on")) params.wrapMode = WrapMode.CLAMP_TO_EDGE;
            args = ArrayUtils.remove(args, 0, 2);
        }

        // Whatever token is last after the options are removed is taken as the file name.
        params.filename = args[args.length - 1];
        return params;
    }

    /**
     * Parse the float values (R, G, and B) and return an integer color.
     * @param values Float RGB values.
     * @return The parsed color.
     */
    private static int parseColor(String values) {
        // Expects at least three space-separated numbers; fewer throws
        // ArrayIndexOutOfBoundsException.
        String[] rgb = values.split(" ");
        return ColorUtils.toIntColor(Float.parseFloat(rgb[0]), Float.parseFloat(rgb[1]), Float.parseFloat(rgb[2]));
    }

    /**
     * Collects one newmtl block's values during the first pass. Keys the block omits keep the
     * defaults: opaque, white, no specular colour, zero shininess (so Lambert) and no texture.
     */
    private static class MaterialInfo {
        private String name = "";
        private float opacity = 1;
        private int color = 0xFFFFFF;
        private int specularColor = 0;
        private float shininess = 0;
        private Texture texture = null;
    }

    /**
     * Defaults give no offset, unit scale and repeating wrap when the map line has no options.
     */
    private static class TextureParams {
        private String filename;
        private final Vector2 offset = new Vector2();
        private final Vector2 scale = new Vector2(1, 1);
        private WrapMode wrapMode = WrapMode.REPEAT;
    }

}
