package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.texture.CompressedTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.TextureArray;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Texture units of the current program, and the upload and binding of textures.
 */
public class GLTextures {
    // The sampler uniform names, in the order of their texture units.
    private final ArrayList<String> units = new ArrayList<>();

    /**
     * Frees the texture units, when another program is used.
     */
    public void clear() {
        // Units are numbered again from 0 for the next program's samplers.
        units.clear();
    }

    /**
     * Gives the sampler uniform a texture unit, the same one while the program is in use.
     *
     * @return The texture unit.
     */
    public int setTextureUnit(int location, String name) {
        int unit = getTextureUnit(name);
        GLES20.glUniform1i(location, unit);
        return unit;
    }

    private int getTextureUnit(String name) {
        int unit = units.indexOf(name);
        if (unit == -1) {
            unit = units.size();
            units.add(name);
        }
        return unit;
    }

    /**
     * Binds a texture array: a sampler2DArray on GLES 3, else one texture unit per texture of the
     * sampler2D[10] array that GLProgram declares in its place.
     */
    public void bindTextureArray(TextureArray textureArray, int location, String name) {
        if (GLCapabilities.supportsGLES3) {
            bindTexture(textureArray, setTextureUnit(location, name));
            return;
        }
        // The GLES 2 path stops at 10 to match the declared array size. Textures past the tenth
        // are not bound.
        int[] textureUnits = new int[Math.min(textureArray.getCount(), 10)];
        for (int i = 0; i < textureUnits.length; i++) {
            Texture texture = textureArray.getTextureAt(i);
            if (texture != null) {
                // Each element gets its own name, so it keeps the same unit on later calls.
                textureUnits[i] = getTextureUnit(name + "[" + i + "]");
                bindTexture(texture, textureUnits[i]);
            }
        }
        // A null texture leaves its slot at 0, so that sampler reads whatever is bound to unit 0.
        GLES20.glUniform1iv(location, textureUnits.length, textureUnits, 0);
    }

    /**
     * Binds the texture to the texture unit, uploading it first if it has no OpenGL texture yet.
     */
    public static void bindTexture(Texture texture, int unit) {
        if (texture == null) {
            return;
        }
        // 0 means no OpenGL texture has been created yet. OpenGL never returns 0 from
        // glGenTextures.
        if (texture.textureId == 0) {
            uploadTexture(texture, unit);
        } else {
            texture.onBindTexture(unit);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(getTarget(texture), texture.textureId);
        }
    }

    public static int generateTextureId() {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        return ids[0];
    }

    /**
     * Creates the OpenGL texture of the texture and uploads its data, leaving it bound to the texture unit.
     */
    public static void uploadTexture(Texture texture, int unit) {
        texture.textureId = generateTextureId();
        updateTexture(texture, unit);
    }

