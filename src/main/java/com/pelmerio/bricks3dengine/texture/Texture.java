package com.pelmerio.bricks3dengine.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

import java.io.File;

/**
 * Sampling settings plus an ImageLoader as the pixel source. A textureId of 0 means no OpenGL
 * texture is held.
 */
public class Texture implements EventListeners.OnDestroyListener, com.pelmerio.bricks3dengine.core.Cloneable<Texture> {
    /**
     * The offset of this texture.
     */
    public Vector2 offset = new Vector2(0, 0);

    /**
     * The texture scaling factor
     */
    public Vector2 scale = new Vector2(1, 1);

    /**
     * OpenGL texture ID.
     */
    public int textureId = 0;

    /**
     * Boolean flag to indicate if a texture needs mipmaps generation.
     */
    protected boolean generateMipmaps = true;

    /**
     * WrapMode S and T defines the texture wrapping modes.
     */
    protected WrapMode wrapModeS = WrapMode.CLAMP_TO_EDGE;
    protected WrapMode wrapModeT = WrapMode.CLAMP_TO_EDGE;

    /**
     * Filter modes.
     */
    protected Filter minFilter = Filter.LINEAR_MIPMAP_LINEAR;
    protected Filter magFilter = Filter.LINEAR;

    /**
     * Flag to describe if the source should be flipped along the Y-axis.
     */
    protected boolean flipY = true;

    /**
     * Texture format.
     */
    protected Format format = Format.RGBA8;

    /**
     * Texture image source.
     */
    protected ImageLoader imageLoader;

    /**
     * Texture invalidation.
     */
    protected boolean invalidated = false;

    /**
     * This texture has no image loader, so its width and height are 0 until one is set by copy().
     */
    public Texture() {
    }

    /**
     * Construct a new instance of the Texture for a local resource.
     *
     * @param context    The context.
     * @param resourceId The resource id (R.drawable.image_name)
     */
    public Texture(Context context, int resourceId) {
        imageLoader = new ImageLoader(context, ImageLoader.SourceType.RESOURCE_ID, resourceId);
    }

    /**
     * Constructs a new instance of the Texture for a asset like resource.
     *
     * @param context   The context.
     * @param assetFile The texture asset file (ex: textures/filename.png).
     */
    public Texture(Context context, String assetFile) {
        imageLoader = new ImageLoader(context, ImageLoader.SourceType.ASSET_FILE, assetFile);
    }

    /**
     * Constructor that initiates from a bitmap.
     *
     * @param bitmap The bitmap.
     */
    public Texture(Bitmap bitmap) {
        imageLoader = new ImageLoader(bitmap);
    }

    /**
     * Constructor that initiates from a local path file.
     *
     * @param filePath The local path file.
     */
    public Texture(File filePath) {
        imageLoader = new ImageLoader(ImageLoader.SourceType.FILE, filePath);
    }

    /**
     * @return Returns the format of the texture.
     */
    public Format getFormat() {
        // Without GLES 3, single-channel formats are reported as RGBA8 or RGB8. The stored format
        // stays as set.
        if (!GLCapabilities.supportsGLES3) {
            // Fix formats if GLES 3 is not supported.
            if (format == Format.ALPHA8) return Format.RGBA8;
            else if (format == Format.R8) return Format.RGB8;
        }
        return format;
    }

    /**
     * Set the format of the texture.
     *
     * @param format The format of the texture.
     */
    public void setFormat(Format format) {
        this.format = format;
    }

    /**
     * @return Returns how the texture is sampled when a texel covers less than one pixel.
     */
    public Filter getMagFilter() {
        return magFilter;
    }

    /**
     * @param filter How the texture is sampled when a texel covers less than one pixel.
     */
    public Texture setMagFilter(Filter filter) {
        this.magFilter = filter;
        return this;
    }

    /**
     * @return Returns how the texture is sampled when a texel covers more than one pixel.
     */
    public Filter getMinFilter() {
        return minFilter;
    }

    /**
     * @param filter How the texture is sampled when a texel covers more than one pixel.
     */
    public Texture setMinFilter(Filter filter) {
        this.minFilter = filter;
        return this;
    }

    /**
     * Set how the texture is sampled when a texel covers more than one pixel,
     * and less that one pixel.
     *
     * @param filter How the texture is sampled.
     */
    public Texture setFilter(Filter filter) {
        this.minFilter = filter;
        this.magFilter = filter;
        return this;
    }

    /**
     * @return Returns how the texture is wrapped around the texture coordinate S.
     */
    public WrapMode getWrapModeS() {
        return wrapModeS;
    }

