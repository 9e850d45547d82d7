package com.pelmerio.bricks3dengine.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader over either a byte array or an InputStream. currentPosition is tracked in both
 * modes.
 */
public class DataArrayInputStream {
    private final byte[] data;
    private final InputStream inStream;
    private int currentPosition = 0;

    /**
     * Shares src's backing array and reads from the given position. A stream-based src has no
     * array to share.
     */
    public DataArrayInputStream(DataArrayInputStream src, int position) {
        this.data = src.data;
        this.inStream = null;
        this.currentPosition = position;
    }

    public DataArrayInputStream(byte[] data) {
        this.data = data;
        this.inStream = null;
    }

    public DataArrayInputStream(InputStream is) {
        this.data = null;
        this.inStream = is;
    }

    public byte[] read(int length) {
        byte[] bytes = new byte[length];
        int read, total = 0;
        while ((read = read(bytes, total, length - total)) > 0 && total < length) {
            total += read;
        }
        return bytes;
    }

    public void read(ByteBuffer buffer) {
        int length = buffer.limit(), total = 0;
        byte[] bytes = new byte[4096];
        int read;
        while ((read = read(bytes, 0, Math.min(4096, buffer.remaining()))) > 0 && total < length) {
            buffer.put(bytes, 0, read);
            total += read;
        }
        ((Buffer) buffer).position(0);
    }

    public String readString(int length) {
        return readString(length, StandardCharsets.UTF_8);
    }

    public String readString(int length, Charset charset) {
        byte[] bytes = read(length);
        return new String(bytes, charset);
    }

    /**
     * +256 then %256 maps a signed byte into 0..255, e.g. −1 gives 255. The position advances even
     * when nothing was read.
     */
    public int readUnsignedByte() {
        int retval = -1;
        if (inStream != null) {
            try {
                retval = inStream.read();
            } catch (IOException ignore) {
            }
        } else if (currentPosition < data.length) {
            retval = data[currentPosition];
        }
        currentPosition++;
        retval += 256;
        retval = retval % 256;
        return retval;
    }

    /**
     * Signed 16 bits with 14 fraction bits: 0x4000 gives 1.0 and 0xC000 gives −1.0.
     */
    public float readF2Dot14() {
        return readShort() / 16384.0f;
    }

    public int readByte() {
        int read = readUnsignedByte();
        if (read > 127) {
            read -= 256;
        }
        return read;
    }

    public int readUnsignedShort() {
        // High byte first: 0x12 then 0x34 gives 0x1234.
        return (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public short readShort() {
        return (short) ((readUnsignedByte() << 8) + readUnsignedByte());
    }

    public int readInt() {
        return (readUnsignedByte() << 24) + (readUnsignedByte() << 16)
                + (readUnsignedByte() << 8) + readUnsignedByte();
    }

    public long readLong() {
        // The low int is masked so its sign bit does not subtract from the high half.
        return ((long) readInt() << 32) + ((long) readInt() & 0xFFFFFFFFL);
    }

    /**
     * Shifting as long keeps values of 2^31 and above positive.
     */
    public long readUnsignedInt() {
        return ((long) readUnsignedByte() << 24) + ((long) readUnsignedByte() << 16)
                + ((long) readUnsignedByte() << 8) + readUnsignedByte();
    }

    /**
     * A markable stream is reset and then skipped by the absolute position. Otherwise only the
     * forward difference is skipped. Going backward on a non-markable stream changes only the
     * tracked position.
     */
    public DataArrayInputStream position(int position) {
        if (inStream != null) {
            try {
                int toSkip = position;
                if (inStream.markSupported())
                    inStream.reset();
                else
                    toSkip = position - currentPosition;
                if (toSkip > 0)
                    inStream.skip(toSkip);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        currentPosition = position;
        return this;
    }

    public int position() {
        return currentPosition;
    }

    private int read(byte[] buffer) {
        return read(buffer, 0, buffer.length);
    }

    private int read(byte[] buffer, int offset, int count) {
        int read = 0;
        if (inStream != null) {
            try {
                read = inStream.read(buffer, offset, count);
            } catch (IOException ignore) {
            }
        } else {
            // Copies at most what remains in the array, giving 0 at the end.
            read = Math.min(count, data.length - currentPosition);
            System.arraycopy(data, currentPosition, buffer, offset, read);
        }
        currentPosition += read;
        return read;
    }

    public void skip(int count) {
        if (inStream != null) {
            try {
                inStream.skip(count);
            } catch (IOException ignore) {
            }
        }
        // Advances by the full count even if the stream skipped fewer bytes.
        currentPosition += count;
    }

    public int available() {
        int available = 0;
        if (inStream != null) {
            try {
                available = inStream.available();
            } catch (IOException ignore) {
            }
        } else {
            available = data.length - currentPosition;
        }
        return available;
    }

    public void close() {
        if (inStream != null) {
            try {
                inStream.close();
            } catch (IOException ignore) {
            }
        }
    }
}
