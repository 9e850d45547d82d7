package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.PushbackInputStream;

public class DataArrayInputStreamTest {
    @Test
    public void readByteKeepsTheSignedRange() {
        // (byte) 128 is -128, and readByte gives it back signed.
        DataArrayInputStream stream = new DataArrayInputStream(new byte[]{127, (byte) 128, -1});
        assertEquals(127, stream.readByte());
        assertEquals(-128, stream.readByte());
        assertEquals(-1, stream.readByte());
    }

    // A stream without mark support (a file's) seeks to the position from its start, not from where it stands.
    @Test
    public void positionSeeksFromTheStartWithoutMark() {
        DataArrayInputStream stream = new DataArrayInputStream(
                new PushbackInputStream(new ByteArrayInputStream(new byte[]{0, 1, 2, 3, 4, 5, 6, 7})));
        // Reads two bytes, so the stream now stands at 2.
        stream.readShort();
        stream.position(4);
        // Byte 4, not the byte 2 + 4 = 6 that a seek from the current place would give.
        assertEquals(4, stream.readUnsignedByte());
    }
}
