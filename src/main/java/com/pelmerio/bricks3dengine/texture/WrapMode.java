package com.pelmerio.bricks3dengine.texture;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_MIRRORED_REPEAT;
import static android.opengl.GLES20.GL_REPEAT;

public enum WrapMode {
    /**
     * Texture coordinates are clamped so that samples take the edge texels.
     */
    CLAMP_TO_EDGE(GL_CLAMP_TO_EDGE),

    /**
     * Samples at coord x + 1 are mapped to coord x.
     */
    REPEAT(GL_REPEAT),

    /**
     * The same as {@link #REPEAT} except that the texture is mirrored on every other repetition.
     */
    MIRRORED_REPEAT(GL_MIRRORED_REPEAT);

    /**
     * The OpenGL wrap constant passed to the texture parameters.
     */
    public final int value;

    WrapMode(int value) {
        this.value = value;
    }

    /**
     * Reverse lookup from the OpenGL constant. It returns null for an unknown value, while
     * Enum.valueOf(String) throws.
     */
    public static WrapMode valueOf(int value) {
        for (WrapMode wrapMode : values()) {
            if (wrapMode.value == value) {
                return wrapMode;
            }
        }
        return null;
    }
}
