/*
 * Converts Android packed color ints to and from normalized float RGB triples, and derives new
 * colors by scaling, shifting, inverting, blending and random picks. Channels are read with
 * android.graphics.Color and scaled by INV_255. The float conversions drop alpha, and methods that
 * rebuild a color with Color.rgb return it fully opaque. The gradient interpolation applies the
 * two-color blend across a list of stops, and glUniformColor sends the same normalized triple to a
 * GLES20 vec3 uniform.
 */
package com.pelmerio.bricks3dengine.core;

import android.graphics.Color;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.Locale;
import java.util.Random;

public class ColorUtils {
    /**
     * Multiplying by this maps a 0..255 channel into 0..1.
     */
    public final static float INV_255 = 1.f / 255.f;

    /**
     * Writes three floats at dstOffset, each scaled by intensity: red 128 at intensity 0.5 gives
     * about 0.251. The destination needs three free slots from the offset on.
     */
    public static void toFloatArray(int color, float[] dst, int dstOffset, float intensity) {
        dst[dstOffset] = Color.red(color) * INV_255 * intensity;
        dst[dstOffset + 1] = Color.green(color) * INV_255 * intensity;
        dst[dstOffset + 2] = Color.blue(color) * INV_255 * intensity;
    }

    public static void toFloatArray(int color, float[] dst, int dstOffset) {
        dst[dstOffset] = Color.red(color) * INV_255;
        dst[dstOffset + 1] = Color.green(color) * INV_255;
        dst[dstOffset + 2] = Color.blue(color) * INV_255;
    }

    /**
     * Passes count and the three normalized channels to FloatArrayBuffer.set; alpha is not passed.
     */
    public static void toFloatArray(int color, FloatArrayBuffer colorBuffer, int count) {
        colorBuffer.set(count,
                Color.red(color) * INV_255,
                Color.green(color) * INV_255,
                Color.blue(color) * INV_255);
    }

    public static float[] toFloatArray(int color) {
        return new float[] {
                Color.red(color) * INV_255,
                Color.green(color) * INV_255,
                Color.blue(color) * INV_255
        };
    }

    /**
     * Packs the colors as consecutive RGB triples, so output index 3 * i holds the red of color i.
     */
    public static float[] toFloatArray(int[] colors) {
        float[] array = new float[colors.length * 3];

        int j = 0;
        for (int i = 0; i < colors.length; i++, j += 3) {
            toFloatArray(colors[i], array, j);
        }

        return array;
    }

    /**
     * Builds one color per triple, so the float length is expected to be a multiple of 3.
     */
    public static int[] toIntArray(float[] colors) {
        int[] array = new int[colors.length / 3];

        int j = 0;
        for (int i = 0; i < colors.length; i += 3, j++) {
            array[j] = toIntColor(colors, i);
        }

        return array;
    }

    /**
     * Scales each channel, truncates it and clamps it to 0..255: (200, 100, 50) times 1.5 becomes
     * (255, 150, 75). Alpha is reset to opaque.
     */
    public static int multiply(int color, float value) {
        int r = (int) (Color.red(color) * value);
        int g = (int) (Color.green(color) * value);
        int b = (int) (Color.blue(color) * value);

        r = Mathf.clamp(r, 0, 255);
        g = Mathf.clamp(g, 0, 255);
        b = Mathf.clamp(b, 0, 255);

        return Color.rgb(r, g, b);
    }

    /**
     * Adds the same offset, 255 * value, to every channel: 0.2 adds 51, and a negative value
     * darkens. Each channel is clamped to 0..255.
     */
    public static int setBrightness(int color, float value) {
        int brightness = (int) (255 * value);
        int r = Mathf.clamp(Color.red(color) + brightness, 0, 255);
        int g = Mathf.clamp(Color.green(color) + brightness, 0, 255);
        int b = Mathf.clamp(Color.blue(color) + brightness, 0, 255);
        return Color.rgb(r, g, b);
    }

    public static int setAlpha(int color, float value) {
        // A value from 0 to 1 maps to alpha 0..255, and values outside that range are clamped; the
        // RGB channels are kept.
        int a = Mathf.clamp((int) (255 * value), 0, 255);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        return Color.argb(a, r, g, b);
    }

    /**
     * Each channel is mirrored within 0..255, and the result is opaque.
     */
    public static int invert(int color) {
        int r = 255 - Color.red(color);
        int g = 255 - Color.green(color);
        int b = 255 - Color.blue(color);

        return Color.rgb(r, g, b);
    }

    /**
     * Gets the perceived lightness of the color.
     * @param color The color to compute the value
     * @return the perceptive lightness of this color
     */
    public static float getLightness(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // The weights sum to 1.0, so white gives sqrt(255² × 1.0) = 255, which scales to about 1,
        // and black gives 0.
        double lightness = Math.sqrt((r * r) * 0.241f + (g * g) * 0.691f + (b * b) * 0.068f);

        return (float) (lightness * INV_255);
    }

