/*
 * Fills a short array with a tone by sampling SoundUtils.waveform at each sample's phase and
 * scaling to the 16-bit range. The shorter overloads default to 440, 44100 and 101.
 */
package com.pelmerio.bricks3dengine.sound;

public class ToneGenerator {
    public static short[] generate(SoundUtils.Waveshape waveshape) {
        return generate(waveshape, 440);
    }

    public static short[] generate(SoundUtils.Waveshape waveshape, float frequency) {
        return generate(waveshape, frequency, 44100);
    }

    public static short[] generate(SoundUtils.Waveshape waveshape, float frequency, int sampleRate) {
        return generate(waveshape, frequency, sampleRate, 101);
    }

    public static short[] generate(SoundUtils.Waveshape waveshape, float frequency, int sampleRate, int duration) {
        // Samples per cycle: 44100 / 440 ≈ 100.2. Duration is the sample count.
        float frequencyPeriod = sampleRate / frequency;
        short[] shorts = new short[duration];
        for (int i = 0; i < shorts.length; i++) {
            float value = (i % frequencyPeriod) / frequencyPeriod;
            shorts[i] = (short) (SoundUtils.waveform(waveshape, value) * Short.MAX_VALUE);
        }
        return shorts;
    }
}
