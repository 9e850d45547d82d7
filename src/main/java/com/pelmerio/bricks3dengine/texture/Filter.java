package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES31;

/**
 * Each constant carries its GL filter value in value.
 */
public enum Filter {
    /**
     * Returns the weighted average of the four texture elements that are closest to the specified texture coordinates, and includes
     * contributions from texture borders only if the texture wraps. These can include items wrapped from the other side and may be border
     * or generated image contents depending on whether the texture wrapping is GL_CLAMP_TO_BORDER or GL_REPEAT.
     */
    LINEAR(GLES31.GL_LINEAR),

    /**
     * Returns the value of the texture element that is nearest (in Manhattan distance) to the specified texture coordinates.
     */
    NEAREST(GLES31.GL_NEAREST),

    /**
     * Chooses the two mipmap levels closest to the ratio of texel to pixel size and uses the GL_LINEAR criterion (a weighted
     * average of the four texture elements that are closest to the specified texture coordinates) to produce a texture value from each
     * mipmap level. The final texture value is a weighted average of those two values.
     */
    LINEAR_MIPMAP_LINEAR(GLES31.GL_LINEAR_MIPMAP_LINEAR),

    /**
     * Chooses the mipmap level that most closely matches the ratio of texel to pixel size and uses the GL_LINEAR criterion (a weighted
     * average of the four texture elements that are closest to the specified texture coordinates) to produce a texture value.
     */
    LINEAR_MIPMAP_NEAREST(GLES31.GL_LINEAR_MIPMAP_NEAREST),

    /**
     * Chooses the two mipmap levels closest to the ratio of texel to pixel size and uses the GL_NEAREST criterion (the texture element
     * closest to the specified texture coordinates) to produce a texture value from each mipmap level. The final texture value is a
     * weighted average of those two values.
     */
    NEAREST_MIPMAP_LINEAR(GLES31.GL_NEAREST_MIPMAP_LINEAR),

    /**
     * Chooses the mipmap level that most closely matches the ratio of texel to pixel size and uses the GL_NEAREST criterion (the texture
     * element closest to the specified texture coordinates) to produce a texture value.
     */
    NEAREST_MIPMAP_NEAREST(GLES31.GL_NEAREST_MIPMAP_NEAREST);

    public final int value;

    Filter(int value) {
        this.value = value;
    }

    /**
     * Looks up a constant by its GL value and returns null when none matches. It differs from the
     * generated valueOf(String) only by parameter type.
     */
    public static Filter valueOf(int value) {
        for (Filter filter : Filter.values()) {
            if (filter.value == value) return filter;
        }
        return null;
    }

    /**
     * True only for the four mipmap modes; LINEAR and NEAREST return false.
     */
    public boolean canGenerateMipmaps() {
        return this == LINEAR_MIPMAP_LINEAR || this == LINEAR_MIPMAP_NEAREST || this == NEAREST_MIPMAP_LINEAR || this == NEAREST_MIPMAP_NEAREST;
    }
}
