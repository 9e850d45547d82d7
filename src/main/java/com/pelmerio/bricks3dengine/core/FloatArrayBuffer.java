/*
 * Holds vertex attributes in the FloatBuffer inherited from ArrayBuffer, laid out flat so that
 * vertex i occupies floats i*itemSize to i*itemSize+itemSize-1. Component accessors, remove, flip,
 * merge and toArray turn vertex indices into these flat offsets; the list, string and JSON loaders
 * and toString work on the flat floats. The loaders, merge and flip hand a new array to put or
 * rewrite it, then call setNeedsUpdate(true), while single-float puts, addAll and remove do not
 * set that flag.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

public class FloatArrayBuffer extends ArrayBuffer {

    /**
     * Floats per vertex. It is stored as a byte, so values above 127 wrap when cast.
     */
    protected byte itemSize;
    protected byte divisor;
    protected short stride;

    public FloatArrayBuffer(int itemSize) {
        this.itemSize = (byte) itemSize;
    }

    /**
     * @return Number of vertex.
     */
    public int count() {
        // The flat limit divided by itemSize, truncating: 12 floats with itemSize 3 give 4.
        return isEmpty() ? 0 : buffer.limit() / itemSize;
    }

    public float getX(int index) {
        // Component k of a vertex is at index*itemSize + k, so with itemSize 3, getZ(2) reads
        // float 8. A component past itemSize reads from the next vertex.
        return get(index * itemSize);
    }

    public float getY(int index) {
        return get(index * itemSize + 1);
    }

    public float getZ(int index) {
        return get(index * itemSize + 2);
    }

    public float getW(int index) {
        return get(index * itemSize + 3);
    }

    public synchronized float get(int index) {
        // An absolute get, so the buffer's position is left unchanged.
        return ((FloatBuffer) buffer).get(index);
    }

    public void setX(int index, float x) {
        put(index * itemSize, x);
    }

    public void setY(int index, float y) {
        put(index * itemSize + 1, y);
    }

    public void setZ(int index, float z) {
        put(index * itemSize + 2, z);
    }

    public void setW(int index, float w) {
        put(index * itemSize + 3, w);
    }

    public void set(int index, float x, float y) {
        setX(index, x);
        setY(index, y);
    }

    public void set(int index, float x, float y, float z) {
        setX(index, x);
        setY(index, y);
        setZ(index, z);
    }

    public void set(int index, float x, float y, float z, float w) {
        setX(index, x);
        setY(index, y);
        setZ(index, z);
        setW(index, w);
    }

    public void fromList(List list) {
        float[] values = new float[list.size() * itemSize];

        Object obj;

        // t steps by itemSize, so element i fills vertex slot i. A Float writes only the slot's
        // first component, and an element of any other type leaves its slot at zero.
        for (int i = 0, t = 0; i < list.size(); i++, t += itemSize) {
            obj = list.get(i);
            if (obj instanceof Vector2) {
                Vector2 vector = (Vector2) obj;
                vector.toArray(values, t);
            } else if (obj instanceof Vector3) {
                Vector3 vector = (Vector3) obj;
                vector.toArray(values, t);
            } else if (obj instanceof Vector4) {
                Vector4 vector = (Vector4) obj;
                vector.toArray(values, t);
            } else if (obj instanceof Float) {
                Float value = (Float) obj;
                values[t] = value;
            }
        }

        put(values);
        setNeedsUpdate(true);
    }

    public void fromString(String data) {
        // Takes the space-separated format that toString writes. StringTokenizer skips repeated
        // spaces, and a non-numeric token throws NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(data, " ");
        FloatList list = new FloatList();
        while (tokenizer.hasMoreTokens()) {
            list.add(Float.parseFloat(tokenizer.nextToken()));
        }

        put(list.toArray());
        setNeedsUpdate(true);
    }

    public JSONArray toJSONArray() {
        JSONArray data = new JSONArray();
        for (int i = 0, length = length(); i < length; i++) {
            data.put(Float.valueOf(get(i)));
        }
        return data;
    }

    public void fromJSONArray(JSONArray data) {
        try {
            float[] array = new float[data.length()];
            for (int i = 0; i < array.length; i++) {
                // getDouble also accepts numeric strings, and each value is narrowed to float. On
                // a JSONException, put is never reached and the old contents stay.
                array[i] = (float) data.getDouble(i);
            }
            put(array);
            setNeedsUpdate(true);
        } catch (JSONException e) {
            // Do nothing.
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        for (int i = 0, length = length(); i < length; i++) {
            if (i > 0) {
                buffer.append(" ");
            }
            buffer.append(get(i));
        }
        return buffer.toString();
    }

    @Override
    public synchronized void flip() {
        // reverse array
        float[][] arr = new float[count()][itemSize];
        // Each row holds one vertex, so ArrayUtils.reverse moves whole vertices. With itemSize 2,
        // the floats 1 2 3 4 5 6 end as 5 6 3 4 1 2.
        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < itemSize; j++) {
                arr[i][j] = get(i * itemSize + j);
            }
        }

        ArrayUtils.reverse(arr);

        for (int i = 0; i < arr.length; i++) {
            for (int j = 0; j < itemSize; j++) {
                put(i * itemSize + j, arr[i][j]);
            }
        }

        setNeedsUpdate(true);
    }

    public synchronized void put(int index, float value) {
        ((FloatBuffer) buffer).put(index, value);
    }

    public synchronized void addAll(float... values) {
        // Rebuilds the whole array with the values appended, so each call copies every stored
        // float.
        put(ArrayUtils.addAll(array(), values));
    }

    public synchronized void remove(int index) {
        remove(index, 1);
    }

    public synchronized void remove(int index, int count) {
        if (isEmpty())
            return;

        // index and count are in vertices and become float offsets: with itemSize 3, remove(2, 1)
        // passes offset 6 and length 3.
        put(ArrayUtils.remove(array(), index * itemSize, count * itemSize));
    }

    @Override
    protected Buffer allocateBuffer(Object array, int offset, int length) {
        // wrap makes the given array the backing store, so later writes to that array show through
        // the buffer.
        return FloatBuffer.wrap((float[]) array, offset, length);
    }

    @Override
    protected void fillBuffer(Object array, int arrayOffset, int count) {
        ((FloatBuffer) buffer).put((float[]) array, arrayOffset, count);
    }

    @Override
    public synchronized float[] array() {
        // Returns the backing array itself rather than a copy, so edits to it change the buffer.
        return buffer != null ? ((FloatBuffer) buffer).array() : null;
    }

    public synchronized float[] array(int startVertex, int endVertex) {
        float[] array = null;
        if (buffer != null) {
            // A copy that excludes endVertex: itemSize 3 with (1, 3) gives floats 3 to 8.
            array = Arrays.copyOfRange(((FloatBuffer) buffer).array(), startVertex * itemSize, endVertex * itemSize);
        }
        return array;
    }

    public byte getItemSize() {
        return itemSize;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = (byte) itemSize;
    }

    public byte getDivisor() {
        return divisor;
    }

    public void setDivisor(int divisor) {
        this.divisor = (byte) divisor;
    }

    public short getStride() {
        return stride;
    }

    public void setStride(int stride) {
        this.stride = (short) stride;
    }

    /**
     * Combine to array.
     *
     * @param bufferAttribute The buffer attribute.
     */
    public void merge(FloatArrayBuffer bufferAttribute) {
        // Appends the other buffer's floats after this one's, treating a missing local array as
        // empty.
        float[] destArray = bufferAttribute.array();
        float[] thisArray = array();

        if (destArray != null && thisArray == null) {
            thisArray = new float[0];
        }

        float[] array = null;
        if (destArray != null) {
            array = Arrays.copyOf(thisArray, thisArray.length + destArray.length);
            System.arraycopy(destArray, 0, array, thisArray.length, destArray.length);
        }

        put(array);
        setNeedsUpdate(true);
    }

    /**
     * Save a vertex into values array.
     *
     * @param index  Index of vertex in the buffer.
     * @param array  Values array.
     * @param offset Offset of values array.
     */
    public void toArray(int index, float[] array, int offset) {
        if (array == null)
            return;

        for (int i = 0; i < itemSize; i++) {
            // Copies the vertex's itemSize floats, so array needs room from offset to offset +
            // itemSize.
            array[offset + i] = get(index * itemSize + i);
        }
    }

}