    public static int randomColor() {
        float[] hsv = new float[3];
        // Only the hue is random; saturation 0.9 and value 1 keep every pick vivid and bright.
        hsv[0] = (float) (Math.random() * 360);
        hsv[1] = 0.9f;
        hsv[2] = 1;
        return Color.HSVToColor(hsv);
    }

    public static int randomColor(int seed) {
        // Seeding a new Random makes the same seed always give the same hue.
        Random random = new Random();
        random.setSeed(seed);
        float[] hsv = new float[3];
        hsv[0] = random.nextFloat() * 360;
        hsv[1] = 0.9f;
        hsv[2] = 1;
        return Color.HSVToColor(hsv);
    }

    public static int randomColor(int min, int max) {
        // Returns a random int from min to max inclusive, because Math.random() stays below 1; the
        // result is not built as a color.
        return (int) Math.floor(min + Math.random() * (max + 1 - min));
    }

    public static int toRGB(int color) {
        // Drops alpha and leaves a 24-bit 0xRRGGBB value.
        return Color.red(color) << 16 | Color.green(color) << 8 | Color.blue(color);
    }

    public static int toARGB(int color) {
        // Keeps RGB and forces alpha to 255.
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static int toIntColor(float[] value, int offset) {
        // Channels are multiplied by 255 and truncated, so 0.5 becomes 127.
        return Color.rgb((int) (value[offset] * 255), (int) (value[offset + 1] * 255), (int) (value[offset + 2] * 255));
    }

    public static int toIntColor(float... value) {
        return toIntColor(value, 0);
    }

    public static String toHexString(int color) {
        // Masks off alpha and prints six uppercase hex digits: 0xFF336699 gives "336699".
        return String.format(Locale.ENGLISH, "%06X", color & 0xFFFFFF);
    }

    /**
     * Blends each channel in 0..1 space with Mathf.lerp, with alpha as the weight toward color2,
     * then truncates back to 0..255; the result is opaque.
     */
    public static int interpolate(int color1, int color2, float alpha) {
        float r1 = Color.red(color1) * INV_255;
        float g1 = Color.green(color1) * INV_255;
        float b1 = Color.blue(color1) * INV_255;

        float r2 = Color.red(color2) * INV_255;
        float g2 = Color.green(color2) * INV_255;
        float b2 = Color.blue(color2) * INV_255;

        float r = Mathf.lerp(r1, r2, alpha);
        float g = Mathf.lerp(g1, g2, alpha);
        float b = Mathf.lerp(b1, b2, alpha);

        return Color.rgb((int) (r * 255), (int) (g * 255), (int) (b * 255));
    }

    /**
     * Evaluates the gradient at t = 0.5.
     */
    public static int interpolate(int[] colors, float[] stops) {
        return interpolate(colors, stops, 0.5f);
    }

    /**
     * Interpolate the colors of a gradient given its colors and stops.
     * @param colors The colors
     * @param stops The stops of gradient between 0 and 1
     * @param t The interpolation coefficient between 0 and 1
     * @return The interpolated color
     */
    public static int interpolate(int[] colors, float[] stops, float t) {
        // Null input yields 0 rather than a color from the list. colors must be non-empty, and
        // stops needs one entry per color.
        if (colors == null || stops == null) return 0;

        float r1 = Color.red(colors[0]) * INV_255;
        float g1 = Color.green(colors[0]) * INV_255;
        float b1 = Color.blue(colors[0]) * INV_255;

        // Starting from the first color, the running value is pulled toward each next color by the
        // weight that Mathf.smoothstep gives t between that pair's stops.
        for (int i = 0; i < colors.length - 1; i++) {
            int ni = i + 1;
            float r2 = Color.red(colors[ni]) * INV_255;
            float g2 = Color.green(colors[ni]) * INV_255;
            float b2 = Color.blue(colors[ni]) * INV_255;

            r1 = Mathf.lerp(r1, r2, Mathf.smoothstep(stops[i], stops[ni], t));
            g1 = Mathf.lerp(g1, g2, Mathf.smoothstep(stops[i], stops[ni], t));
            b1 = Mathf.lerp(b1, b2, Mathf.smoothstep(stops[i], stops[ni], t));
        }

        return Color.rgb((int) (r1 * 255), (int) (g1 * 255), (int) (b1 * 255));
    }

    public static boolean isAlmostEquals(int color1, int color2) {
        // Each channel is compared with a tolerance argument of 1, and alpha is ignored.
        return Mathf.isAlmostEquals(Color.red(color1), Color.red(color2), 1) &&
                Mathf.isAlmostEquals(Color.green(color1), Color.green(color2), 1) &&
                Mathf.isAlmostEquals(Color.blue(color1), Color.blue(color2), 1);
    }

    /**
     * Uploads the normalized RGB as a vec3 uniform of the program currently in use, so a GL
     * context must be current on the calling thread.
     */
    public static void glUniformColor(int location, int color) {
        GLES20.glUniform3f(location,
                Color.red(color) * INV_255,
                Color.green(color) * INV_255,
                Color.blue(color) * INV_255);
    }
}
