/*
 * Writes a Wavefront MTL material library next to a target file, named with the target's base name
 * plus ".mtl", and saves texture images as PNG files in the same folder. export opens the writer,
 * walks the object tree and calls parseMaterial for each Mesh that has a material. parseMaterial
 * appends one "newmtl" block per call. The writer, the bitmap cache and the failure flag are
 * instance fields shared between the two methods, so one instance runs one export at a time.
 */
package com.pelmerio.bricks3dengine.exporters;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Locale;

public class MTLExporter {
    /**
     * Opened by export before any parseMaterial call.
     */
    private BufferedWriter writer;
    /**
     * Bitmaps already saved during the current export; entry i corresponds to the file
     * texture-(i+1).png.
     */
    private final ArrayList<Bitmap> bitmapCache = new ArrayList<>();

    /**
     * Set by parseMaterial on a write error so the walk can continue; export turns it into a false
     * result at the end.
     */
    private boolean writeFailed;

    /**
     * Materials without a name are skipped because a block cannot be opened without one.
     */
    private void parseMaterial(File folder, Material material) {
        try {
            String name = material.getName();
            if (name.isEmpty()) {
                return;
            }

            Texture texture = null;

            if (material instanceof MeshMaterial meshMaterial) {
                texture = meshMaterial.getTexture();
            }

            float[] specular = null;
            float shininess = 0;
            boolean hasSpexcular = false;

            float[] materialColors = material.getColors();
            // A palette is baked only when no texture exists, at one pixel per converted color;
            // NEAREST filtering keeps each pixel's color from blending with its neighbours.
            if (materialColors != null && texture == null) {
                // Bake the per-vertex color palette into a one-pixel-high texture
                int[] ints = ColorUtils.toIntArray(materialColors);
                Bitmap bitmap = Bitmap.createBitmap(ints.length, 1, Bitmap.Config.ARGB_8888);
                for (int i = 0; i < ints.length; i++) {
                    bitmap.setPixel(i, 0, ints[i]);
                }
                texture = new Texture(bitmap);
                texture.setFilter(Filter.NEAREST);
            }

            if (material instanceof MeshPhongMaterial phongMaterial) {
                specular = ColorUtils.toFloatArray(phongMaterial.getSpecularColor());
                shininess = phongMaterial.getShininess();
                hasSpexcular = true;
            } else if (material instanceof MeshGouraudMaterial gouraudMaterial) {
                specular = ColorUtils.toFloatArray(gouraudMaterial.getSpecularColor());
                shininess = gouraudMaterial.getShininess();
                hasSpexcular = true;
            }

            float[] color = ColorUtils.toFloatArray(material.getColor());
            float opacity = material.getOpacity();

            // A transparent material at full opacity is written with d just below 1 so the
            // transparency survives in the file, which has no separate flag for it.
            if (material.isTransparent() && opacity >= 1) {
                opacity = 0.9999f;
            }

            writer.write("newmtl " + name + "\n");
            writer.write("Kd " + color[0] + " " + color[1] + " " + color[2] + "\n");

            if (hasSpexcular) {
                writer.write("Ks " + specular[0] + " " + specular[1] + " " + specular[2] + "\n");
                writer.write("Ns " + shininess + "\n");
            }

            writer.write("d " + opacity + "\n");

            // Texture numbers are 1-based. A bitmap equal (sameAs) to an earlier one reuses its
            // file name without saving again; otherwise the bitmap is saved under the next number,
            // so the first texture becomes texture-1.png.
            if (texture != null) {
                int image = -1;
                Bitmap bitmap = texture.getImageLoader().load();

                for (int i = 0, l = bitmapCache.size(); i < l; i++) {
                    if (bitmapCache.get(i).sameAs(bitmap)) {
                        image = i + 1;
                        break;
                    }
                }

                String filename;

                if (image == -1) {
                    image = bitmapCache.size() + 1;
                    bitmapCache.add(bitmap);
                    filename = "texture-" + image + ".png";
                    ImageUtils.savePNG(bitmap, new File(folder, filename));
                } else {
                    filename = "texture-" + image + ".png";
                }

                // Clamping is "on" only when both axes clamp to edge; repeating on either axis
                // gives "off".
                boolean clamp = texture.getWrapModeS() == WrapMode.CLAMP_TO_EDGE &&
                        texture.getWrapModeT() == WrapMode.CLAMP_TO_EDGE;

                // Locale.ENGLISH keeps a dot as the decimal separator on any device; the third
                // offset and scale components are fixed at 0 and 1 because the texture transform
                // is 2D.
                writer.write("map_Kd " + String.format(Locale.ENGLISH,
                        "-o %f %f %f -s %f %f %f -clamp %s %s",
                        texture.offset.x, texture.offset.y, 0f,
                        texture.scale.x, texture.scale.y, 1f,
                        clamp ? "on" : "off", filename) + "\n");
            }

            writer.write("\n");
        } catch (IOException e) {
            writeFailed = true;
            e.printStackTrace();
        }
    }

    public boolean export(Object3D object3D, File file) {
        // Null arguments return false before any file is opened.
        if (object3D == null || file == null) {
            return false;
        }

        try {
            // Only the target's folder and base name are used; the target file itself is not
            // written here.
            File folder = file.getParentFile();
            FileOutputStream output = new FileOutputStream(
                    new File(folder, FileUtils.getBasename(file.getPath()) + ".mtl"));

            writer = new BufferedWriter(new OutputStreamWriter(output));
            writeFailed = false;

            object3D.forEach(current -> {
                Material material = current.getMaterial();
                if (current instanceof Mesh && material != null) {
                    parseMaterial(folder, material);
                }
                return true;
            });

            // Closing the writer flushes buffered text, so a write error that only surfaces on
            // flush also lands in the catch and returns false.
            writer.close();
            output.close();
            return !writeFailed;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the next export on this instance starts again
            // at texture-1 and does not keep the bitmaps.
            bitmapCache.clear();
        }
        return false;
    }

}
