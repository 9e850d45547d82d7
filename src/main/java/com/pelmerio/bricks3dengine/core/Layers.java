package com.pelmerio.bricks3dengine.core;

/**
 * A set of up to 32 layers (channels 0 to 31) kept as a bit mask.
 * A camera renders an object, and a ray or a shape cast tests it, by their layers.
 */
public class Layers {

    private int mask;

    /**
     * @param channels The layers enabled from the start.
     */
    public Layers(int... channels) {
        for (int channel : channels) {
            set(channel);
        }
    }

    /**
     * Enables the layer.
     */
    public void set(int channel) {
        // Java shifts use only the low 5 bits of the channel, so channel 32 acts as channel 0.
        mask |= 1 << channel;
    }

    /**
     * Disables the layer.
     */
    public void unset(int channel) {
        mask &= ~(1 << channel);
    }

    public boolean isSet(int channel) {
        return (mask & (1 << channel)) != 0;
    }

    /**
     * Returns true if this and the other share at least one layer.
     */
    public boolean isSet(Layers layers) {
        // Layers with no channels set never match anything, including themselves.
        return (mask & layers.mask) != 0;
    }

    /**
     * Replaces the mask.
     */
    public void setBits(int mask) {
        this.mask = mask;
    }

    /**
     * Disables all the layers.
     *
     * @return Returns the mask as it was, to be given back with setBits().
     */
    public int clear() {
        int oldMask = mask;
        mask = 0;
        return oldMask;
    }

    /**
     * Copies only the mask and returns this for chaining.
     */
    public Layers copy(Layers source) {
        mask = source.mask;
        return this;
    }
}
