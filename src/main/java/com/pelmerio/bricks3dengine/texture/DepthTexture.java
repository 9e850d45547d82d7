/*
 * Defines a depth texture with its size fixed at construction, DEPTH24 format, nearest filtering,
 * and no mipmaps or vertical flip.
 */
package com.pelmerio.bricks3dengine.texture;

public class DepthTexture extends Texture {

    /**
     * Largura da textura em pixels.
     */
    private final short width;

    /**
     * Altura da textura em pixels.
     */
    private final short height;

    public DepthTexture(int width, int height) {
        // Width and height are cast to short, so sizes must stay within 32767.
        this.width = (short) width;
        this.height = (short) height;

        this.generateMipmaps = false;
        this.minFilter = Filter.NEAREST;
        this.magFilter = Filter.NEAREST;
        this.flipY = false;
        this.format = Format.DEPTH24;
    }

    @Override
    public short getWidth() {
        return this.width;
    }

    @Override
    public short getHeight() {
        return this.height;
    }
}
