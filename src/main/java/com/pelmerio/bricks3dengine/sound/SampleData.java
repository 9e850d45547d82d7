/*
 * Holds decoded 16-bit PCM samples together with their channel count and sample rate, as passed to
 * SoundPlayer.
 */
package com.pelmerio.bricks3dengine.sound;

public class SampleData {

    public short[] buffer;

    public byte channelCount;

    public int sampleRate;

    public SampleData() {
    }

    public SampleData(short[] buffer, byte channelCount, int sampleRate) {
        this.buffer = buffer;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
    }
}
