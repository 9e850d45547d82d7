/*
 * Draws sound samples as bars or a line on a GLCanvas, taken either from a sound playing in the
 * SoundHandler or from a mono buffer passed in. Both paths go through the private getWaveform,
 * which averages channels into a byte waveform and caches it with the position and sound name it
 * came from. The private draw then lays it out in rect, or in the whole canvas, according to type,
 * density and gap.
 */
package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class SoundVisualizer {
    private final SoundHandler soundHandler;

    private Type type;
    private Box2 rect;
    private int color, density, gap;
    private int lastPosition = 0;
    private byte[] cachedWaveform = null;
    private String currentSoundName;

    public SoundVisualizer(SoundHandler soundHandler) {
        type = Type.BAR;

        color = 0x18FFFF;
        density = 32;
        gap = 4;

        currentSoundName = "";
        this.soundHandler = soundHandler;
    }

    /**
     * Returns null unless the named sound exists, has a player and is playing.
     */
    public byte[] getWaveform(String soundName) {
        Sound sound = soundHandler.sounds.get(soundName);
        if (sound != null) {
            SoundPlayer player = sound.player;
            if (player != null) {
                int position = player.getPosition();
                // A new sound name, or a position that moved backwards as after a restart, drops
                // the cache so the next build starts from the current position.
                if (!currentSoundName.equals(soundName) || lastPosition > position) {
                    cachedWaveform = null;
                    lastPosition = 0;
                    currentSoundName = soundName;
                }

                if (player.isPlaying()) {
                    int bufferLength = Math.min(player.getMinBufferSize(), sound.sampleData.buffer.length);
                    return getWaveform(player.getPosition(), player.getChannelCount(), sound.sampleData.buffer, bufferLength);
                }
            }
        }
        return null;
    }

    private byte[] getWaveform(int start, int channels, short[] buffer, int bufferLength) {
        // Rebuilds only once start is at least one buffer length past the last build. In between,
        // the same array is returned, so during playback the picture changes in buffer-sized
        // steps.
        if (cachedWaveform == null || start - lastPosition >= bufferLength) {
            lastPosition = start;
            final int buffer_length = bufferLength / channels;
            final byte[] floatArray = new byte[buffer_length];

            int sample = 0;
            int i = start;
            // Each pass averages one interleaved frame into one entry; if the buffer ends first,
            // the remaining entries stay 0.
            while (i < buffer.length && sample < buffer_length) {
                float result = 0;
                for (int channel = 0; channel < channels; channel++) {
                    result += (float) buffer[i + channel];
                }
                result /= channels;
                // An average of 16384 becomes 16384 / 32767 × 127, truncated to 63.
                floatArray[sample] = (byte) (result / Short.MAX_VALUE * Byte.MAX_VALUE);
                i += channels;
                sample++;
            }
            cachedWaveform = floatArray;
        }
        return cachedWaveform;
    }

    /**
     * @param buffer 16-bit signed amplitude, single channel (mono)
     */
    public void draw(final short[] buffer, GLCanvas canvas) {
        // Clearing the cache forces a rebuild from this buffer, read as one channel from its
        // start.
        cachedWaveform = null;
        byte[] waveform = getWaveform(0, 1, buffer, buffer.length);
        draw(waveform, canvas);
    }

    public void draw(String soundName, GLCanvas canvas) {
        byte[] waveform = getWaveform(soundName);
        draw(waveform, canvas);
    }

    private void draw(byte[] waveform, GLCanvas canvas) {
        if (waveform == null || waveform.length == 0)
            return;

        float leftOffset = 0;
        float topOffset = 0;
        if (rect != null) {
            leftOffset = rect.min.x;
            topOffset = rect.min.y;
        }

        int canvasWidth = rect != null ? (int) rect.getWidth() : canvas.getWidth();
        int canvasHeight = rect != null ? (int) rect.getHeight() : canvas.getHeight();

        canvas.setColor(color);
        canvas.setPaintStyle(GLCanvas.PaintStyle.FILL);

        // With 640 units and density 32, each bar slot is 20 wide. 1024 entries give 32 entries
        // per bar, so bar 5 reads entry ceil(160) = 160, clamped to the last entry.
        final float point = (float) canvasWidth / density;
        final float points_per_sample = waveform.length / (float) density;

        if (type == Type.BAR) {
            // The stroke leaves gap between neighbouring bars, and x0 centres each bar in its
            // slot.
            canvas.setStrokeWidth(point - gap);
            for (int i = 0; i < density; i++) {
                final int index = Math.min(Mathf.ceil(i * points_per_sample), waveform.length - 1);
                // The bar rises from the bottom by |value| / 128 of the height, so -128 fills it.
                final float y0 = canvasHeight - Math.abs(waveform[index]) * canvasHeight / 128f + topOffset;
                final float y1 = canvasHeight + topOffset;
                float x0 = i * point + leftOffset + point / 2f;

                canvas.drawLine(x0, y1, x0, y0);
            }
        } else if (type == Type.LINE) {
            final float half_height = canvasHeight / 2f;

            canvas.setStrokeWidth(canvasHeight * 0.005f);
            // Joins consecutive entries across the full width around the middle; a one-entry
            // waveform draws nothing.
            for (int i = 0; i < waveform.length - 1; i++) {
                final float x0 = (i / (float) (waveform.length - 1)) * canvasWidth + leftOffset;
                final float y0 = topOffset + half_height + waveform[i] * half_height / 128f;
                final float x1 = ((i + 1) / (float) (waveform.length - 1)) * canvasWidth + leftOffset;
                final float y1 = topOffset + half_height + waveform[i + 1] * half_height / 128f;

                canvas.drawLine(x0, y0, x1, y1);
            }

        } else if (type == Type.LINE_BAR) {
            final float half_height = canvasHeight / 2f;

            canvas.setStrokeWidth(1);
            canvas.drawLine(leftOffset, topOffset + half_height, leftOffset + canvasWidth, topOffset + half_height);

            canvas.setStrokeWidth(point - gap);
            for (int i = 0; i < density; i++) {
                final int index = Math.min(Mathf.ceil(i * points_per_sample), waveform.length - 1);
                final float y0 = half_height + Math.abs(waveform[index]) * half_height / 128f + topOffset;
                // Each bar is mirrored above and below the middle line by the same height.
                final float y1 = half_height - Math.abs(waveform[index]) * half_height / 128f + topOffset;
                float x0 = i * point + leftOffset + point / 2f;

                canvas.drawLine(x0, y1, x0, half_height + topOffset);
                canvas.drawLine(x0, y0, x0, half_height + topOffset);
            }
        } else if (type == Type.SQUARE_BAR) {
            canvas.setStrokeWidth(point - gap);

            final float margin = gap / 2f;
            for (int i = 0; i < density; i++) {
                final int index = Math.min(Mathf.ceil(i * points_per_sample), waveform.length - 1);
                final float y0 = canvasHeight;
                final float y1 = canvasHeight - Math.abs(waveform[index]) * canvasHeight / 128f;
                final float x0 = i * point + leftOffset + point / 2f;

                int distance = (int) Math.abs(y0 - y1);
                int total_distance = 0;
                int b = 0;
                // Stacks segments point - margin long, each starting point + margin further up so
                // that gap separates them. Segments are added until count × point passes the
                // height, so a height of 50 with point 20 gives three, and a zero value still
                // gives one.
                while (total_distance < distance + 1) {
                    float x1 = y0 - (point + margin) * b;
                    float x2 = y0 - ((point - margin) + (point + margin) * b);
                    canvas.drawLine(x0, x1 + topOffset, x0, x2 + topOffset);
                    total_distance += point;
                    b++;
                }
            }
        }
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Box2 getRect() {
        return rect;
    }

    public void setRect(Box2 rect) {
        this.rect = rect;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getDensity() {
        return density;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public int getGap() {
        return gap;
    }

    public void setGap(int gap) {
        this.gap = gap;
    }

    public enum Type {
        BAR, LINE, LINE_BAR, SQUARE_BAR
    }
}
