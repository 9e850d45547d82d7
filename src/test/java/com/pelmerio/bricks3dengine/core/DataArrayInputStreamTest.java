package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DataArrayInputStreamTest {
    @Test
    public void readByteKeepsTheSignedRange() {
        DataArrayInputStream stream = new DataArrayInputStream(new byte[]{127, (byte) 128, -1});
        assertEquals(127, stream.readByte());
        assertEquals(-128, stream.readByte());
        assertEquals(-1, stream.readByte());
    }
}