    /**
     * Uploads again the data of the texture into its OpenGL texture, leaving it bound to the texture unit.
     */
    public static void updateTexture(Texture texture, int unit) {
        int target = getTarget(texture);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(target, texture.textureId);
        setTextureParameters(texture);
        // Rows of R8, ALPHA8 or RGB8 data need not be a multiple of 4 bytes: RGB8 at width 5 has
        // 15-byte rows. The default alignment of 4 would misread them.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        if (texture instanceof TextureArray) {
            texImage3D((TextureArray) texture);
        } else if (texture instanceof CubeTexture) {
            CubeTexture cubeTexture = (CubeTexture) texture;
            for (int i = 0; i < 6; i++) {
                // The six face targets are consecutive: +X, -X, +Y, -Y, +Z, -Z.
                texImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + i, cubeTexture.getTextureAt(i), cubeTexture.isFlipY());
            }
        } else {
            texImage2D(target, texture, texture.isFlipY());
        }
        // Mipmaps are built only after every face or layer has been uploaded.
        if (texture.isGenerateMipmaps() && texture.getMinFilter().canGenerateMipmaps()) {
            GLES20.glGenerateMipmap(target);
        }
    }

    /**
     * Sets the filters and wrap modes of the texture bound to its target.
     */
    public static void setTextureParameters(Texture texture) {
        int target = getTarget(texture);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, texture.getMinFilter().value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, texture.getMagFilter().value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, texture.getWrapModeS().value);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, texture.getWrapModeT().value);
    }

    /**
     * Copies the color buffer of the bound render target into a new texture.
     */
    public static Texture copyTexture(RenderTarget renderTarget) {
        // Reads from the bound framebuffer at (0, 0) with the render target's size. Texture unit 0
        // is left active with the copy bound.
        Texture texture = new Texture().copy(renderTarget);
        texture.textureId = generateTextureId();
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
        setTextureParameters(texture);
        // The copy is always stored as RGBA, whatever the render target's format.
        GLES20.glCopyTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 0, 0,
                renderTarget.getWidth(), renderTarget.getHeight(), 0);
        return texture;
    }

    private static int getTarget(Texture texture) {
        if (texture instanceof CubeTexture || texture instanceof CubeRenderTarget) {
            return GLES20.GL_TEXTURE_CUBE_MAP;
        }
        return texture instanceof TextureArray ? GLES30.GL_TEXTURE_2D_ARRAY : GLES20.GL_TEXTURE_2D;
    }

    private static void texImage2D(int target, Texture texture, boolean flipY) {
        if (texture instanceof CompressedTexture) {
            // load() must run before getFormat, getWidth and getHeight, which it sets.
            Buffer data = ((CompressedTexture) texture).load(); // Also reads the size and format.
            GLES20.glCompressedTexImage2D(target, 0, texture.getFormat().value, texture.getWidth(), texture.getHeight(),
                    0, data.capacity(), data);
            return;
        }
        Format format = texture.getFormat();
        // GLES 3 takes the sized internal format. GLES 2 needs the internal format to equal the
        // format.
        int internalFormat = GLCapabilities.supportsGLES3 ? format.internalValue : format.value;
        GLES20.glTexImage2D(target, 0, internalFormat, texture.getWidth(), texture.getHeight(), 0, format.value,
                format.dataType, getData(texture, flipY));
    }

    private static void texImage3D(TextureArray textureArray) {
        int count = textureArray.getCount();
        Buffer[] layers = new Buffer[count];
        int firstIndex = -1;
        for (int i = 0; i < count; i++) {
            Texture texture = textureArray.getTextureAt(i);
            if (texture instanceof CompressedTexture) {
                layers[i] = ((CompressedTexture) texture).load();
            } else if (texture != null) {
                layers[i] = getData(texture, texture.isFlipY());
            }
            if (firstIndex == -1 && texture != null) {
                firstIndex = i;
            }
        }
        // No layer present: nothing is uploaded and the array has no storage.
        if (firstIndex == -1) {
            return;
        }
        // The layers take the size and format of the first one, known once it is loaded.
        Texture first = textureArray.getTextureAt(firstIndex);
        int target = GLES30.GL_TEXTURE_2D_ARRAY;
        int width = first.getWidth();
        int height = first.getHeight();
        Format format = first.getFormat();
        if (first instanceof CompressedTexture) {
            // Every layer is assumed to have the first one's byte size. A missing layer leaves its
            // slot zero-filled, as allocateDirect zeroes memory. A layer that is not a ByteBuffer
            // throws ClassCastException.
            int layerSize = layers[firstIndex].capacity();
            ByteBuffer data = ByteBuffer.allocateDirect(layerSize * count).order(ByteOrder.nativeOrder());
            for (int i = 0; i < count; i++) {
                data.position(i * layerSize);
                if (layers[i] != null) {
                    data.put((ByteBuffer) layers[i].position(0));
                }
            }
            data.position(0);
            GLES30.glCompressedTexImage3D(target, 0, format.value, width, height, count, 0, data.capacity(), data);
        } else {
            // Storage for all layers is allocated empty, then filled one layer at a time. A
            // missing layer keeps undefined contents.
            GLES30.glTexImage3D(target, 0, format.internalValue, width, height, count, 0, format.value, format.dataType, null);
            for (int i = 0; i < count; i++) {
                if (layers[i] != null) {
                    GLES30.glTexSubImage3D(target, 0, 0, 0, i, width, height, 1, format.value, format.dataType, layers[i]);
                }
            }
        }
    }

    private static Buffer getData(Texture texture, boolean flipY) {
        if (texture instanceof DataTexture) {
            return ((DataTexture) texture).getData();
        }
        ImageLoader imageLoader = texture.getImageLoader();
        Bitmap bitmap = imageLoader != null ? imageLoader.load() : null;
        if (bitmap == null) {
            return null; // Storage only, as for depth textures.
        }
        Buffer data = getBitmapData(bitmap, texture.getFormat(), flipY);
        // An image without a source stays loaded, since it could not be read back.
        if (imageLoader.getSource() != null) {
            imageLoader.release(); // Loaded again from its source when needed.
        }
        return data;
    }

    /**
     * Gets the premultiplied pixels of the bitmap in the format, bottom row first if flipped.
     */
    private static ByteBuffer getBitmapData(Bitmap bitmap, Format format, boolean flipY) {
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // copyPixelsToBuffer writes the bitmap's own layout. Converting to ARGB_8888 makes
            // each pixel 4 bytes, in R, G, B, A order.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A heap buffer, so array() returns its backing bytes.
        ByteBuffer rgba = ByteBuffer.allocate(width * height * 4);
        bitmap.copyPixelsToBuffer(rgba);
        byte[] pixels = rgba.array();
        // The bytes kept of each RGBA pixel: red for R8, alpha for ALPHA8, RGB for RGB8, else RGBA.
        int first = format == Format.ALPHA8 ? 3 : 0;
        int count = format == Format.R8 || format == Format.ALPHA8 ? 1 : format == Format.RGB8 ? 3 : 4;
        ByteBuffer data = ByteBuffer.allocateDirect(width * height * count).order(ByteOrder.nativeOrder());
        for (int y = 0; y < height; y++) {
            // Example: flipped, with height 4, width 2 and ALPHA8, output row 0 starts at byte 3 *
            // 2 * 4 + 3 = 27 of the source.
            int offset = (flipY ? height - 1 - y : y) * width * 4 + first;
            for (int x = 0; x < width; x++, offset += 4) {
                data.put(pixels, offset, count);
            }
        }
        data.position(0);
        return data;
    }
}
