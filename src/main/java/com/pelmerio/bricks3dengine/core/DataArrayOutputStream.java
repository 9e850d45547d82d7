/*
 * A growable byte buffer that appends raw bytes, big-endian numbers and UTF-8 text, then hands out
 * a trimmed copy. Only the first count bytes of data are content; capacity grows through
 * ArrayUtils.getNewCapacity when a write needs more room.
 */
package com.pelmerio.bricks3dengine.core;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Classe de output stream para escrever arrays de bytes.
 */
public class DataArrayOutputStream {
    private byte[] data;
    private int count;

    public DataArrayOutputStream() {
        data = new byte[0];
    }

    public DataArrayOutputStream(int size) {
        data = new byte[size];
    }

    private void ensureCapacity(int minCapacity) {
        if (minCapacity - data.length > 0)
            grow(minCapacity);
    }

    private void grow(int minCapacity) {
        int oldCapacity = data.length;
        int newCapacity = ArrayUtils.getNewCapacity(oldCapacity, minCapacity);
        data = Arrays.copyOf(data, newCapacity);
    }

    public synchronized void write(byte b) {
        ensureCapacity(count + 1);
        data[count] = b;
        count += 1;
    }

    public synchronized void write(byte[] b) {
        ensureCapacity(count + b.length);
        System.arraycopy(b, 0, data, count, b.length);
        count += b.length;
    }

    public void writeLong(long v) {
        // Most significant byte first: writeInt(0x01020304) emits 01 02 03 04, and writeShort
        // follows the same order.
        write((byte) (v >> 56));
        write((byte) (v >> 48));
        write((byte) (v >> 40));
        write((byte) (v >> 32));
        write((byte) (v >> 24));
        write((byte) (v >> 16));
        write((byte) (v >> 8));
        write((byte) (v));
    }

    public void writeInt(int v) {
        write((byte) (v >> 24));
        write((byte) (v >> 16));
        write((byte) (v >> 8));
        write((byte) (v));
    }

    public void writeShort(short v) {
        write((byte) (v >> 8));
        write((byte) (v));
    }

    public void writeFloat(float v) {
        writeInt(Float.floatToRawIntBits(v));
    }

    public void writeDouble(double v) {
        writeLong(Double.doubleToRawLongBits(v));
    }

    public void writeString(String value) {
        // No length prefix or terminator is written, so a reader must get the length some other
        // way.
        write(value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized int size() {
        return count;
    }

    public synchronized void reset() {
        // Only the write position goes back to zero; the allocated array is kept and later writes
        // overwrite it.
        count = 0;
    }

    public byte[] toByteArray() {
        // Copies just the written bytes, so the result is not affected by later writes.
        return Arrays.copyOf(data, count);
    }
}
