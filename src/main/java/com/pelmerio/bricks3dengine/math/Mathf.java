package com.pelmerio.bricks3dengine.math;

import java.util.Random;

/**
 * A math utility class.
 */
public class Mathf {
    /**
     * Offset that makes values positive before the int cast, which truncates toward zero, so
     * floor, ceil and round also work for negatives. Results are only correct above -16384 (and
     * below 16384 for ceil).
     */
    private static final int BIG_ENOUGH_INT = 16 * 1024;
    private static final double BIG_ENOUGH_ROUND = BIG_ENOUGH_INT + 0.5;
    private static final double BIG_ENOUGH_FLOOR = BIG_ENOUGH_INT;
    private static final Random random = new Random();

    public static final float DEG2RAD = 0.017453292f;
    public static final float EPSILON = 0.00001f;
    public static final float PI = 3.1415927f;
    public static final float HALF_PI = 1.5707964f;
    public static final float RAD2DEG = 57.295776f;

    /* Static Methods */

    /**
     * Clamps the given value between 0 and 1.
     */
    public static float clamp01(float value) {
        return clamp(value, 0, 1);
    }

    /**
     * Clamps the given value between 0 and 1.
     */
    public static float clamp01(int value) {
        return clamp(value, 0, 1);
    }

    /**
     * Generates a pseudorandom float uniformly distributed between 0.0f (inclusive) and 1.0f (exclusive).
     */
    public static float randomFloat() {
        return random.nextFloat();
    }

    /**
     * Generates a pseudorandom float uniformly distributed between the specific bounds.
     */
    public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /**
     * Generates a pseudorandom float uniformly distributed within the specified range.
     */
    public static float randomFloat(float max) {
        return random.nextFloat() * max;
    }

    /**
     * Returns an random int.
     */
    public static int randomInt() {
        return random.nextInt();
    }

