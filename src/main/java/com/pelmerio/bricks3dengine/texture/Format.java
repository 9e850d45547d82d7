package com.pelmerio.bricks3dengine.texture;

import android.opengl.GLES31;
import android.opengl.GLES32;

/**
 * value is the GL pixel format, internalValue is the internal format, and dataType is the
 * component type passed with them.
 */
public enum Format {
    /**
     * Unknown data.
     */
    UNKNOWN(0, 0, GLES31.GL_UNSIGNED_BYTE),

    /**
     * Each element is a single value, renderzed to red component in RGBA.
     */
    ALPHA8(GLES31.GL_RED, GLES31.GL_R8, GLES31.GL_UNSIGNED_BYTE),

    /**
     * Each element is a single value, renderzed to red component in RGBA.
     */
    R8(GLES31.GL_RED, GLES31.GL_R8, GLES31.GL_UNSIGNED_BYTE),

    /**
     * RGB values, stored in 8 bits fixed-point ranging from 0 to 1 (where 1 is the floating point value 1).
     */
    RGB8(GLES31.GL_RGB),

    /**
     * Each of R, G, B and A consists of 8 bits fixed-point ranging from 0 to 1 (where 1 is the floating point value 1).
     */
    RGBA8(GLES31.GL_RGBA),

    /**
     * Each element consists of 3 components 5bit, 6bit, 5bit fixed-point, ranging from 0 to 1.
     */
    RGB565(GLES32.GL_RGB, GLES32.GL_RGB, GLES32.GL_UNSIGNED_SHORT_5_6_5),

    /**
     * Single depth values stored in 24-bit fixed-point format, each ranging from 0 to 1 (where 1 is the floating point value 1).
     */
    DEPTH24(GLES32.GL_DEPTH_COMPONENT, GLES32.GL_DEPTH_COMPONENT24, GLES32.GL_UNSIGNED_INT),

    /**
     * Each component are stored in a 32-bit floating point.
     */
    FLOAT(GLES32.GL_RGBA, GLES32.GL_RGBA32F, GLES32.GL_FLOAT),

    /**
     * Each component are stored in a 16-bit floating point.
     */
    HALF_FLOAT(GLES32.GL_RGBA, GLES32.GL_RGBA16F, GLES32.GL_FLOAT),

    /**
     * The texture contains compressed data in an 8bit per texel format. The data for each texel consists of 3 values each representing a 4bit
     * number. These values are combined with a factor from a 64bit lookup table to produce a texel with 3 8bit color values.
     */
    COMPRESSED_RGB8_ETC2(GLES32.GL_COMPRESSED_RGB8_ETC2),

    /**
     * The texture data consists of RGB and combined 8bit Alpha data stored in blocks of 128bits. The first 64bits contain the the alpha data
     * stored in a similar encoding method to COMPRESSED_R11_EAC but with 8bit values instead of 11bits, the second 64bits stored the RGB data
     * stored in the same encoding method as COMPRESSED_RGB8_ETC2.
     */
    COMPRESSED_RGBA8_ETC2_EAC(GLES32.GL_COMPRESSED_RGBA8_ETC2_EAC),

    /**
     * This format is similar to COMPRESSED_RGB8_ETC2 but it can also contains a completely transparent alpha value if the input pixel had a
     * alpha value less than 50%.
     */
    COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2(GLES32.GL_COMPRESSED_RGB8_PUNCHTHROUGH_ALPHA1_ETC2),

    /**
     * This single component is encoded in a very similar way to how COMPRESSED_RGB8_ETC2 encodes color values.
     */
    COMPRESSED_R11_EAC(GLES32.GL_COMPRESSED_R11_EAC),

    /**
     * This data consists of two red values within a 64bit block and another two green values in another 64bit block. These values are encoded
     * in exactly the same way as the COMPRESSED_R11_EAC.
     */
    COMPRESSED_RG11_EAC(GLES32.GL_COMPRESSED_RG11_EAC),

    /**
     * This is encoded in the same way as COMPRESSED_R11_EAC except that the data stored in each 64bit block a signed value and the
     * difference is calculated as a signed integer. The unsigned version uses a 0 to 1.0 range to display the screen color the signed version
     * uses a -1.0 to +1.0 range.
     */
    COMPRESSED_SIGNED_R11_EAC(GLES32.GL_COMPRESSED_SIGNED_R11_EAC),

    /**
     * This is encoded in the same way as COMPRESSED_RG11_EAC except that the data stored in each 64bit block a signed value and the
     * difference is calculated as a signed integer. The unsigned version uses a 0 to 1.0 range to display the screen color the signed version
     * uses a -1.0 to +1.0 range.
     */
    COMPRESSED_SIGNED_RG11_EAC(GLES32.GL_COMPRESSED_SIGNED_RG11_EAC);

    public final int value;
    public final int internalValue;
    public final int dataType;

    Format(int value) {
        // This form uses value as the internal format too, with unsigned bytes. For example, RGB8
        // gives GL_RGB, GL_RGB and GL_UNSIGNED_BYTE. The compressed formats use this form as well.
        this(value, value, GLES32.GL_UNSIGNED_BYTE);
    }

    Format(int value, int internalValue, int dataType) {
        this.value = value;
        this.internalValue = internalValue;
        this.dataType = dataType;
    }

    /**
     * This size sets buffer allocation and pixel offsets in DataTexture.
     */
    public byte bytesPerPixel() {
        switch (this) {
            case ALPHA8:
            case R8:
                return 1;
            case RGB565:
                return 2;
            case FLOAT:
            case HALF_FLOAT:
                // This counts four components of 4 bytes each. HALF_FLOAT also gets 16, because
                // its dataType is GL_FLOAT.
                return 16;
            case RGB8:
            case DEPTH24:
                // DEPTH24 counts as 3 bytes per texel.
                return 3;
        }
        // RGBA8, UNKNOWN and the compressed formats fall through to 4. CompressedTexture sizes its
        // buffer from the payload, not from this value.
        return 4;
    }
}
