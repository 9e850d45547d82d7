/*
 * Declares an empty subclass of TextureArray that adds no members.
 */
package com.pelmerio.bricks3dengine.texture;

public class CompressedTextureArray extends TextureArray {
}
