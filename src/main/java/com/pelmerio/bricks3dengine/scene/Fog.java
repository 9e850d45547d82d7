package com.pelmerio.bricks3dengine.scene;

/**
 * Linear fog: no fog nearer than the start distance, only fog color from the end distance on.
 */
public class Fog {
    private final int color;
    private final float end;
    private final float scale;

    public Fog(int color, float start, float end) {
        this.color = color;
        this.end = end;
        // Example: start 10, end 50 gives scale 1/40 = 0.025, so depth 30 gives a fog factor of
        // (50 - 30) * 0.025 = 0.5. A start equal to the end divides by zero.
        this.scale = 1f / (end - start);
    }

    public int getColor() {
        return color;
    }

    public float getEnd() {
        return end;
    }

    /**
     * @return 1 / (end - start): the fog factor is (end - depth) * scale, clamped to [0, 1].
     */
    public float getScale() {
        return scale;
    }
}