    /**
     * @param wrapModeS How the texture is wrapped around the texture coordinate S.
     */
    public Texture setWrapModeS(WrapMode wrapModeS) {
        this.wrapModeS = wrapModeS;
        return this;
    }

    /**
     * @return Returns how the texture is wrapped around the texture coordinate T.
     */
    public WrapMode getWrapModeT() {
        return wrapModeT;
    }

    /**
     * Set how the texture is wrapped around the texture coordinate S, T.
     *
     * @param wrapMode How the texture is wrapped around.
     */
    public Texture setWrapMode(WrapMode wrapMode) {
        this.wrapModeS = wrapMode;
        this.wrapModeT = wrapMode;
        return this;
    }

    /**
     * @param wrapModeT How the texture is wrapped around the texture coordinate T.
     */
    public Texture setWrapModeT(WrapMode wrapModeT) {
        this.wrapModeT = wrapModeT;
        return this;
    }

    /**
     * @return Returns if the Y axis of the texture is flipped.
     */
    public boolean isFlipY() {
        return flipY;
    }

    /**
     * @param flipY Flag to describe if the source should be flipped along the Y-axis.
     */
    public Texture setFlipY(boolean flipY) {
        this.flipY = flipY;
        return this;
    }

    /**
     * @return Returns the ImageLoader used by this texture.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * @return Returns the width of the texture.
     */
    public short getWidth() {
        // The size is 0 when there is no image loader.
        return imageLoader != null ? imageLoader.getSize()[0] : 0;
    }

    /**
     * @return Returns the height of the texture.
     */
    public short getHeight() {
        return imageLoader != null ? imageLoader.getSize()[1] : 0;
    }

    /**
     * @return Returns a boolean flag to indicate if a texture needs mipmaps generation.
     */
    public boolean isGenerateMipmaps() {
        return generateMipmaps;
    }

    /**
     * @param generateMipmaps Flag to indicate if a texture needs mipmaps generation.
     */
    public void setGenerateMipmaps(boolean generateMipmaps) {
        this.generateMipmaps = generateMipmaps;
    }

    /**
     * Set the texture as invalid, so that it is updated the next time it is bound.
     */
    public synchronized void invalidate() {
        // This is synchronized with onBindTexture so the flag cannot be lost between that method's
        // test and its reset.
        this.invalidated = true;
    }

    /**
     * Copies the values of the passed Texture's properties to this Texture's properties.
     *
     * @param texture Texture to copy from.
     * @return This texture.
     */
    @Override
    public Texture copy(Texture texture) {
        // The textureId is shared, not duplicated. Both textures name the same OpenGL texture, and
        // onDestroy on either one deletes it. generateMipmaps and invalidated are not copied.
        offset.copy(texture.offset);
        scale.copy(texture.scale);
        minFilter = texture.minFilter;
        magFilter = texture.magFilter;
        textureId = texture.textureId;
        flipY = texture.flipY;
        wrapModeS = texture.wrapModeS;
        wrapModeT = texture.wrapModeT;
        format = texture.format;

        // The image loader is cloned, not shared. The current loader is kept when the source has
        // none.
        if (texture.imageLoader != null) {
            imageLoader = texture.imageLoader.clone();
        }

        return this;
    }

    /**
     * @return Returns a new Texture with the same values as this Texture.
     */
    @Override
    public Texture clone() {
        // The clone keeps the textureId. Use clone(false) when the copy must get its own OpenGL
        // texture.
        return new Texture().copy(this);
    }

    /**
     * @param cloneTextureId Flag to indicate whether it should clone the texture ID.
     * @return Returns a new Texture with the same values as this Texture.
     */
    public Texture clone(boolean cloneTextureId) {
        Texture texture = clone();
        if (!cloneTextureId) texture.textureId = 0;
        return texture;
    }

    /**
     * Before rendering binds the texture.
     *
     * @param location The texture location.
     */
    public synchronized void onBindTexture(int location) {
        // The upload happens only once per invalidate(). Clearing the flag makes later binds skip
        // it.
        if (invalidated) {
            GLTextures.updateTexture(this, location);
            invalidated = false;
        }
    }

    /**
     * When the renderer starts drawing.
     *
     * @param renderer The renderer.
     */
    public void onRender(GLRenderer renderer) {
    }

    /**
     * Releases the image source and deletes the OpenGL texture.
     */
    @Override
    public void onDestroy() {
        if (imageLoader != null) imageLoader.release();
        if (textureId > 0) {
            // OpenGL needs a current context on the calling thread for this call. Resetting the id
            // to 0 keeps a second onDestroy from deleting it again.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
    }
}
