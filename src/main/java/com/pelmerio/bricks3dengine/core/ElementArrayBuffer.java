/*
 * Stores a mesh's vertex indices as shorts in a ShortBuffer that wraps the array handed to it. It
 * adds element access, range removal, JSON and space-separated text forms, and an index flip. Both
 * loaders and flip mark the buffer with setNeedsUpdate after changing it.
 */
package com.pelmerio.bricks3dengine.core;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Esta classe serve para guardar a lista de índice dos vértices que formam as faces do mesh.
 */

public class ElementArrayBuffer extends ArrayBuffer {

    @Override
    protected Buffer allocateBuffer(Object array, int offset, int length) {
        // ShortBuffer.wrap shares the given array rather than copying it, so array() later returns
        // that same array.
        return ShortBuffer.wrap((short[]) array);
    }

    @Override
    protected void fillBuffer(Object array, int offset, int length) {
        ((ShortBuffer) buffer).put((short[]) array);
    }

    @Override
    public synchronized short[] array() {
        return buffer != null ? ((ShortBuffer) buffer).array() : null;
    }

    /**
     * Retorna o índice do vertice na posição especificada.
     */

    public synchronized short get(int index) {
        return ((ShortBuffer) buffer).get(index);
    }

    /**
     * Define o índice de vértice do buffer na posição especificada.
     */

    public synchronized void put(int index, short value) {
        ((ShortBuffer) buffer).put(index, value);
    }

    public synchronized void remove(int index) {
        remove(index, 1);
    }

    public synchronized void remove(int index, int removeCount) {
        if (this.isEmpty()) return;
        // An empty buffer is left as it is; otherwise a new array without the removed range
        // replaces the content.
        short[] array = ArrayUtils.remove(array(), index, removeCount);
        put(array);
    }

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        for (int i = 0, l = length(); i < l; i++)
            json.put(get(i));
        return json;
    }

    public void fromJSONArray(JSONArray array) {
        try {
            short[] newArray = new short[array.length()];
            for (int i = 0; i < newArray.length; i++) {
                // The cast keeps the low 16 bits, so 40000 becomes -25536; if any element throws
                // JSONException, nothing is stored.
                newArray[i] = (short) array.getInt(i);
            }
            put(newArray);
            setNeedsUpdate(true);
        } catch (JSONException ignore) {
        }
    }

    @Override
    public String toString() {
        StringBuilder data = new StringBuilder();
        for (int i = 0, l = length(); i < l; i++) {
            if (i > 0) data.append(" ");
            data.append(get(i));
        }
        return data.toString();
    }

    public void fromString(String data) {
        StringTokenizer tokenizer = new StringTokenizer(data, " ");
        ShortList array = new ShortList();
        while (tokenizer.hasMoreTokens())
            array.add(Short.parseShort(tokenizer.nextToken()));
        put(array.toArray());
        setNeedsUpdate(true);
    }

    @Override
    public synchronized void flip() {
        // Each index becomes the maximum minus itself, and then the order is reversed through
        // array(), the buffer's backing array. Example: [0, 1, 3] has maximum 3, becomes [3, 2,
        // 0], then [0, 2, 3].
        short maxIndex = -Short.MAX_VALUE;
        for (int i = 0; i < length(); i++) {
            short index = get(i);
            if (index > maxIndex)
                maxIndex = index;
        }
        for (int i = 0; i < length(); i++)
            put(i, (short) (maxIndex - get(i)));
        ArrayUtils.reverse(array());
        setNeedsUpdate(true);
    }
}
