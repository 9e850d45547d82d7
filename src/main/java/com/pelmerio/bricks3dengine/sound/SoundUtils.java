/*
 * Static sound helpers: volume that falls off with squared distance, one-cycle waveforms,
 * conversion between note names such as "C#3" and semitone indices counted from C of octave 1, and
 * note playback rates. getSoundRateForNote turns a name into an index with getIndexFromNote and
 * then picks a rate from the semitone table. ToneGenerator samples waveform to fill tones. No
 * state is kept.
 */
package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SoundUtils {
    public enum Waveshape {
        SINE, TRIANGLE, SQUARE
    }

    public static float calculateVolume(float distanceSq, float maxDistance) {
        return calculateVolume(distanceSq, maxDistance, 0.01f, 1);
    }

    public static float calculateVolume(float distanceSq, float maxDistance, float minimum) {
        return calculateVolume(distanceSq, maxDistance, minimum, 1);
    }

    /**
     * At half of maxDistance, distanceSq is a quarter of maxDistance², which gives 1 - 0.25 =
     * 0.75. At or past maxDistance the result stays at minimum, which is 0.01 in the shorter
     * overloads.
     */
    public static float calculateVolume(float distanceSq, float maxDistance, float minimum, float maximum) {
        return Mathf.clamp(1 - distanceSq / (maxDistance * maxDistance), minimum, maximum);
    }

    public static float calculateVolume(Object3D object, Object3D listener, float maxDistance) {
        return calculateVolume(object, listener, maxDistance, 0.01f);
    }

    /**
     * Elements 12, 13 and 14 of each object's matrix are taken as its x, y and z position.
     */
    public static float calculateVolume(Object3D object, Object3D listener, float maxDistance, float minimum) {
        float distanceSq = Vector3.distanceSq(object.matrix[12], object.matrix[13], object.matrix[14],
                listener.matrix[12], listener.matrix[13], listener.matrix[14]);
        return calculateVolume(distanceSq, maxDistance, minimum, 1);
    }

    public static float waveform(Waveshape waveshape, float value) {
        // Java's % keeps the dividend's sign, so -0.25 stays -0.25 and the increment makes it
        // 0.75, putting the phase in [0, 1).
        float x = value % 1;
        if (x < 0)
            x++;

        if (waveshape == Waveshape.SINE) {
            return (float) Math.sin(x * 2 * (float) Math.PI);
        } else if (waveshape == Waveshape.TRIANGLE) {
            // asin of a sine is a straight-sided wave between -π/2 and π/2. Scaling by 2/π gives a
            // triangle that peaks at 1 at phase 0.25 and at -1 at 0.75.
            return (float) Math.asin(Math.sin(x * 2 * (float) Math.PI)) * (2 / (float) Math.PI);
        } else if (waveshape == Waveshape.SQUARE) {
            return x >= 0.5f ? -1 : 1;
        } else {
            // Reached only for a null shape.
            return 0;
        }
    }

    public static String getNoteFromIndex(int index) {
        String note;
        // For example, 21 gives octave 2 and remainder 9, so "A2". From 108 up the octave has two
        // digits, as in "C10", which getIndexFromNote does not parse.
        int octave = index / 12 + 1;
        switch (index % 12) {
            case 0:
                note = "C" + octave;
                break;
            case 1:
                note = "C#" + octave;
                break;
            case 2:
                note = "D" + octave;
                break;
            case 3:
                note = "D#" + octave;
                break;
            case 4:
                note = "E" + octave;
                break;
            case 5:
                note = "F" + octave;
                break;
            case 6:
                note = "F#" + octave;
                break;
            case 7:
                note = "G" + octave;
                break;
            case 8:
                note = "G#" + octave;
                break;
            case 9:
                note = "A" + octave;
                break;
            case 10:
                note = "A#" + octave;
                break;
            case 11:
                note = "B" + octave;
                break;
            // Negative indices land here, except multiples of 12 such as -12, which give "C0".
            default:
                note = "C1";
        }
        return note;
    }

    public static int getIndexFromNote(String note) {
        int octave = 1;
        // Takes the name and a single octave digit. Without a match, as for "C" or "C10", the
        // whole string is the name and octave stays 1. "C0" gives -12.
        Matcher matcher = Pattern.compile("^([A-Za-z#]+)([0-9]{1})$").matcher(note);
        if (matcher.find()) {
            note = matcher.group(1);
            octave = Integer.parseInt(matcher.group(2));
        }

        int extraIndex = (octave - 1) * 12;
        switch (note) {
            case "A":
                return 9 + extraIndex;
            case "Ab":
            case "G#":
                return 8 + extraIndex;
            case "G":
                return 7 + extraIndex;
            case "Gb":
            case "F#":
                return 6 + extraIndex;
            case "F":
                return 5 + extraIndex;
            case "E":
                return 4 + extraIndex;
            case "Eb":
            case "D#":
                return 3 + extraIndex;
            case "D":
                return 2 + extraIndex;
            case "Db":
            case "C#":
                return 1 + extraIndex;
            case "C":
                return 0 + extraIndex;
            case "B":
                return 11 + extraIndex;
            case "Bb":
            case "A#":
                return 10 + extraIndex;
            // Only these exact sharp and flat spellings are known; lowercase names also give -1.
            default:
                return -1;
        }
    }

    /**
     * The rate is 1 at semitone 0 and doubles every 12 entries, from 0.5 at -12 to 2 at 12. A new
     * array is built on each call.
     */
    public static SemitoneNoteEntry[] getSemitoneNoteTable() {
        return new SemitoneNoteEntry[]{
                new SemitoneNoteEntry("A", -12, 0.5f),
                new SemitoneNoteEntry("A#", -11, 0.5297f),
                new SemitoneNoteEntry("B", -10, 0.5612f),
                new SemitoneNoteEntry("C", -9, 0.5946f),
                new SemitoneNoteEntry("C#", -8, 0.63f),
                new SemitoneNoteEntry("D", -7, 0.6674f),
                new SemitoneNoteEntry("D#", -6, 0.7071f),
                new SemitoneNoteEntry("E", -5, 0.7492f),
                new SemitoneNoteEntry("F", -4, 0.7937f),
                new SemitoneNoteEntry("F#", -3, 0.8409f),
                new SemitoneNoteEntry("G", -2, 0.8909f),
                new SemitoneNoteEntry("G#", -1, 0.9439f),
                new SemitoneNoteEntry("A", 0, 1),
                new SemitoneNoteEntry("A#", 1, 1.0595f),
                new SemitoneNoteEntry("B", 2, 1.1225f),
                new SemitoneNoteEntry("C", 3, 1.1892f),
                new SemitoneNoteEntry("C#", 4, 1.2599f),
                new SemitoneNoteEntry("D", 5, 1.3348f),
                new SemitoneNoteEntry("D#", 6, 1.4142f),
                new SemitoneNoteEntry("E", 7, 1.4983f),
                new SemitoneNoteEntry("F", 8, 1.5874f),
                new SemitoneNoteEntry("F#", 9, 1.6818f),
                new SemitoneNoteEntry("G", 10, 1.7818f),
                new SemitoneNoteEntry("G#", 11, 1.8877f),
                new SemitoneNoteEntry("A", 12, 2)};
    }

    public static class SemitoneNoteEntry {
        public final String name;
        public final byte semitone;
        public final float rate;

        public SemitoneNoteEntry(String name, int semitone, float rate) {
            this.name = name;
            this.semitone = (byte) semitone;
            this.rate = rate;
        }
    }

    private static final String A1 = "A1";

    public static float getSoundRateForNote(String note, AtomicInteger octave) {
        int a1NoteIndex = getIndexFromNote(A1);
        int noteIndex = getIndexFromNote(note);
        int controllerIndex;

        int octaveIndex = 1;
        // From A1 up, entries 12 to 23 are used: "C3" is index 24, which is 15 past A1, so it
        // takes entry 12 + 3 = 15 (rate 1.1892) and octave 1 + 15 / 12 = 2. Below A1, entries 3 to
        // 11 are used with octave 1: "C1" is index 0 and takes entry 3, and an unknown name's -1
        // takes entry 2.
        if (noteIndex >= a1NoteIndex) {
            noteIndex -= a1NoteIndex;
            controllerIndex = 12 + noteIndex % 12;
            octaveIndex += noteIndex / 12;
        } else {
            controllerIndex = 3 + noteIndex;
        }

        if (octave != null)
            octave.set(octaveIndex);
        return getSemitoneNoteTable()[controllerIndex].rate;
    }

    /**
     * 44100 with a duration of 100 gives 4410, as the product is divided by 1000.
     */
    public static int computeBufferSize(int sampleRate, int duration) {
        return (int) (sampleRate * duration / 1E3f);
    }
}
