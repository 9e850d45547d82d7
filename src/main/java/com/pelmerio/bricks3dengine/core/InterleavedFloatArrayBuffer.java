/*
 * Packs several attributes per vertex into one buffer and works out the byte stride and each
 * attribute's byte offset. Sizes 3 and 2 give an itemSize of 5, a stride of 20 and offsets 0 and
 * 12.
 */
package com.pelmerio.bricks3dengine.core;

public class InterleavedFloatArrayBuffer extends FloatArrayBuffer {

    public final byte[] itemSizes;
    public final short[] offsets;

    public InterleavedFloatArrayBuffer(int... itemSizes) {
        super(ArrayUtils.sum(itemSizes));

        this.itemSizes = new byte[itemSizes.length];
        for (int i = 0; i < itemSizes.length; i++) {
            this.itemSizes[i] = (byte) itemSizes[i];
        }

        this.stride = (short) (this.itemSize * Float.BYTES);
        this.offsets = new short[itemSizes.length];

        int accum = 0;
        for (int i = 0; i < this.offsets.length; i++) {
            this.offsets[i] = (short) (accum * Float.BYTES);
            accum += itemSizes[i];
        }
    }

    /**
     * A call with exactly one float resolves to the inherited put(int, float), which treats index
     * as a flat float position.
     */
    public void put(int index, float... values) {
        for (int i = 0; i < values.length; i++) {
            put(index * itemSize + i, values[i]);
        }
    }

}