    /**
     * Generates a pseudorandom integer uniformly distributed between the specific bounds.
     */
    public static int randomInt(int min, int max) {
        // Both bounds are inclusive: randomInt(1, 6) gives 1 to 6. Random.nextInt throws if max is
        // below min.
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Generates a pseudorandom integer uniformly distributed within the specified range.
     */
    public static int randomInt(int max) {
        // max is excluded and must be positive, otherwise Random.nextInt throws.
        return random.nextInt(max);
    }

    /**
     * Performs Hermite interpolation between two values.
     */
    public static float smoothstep(float min, float max, float x) {
        // Cubic 3t^2 - 2t^3 with zero slope at both ends. For example, t 0.25 gives 0.15625 and t
        // 0.5 gives 0.5.
        float t = clamp01((x - min) / (max - min));
        return t * t * (3 - 2 * t);
    }

    /**
     * Calculates the linear parameter t that produces the interpolant value within the range [a, b].
     */
    public static float inverseLerp(float a, float b, float value) {
        return clamp01((value - a) / (b - a));
    }

    /**
     * Returns the lowest value.
     */
    public static float min(float a, float b, float c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Returns the lowest value.
     */
    public static float min(float a, float b, float c, float d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Returns the highest value.
     */
    public static float max(float a, float b, float c) {
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Returns the highest value.
     */
    public static float max(float a, float b, float c, float d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Returns the lowest value.
     */
    public static float min(float... values) {
        // An empty argument list returns Float.MAX_VALUE. NaN entries are skipped because
        // comparisons with NaN are false.
        float min = Float.MAX_VALUE;

        for (float value : values) {
            if (value < min) {
                min = value;
            }
        }

        return min;
    }

    /**
     * Returns the highest value.
     */
    public static float max(float... values) {
        // An empty argument list returns -Float.MAX_VALUE, not negative infinity.
        float max = -Float.MAX_VALUE;

        for (float value : values) {
            if (value > max) {
                max = value;
            }
        }

        return max;
    }

    /**
     * Returns the lowest value.
     */
    public static int min(int a, int b, int c) {
        return Math.min(a, Math.min(b, c));
    }

    /**
     * Returns the lowest value.
     */
    public static int min(int a, int b, int c, int d) {
        return Math.min(a, Math.min(b, Math.min(c, d)));
    }

    /**
     * Returns the highest value.
     */
    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    /**
     * Returns the highest value.
     */
    public static int max(int a, int b, int c, int d) {
        return Math.max(a, Math.max(b, Math.max(c, d)));
    }

    /**
     * Returns the lowest value.
     */
    public static int min(int... values) {
        // Empty input returns Integer.MAX_VALUE.
        int min = Integer.MAX_VALUE;

        for (int value : values) {
            if (value < min) {
                min = value;
            }
        }

        return min;
    }

    /**
     * Returns the highest value.
     */
    public static int max(int... values) {
        // Empty input returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;

        for (int value : values) {
            if (value > max) {
                max = value;
            }
        }

        return max;
    }

    /**
     * Returns a value rounded to the specified number of digits.
     */
    public static float round(float value, int digits) {
        if (digits == 0) {
            // Zero digits uses the offset-based int round, with its range limit.
            return round(value);
        }

        double pow = Math.pow(10d, Math.abs(digits));

        // Negative digits round to tens, hundreds and so on: round(1234.5f, -2) is 1200, and
        // round(1.23456f, 2) is 1.23.
        return (float) (digits < 0 ? Math.round(value / pow) * pow : Math.round(value * pow) / pow);
    }

    /**
     * Returns a value up to a specific multiple.
     */
    public static float roundTo(float value, float increment) {
        // roundTo(7, 5): 7 / 5 = 1.4 rounds to 1, giving 5.
        return Math.round(value / increment) * increment;
    }

    /**
     * Returns the decimal fraction of the given value.
     */
    public static float fract(float value) {
        // Always in [0, 1) because floor rounds down: fract(-1.25) is 0.75.
        return value - floor(value);
    }

    /**
     * Loops the value between 0 and length.
     */
    public static float repeat(float value, float length) {
        // The result is in [0, length) for positive length: repeat(-1, 3) is 2.
        return value - floor(value / length) * length;
    }

    /**
     * Returns the minimum angle difference.
     */
    public static float deltaAngle(float radian1, float radian2) {
        float delta = repeat(radian2 - radian1, (float) Math.PI * 2);

        // repeat gives [0, 2PI), and shifting by 2PI yields the shortest signed turn in (-PI, PI].
        // Example: 0.1 to 6.2 gives 6.1, which becomes about -0.18.
        if (delta > (float) Math.PI) {
            delta -= (float) Math.PI * 2;
        }

        return delta;
    }

    /**
     * Returns true if the value is almost 0.
     */
    public static boolean isAlmostZero(float value) {
        return isAlmostZero(value, EPSILON);
    }

    /**
     * Returns true if the value is almost 0.
     */
    public static boolean isAlmostZero(float value, float epsilon) {
        return Math.abs(value) <= epsilon;
    }

    /**
     * Returns true if value A is almost equal to value B.
     */
    public static boolean isAlmostEquals(float a, float b) {
        return isAlmostEquals(a, b, EPSILON);
    }

    /**
     * Returns true if value A is almost equal to value B.
     */
    public static boolean isAlmostEquals(float a, float b, float epsilon) {
        return Math.abs(a - b) <= epsilon;
    }

    /**
     * Normalizes the given angle in radians to the range [-PI,PI].
     */
    public static float normalizeAngle(float angle) {
        // The result lies in [-PI, PI), and PI itself maps to -PI. Example: 3PI/2 gives
        // floor(1.25) = 1, so -PI/2.
        return angle - floor((angle + PI) / (PI * 2)) * (PI * 2);
    }

    /**
     * Linearly interpolates between the given floats by the given percentage.
     */
    public static float lerp(float a, float b, float t) {
        // This form returns exactly b at t = 1 for finite a. t is not clamped, so values outside
        // [0, 1] extrapolate.
        return (1 - t) * a + t * b;
    }

    /**
     * Returns the next power of two value for a given value.
     */
    public static int nextPowerOfTwo(int value) {
        // Smears the highest set bit of value - 1 into all lower bits, then adds one, so a power
        // of two returns itself. Example: 5 gives 4, smeared to 7, result 8. An input of 0 returns
        // 0, and values above 2^30 overflow to Integer.MIN_VALUE.
        int x = value - 1;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        return x + 1;
    }

    /**
     * Returns the previous power of two value for a given value.
     */
    public static int previousPowerOfTwo(int value) {
        int x = value - 1;
        x |= x >> 1;
        x |= x >> 2;
        x |= x >> 4;
        x |= x >> 8;
        x |= x >> 16;
        // Keeps only the highest bit of value - 1, giving the largest power of two strictly below
        // value: 5 and 8 both give 4, and 1 gives 0.
        return x - (x >> 1);
    }

    /**
     * Returns the sign of the given value.
     */
    public static int sign(float value) {
        // Zero, negative zero and NaN all give 0.
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    /**
     * Clamps the given value between the specified range.
     */
    public static float clamp(float value, float min, float max) {
        // NaN passes through unchanged, since both comparisons are false.
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Clamps the given value between the specified range.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) {
            value = min;
        } else if (value > max) {
            value = max;
        }

        return value;
    }

    /**
     * Returns the largest integer less than or equal to the given value.
     */
    @SuppressWarnings("NumericOverflow")
    public static int floor(float value) {
        // floor(-1.5): -1.5 + 16384 = 16382.5, cast to 16382, minus 16384 gives -2.
        return ((int) (value + BIG_ENOUGH_FLOOR)) - BIG_ENOUGH_INT;
    }

    /**
     * Returns the least integer greater than or equal to the given value.
     */
    public static int ceil(float value) {
        // ceil(1.5): 16384 - 1.5 = 16382.5, cast to 16382, and 16384 - 16382 gives 2.
        return BIG_ENOUGH_INT - (int) (BIG_ENOUGH_FLOOR - value);
    }

    /**
     * Rounds the given value to the nearest whole number.
     */
    public static int round(float value) {
        // Halves round up: round(2.5) is 3 and round(-2.5) is -2.
        return ((int) (value + BIG_ENOUGH_ROUND)) - BIG_ENOUGH_INT;
    }

    /**
     * Converts degrees to radians.
     *
     * @param degrees The value to be converted.
     */
    public static float toRadians(float degrees) {
        return degrees * DEG2RAD;
    }

    /**
     * Converts radians to degrees.
     *
     * @param radians The value to be converted.
     */
    public static float toDegrees(float radians) {
        return radians * RAD2DEG;
    }
}
