/*
 * Robolectric tests for reading .pkm compressed textures from the app's assets, once for each of
 * the six cube-map faces, and for cloning a TextureArray.
 */
package com.pelmerio.bricks3dengine.texture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CompressedTextureTest {

    @Test
    public void readsThePkmHeaderAndData() {
        for (String side : new String[]{"px", "nx", "py", "ny", "pz", "nz"}) {
            CompressedTexture texture = new CompressedTexture(RuntimeEnvironment.getApplication(),
                    "textures/cube_reflection/" + side + ".pkm");
            // Version "10" is ETC1, read as ETC2 RGB8; 16x16 texels, 16 blocks of 8 bytes, follow the 16 byte header.
            assertEquals(128, texture.load().capacity());
            assertEquals(Format.COMPRESSED_RGB8_ETC2, texture.getFormat());
            assertEquals(16, texture.getWidth());
            assertEquals(16, texture.getHeight());
        }
    }

    @Test
    public void textureArrayCloneHoldsTheSameTextures() {
        TextureArray array = new TextureArray();
        Texture first = new Texture();
        array.add(first);
        array.add(new Texture());

        // The clone keeps both entries and holds the same Texture instances, not copies.
        TextureArray clone = (TextureArray) array.clone();

        assertEquals(2, clone.getCount());
        assertSame(first, clone.getTextureAt(0));
    }
}
