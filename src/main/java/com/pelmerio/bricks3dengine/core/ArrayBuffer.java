package com.pelmerio.bricks3dengine.core;

import android.opengl.GLES20;

import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Base of the geometry data buffers: keeps an array in a java.nio buffer and uploads it into a GL buffer
 * object when it needs an update.
 */
public abstract class ArrayBuffer {

    protected Buffer buffer;

    private int bufferId = 0;
    private boolean needsUpdate = false;
    private boolean dynamic = false;

    /**
     * Returns a new buffer holding the array.
     */
    protected abstract Buffer allocateBuffer(Object array, int offset, int length);

    /**
     * Copies the array into the current buffer, which has room for it.
     */
    protected abstract void fillBuffer(Object array, int offset, int length);

    /**
     * Returns the array behind the buffer, or null if there is no buffer.
     */
    public abstract Object array();

    /**
     * Reverses the order of the items.
     */
    public abstract void flip();

    /**
     * Replaces the data with the array (null removes it). An array of the current length is copied into the
     * current buffer; any other array becomes the new buffer's own.
     */
    public synchronized void put(Object array) {
        if (array == null) {
            buffer = null;
        } else {
            int length = Array.getLength(array);
            // The buffer is refilled in place only when it is array-backed, has the same length
            // and is not already backed by this array. Any other array gets a newly allocated
            // buffer.
            if (buffer != null && buffer.capacity() == length && buffer.hasArray() && buffer.array() != array) {
                // clear() resets position and limit before the fill. rewind() afterwards leaves
                // the data readable from index 0.
                buffer.clear();
                fillBuffer(array, 0, length);
                buffer.rewind();
            } else {
                buffer = allocateBuffer(array, 0, length);
            }
        }
        // This is set on removal too, so the next update still binds the GL buffer object.
        needsUpdate = true;
    }

    /**
     * Uploads the data into the GL buffer object, creating it the first time.
     */
    public synchronized void updateBuffer() {
        // An id of 0 means no GL buffer object exists yet. clear(true) sets it back to 0.
        if (bufferId == 0) {
            int[] ids = new int[1];
            GLES20.glGenBuffers(1, ids, 0);
            bufferId = ids[0];
        }
        // Short data is uploaded as indices and any other data as vertex floats. A null buffer
        // binds GL_ARRAY_BUFFER.
        int target = buffer instanceof ShortBuffer ? GLES20.GL_ELEMENT_ARRAY_BUFFER : GLES20.GL_ARRAY_BUFFER;
        int bytes = buffer instanceof ShortBuffer ? Short.BYTES : Float.BYTES;
        GLES20.glBindBuffer(target, bufferId);
        if (buffer != null) {
            // glBufferData reads from the buffer's position, so it is reset first.
            buffer.position(0);
            // The size is in bytes, for example 300 floats take 1200 bytes.
            GLES20.glBufferData(target, buffer.limit() * bytes, buffer,
                    dynamic ? GLES20.GL_DYNAMIC_DRAW : GLES20.GL_STATIC_DRAW);
        }
        needsUpdate = false;
    }

    public int getBufferId() {
        return bufferId;
    }

    public boolean isNeedsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Marks the data as changing often, for the GL driver.
     */
    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    /**
     * Returns the number of values.
     */
    public synchronized int length() {
        // Counts values, not bytes or vertices.
        return buffer != null ? buffer.limit() : 0;
    }

    public synchronized boolean isEmpty() {
        return length() == 0;
    }

    /**
     * Removes the data and deletes the GL buffer object.
     */
    public synchronized void clear() {
        clear(true);
    }

    /**
     * Removes the data; keeps the GL buffer object for the next data unless deleteBuffer.
     */
    public synchronized void clear(boolean deleteBuffer) {
        put(null);
        // clear(false) keeps the id, so the next updateBuffer() reuses the same GL buffer object.
        if (deleteBuffer && bufferId != 0) {
            GLES20.glDeleteBuffers(1, new int[]{bufferId}, 0);
            bufferId = 0;
        }
    }
}
