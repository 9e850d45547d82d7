package com.pelmerio.bricks3dengine.texture;

import java.util.ArrayList;

public class TextureArray extends Texture {
    private static final Texture nullTexture = new Texture();
    private final ArrayList<Texture> textures = new ArrayList<>();
    private Texture firstTexture = nullTexture;

    /**
     * Construct a new instance of the TextureArray.
     */
    public TextureArray() {
    }


    /**
     * Construct a new instance of the TextureArray.
     *
     * @param length The length to be set.
     */
    public TextureArray(int length) {
        for (int i = 0; i < length; i++) {
            textures.add(null);
        }
    }

    /**
     * Uses the first non-null texture as the source of the shared properties.
     */
    private void updateFirstTexture() {
        firstTexture = null;

        for (Texture texture : textures) {
            if (texture != null) {
                firstTexture = texture;
                break;
            }
        }

        if (firstTexture == null) firstTexture = nullTexture;

        this.offset = firstTexture.offset;
        this.scale = firstTexture.scale;
    }

    /**
     * Adds a texture to the array.
     *
     * @param texture The texture to be added.
     */
    public void add(Texture texture) {
        this.textures.add(texture);
        updateFirstTexture();
    }

    /**
     * Set the texture at the given index of the array.
     *
     * @param index   The index of the texture in the array..
     * @param texture The texture to be set.
     */
    public void set(int index, Texture texture) {
        if (index < 0 || index >= textures.size()) return;
        this.textures.set(index, texture);
        updateFirstTexture();
    }

    /**
     * Checks if a the array has a texture at the given index.
     *
     * @param index The texture index.
     */
    public boolean contains(int index) {
        return getTextureAt(index) != null;
    }

    /**
     * @return Returns the texture at the given index.
     */
    public Texture getTextureAt(int index) {
        return index >= 0 && index < textures.size() ? textures.get(index) : null;
    }

    /**
     * @return Returns the textures length.
     */
    public int getCount() {
        return textures.size();
    }

    /**
     * Clears all the textures.
     */
    public void clear() {
        textures.clear();
        updateFirstTexture();
    }

    /**
     * @return Returns the first texture width.
     */
    @Override
    public short getWidth() {
        return firstTexture.getWidth();
    }

    /**
     * @return Returns the first texture height.
     */
    @Override
    public short getHeight() {
        return firstTexture.getHeight();
    }

    /**
     * @return Returns the first texture format.
     */
    @Override
    public Format getFormat() {
        return firstTexture.getFormat();
    }

    /**
     * @return Returns the first texture magFilter.
     */
    @Override
    public Filter getMagFilter() {
        return firstTexture.getMagFilter();
    }

    /**
     * @return Returns the first texture minFilter.
     */
    @Override
    public Filter getMinFilter() {
        return firstTexture.getMinFilter();
    }

    /**
     * @return Returns the first texture wrapT.
     */
    @Override
    public WrapMode getWrapModeT() {
        return firstTexture.getWrapModeT();
    }

    /**
     * @return Returns the first texture wrapS.
     */
    @Override
    public WrapMode getWrapModeS() {
        return firstTexture.getWrapModeS();
    }

    /**
     * @return Returns the first texture flipY.
     */
    @Override
    public boolean isFlipY() {
        return firstTexture.isFlipY();
    }

    /**
     * @return Returns the first texture mipMaps.
     */
    @Override
    public boolean isGenerateMipmaps() {
        return firstTexture.isGenerateMipmaps();
    }

    @Override
    public Texture copy(Texture source) {
        if (source instanceof TextureArray) {
            this.textures.clear();
            this.textures.addAll(((TextureArray) source).textures);
            updateFirstTexture();
        }
        return super.copy(source);
    }

    @Override
    public Texture clone() {
        return new TextureArray().copy(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        for (Texture texture : textures) {
            if (texture != null) texture.onDestroy();
        }
    }
}
