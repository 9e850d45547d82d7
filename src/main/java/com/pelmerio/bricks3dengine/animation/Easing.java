/*
 * Named easing curves, each a stateless shared instance mapping elapsed time to a value that moves
 * from initialValue to initialValue + changeInValue across duration. Most curves first normalise
 * elapsed time to a fraction t = elapsedTime / duration; the InOut variants instead divide by half
 * the duration, so t runs 0..2 and each half uses its own formula. getInterpolation adapts any
 * curve to Android's Interpolator by fixing start 0, change 1 and duration 1. name() and
 * toString() give the string key that valueOf maps back to the same instance, so a curve can be
 * stored as text and restored.
 */
package com.pelmerio.bricks3dengine.animation;

import android.view.animation.Interpolator;

/**
 * <p>
 * Functions to control the speed of an animation.
 * </p>
 */
@SuppressWarnings({"FieldCanBeLocal", "SpellCheckingInspection"})
public abstract class Easing implements Interpolator {

    // Straight proportion of elapsed time: elapsed 0.5 of duration 2 with initial 10 and change 4
    // gives 4 * 0.25 + 10 = 11.
    public static final Easing linear = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            return changeInValue * (elapsedTime / duration) + initialValue;
        }

        @Override
        public String name() {
            return "linear";
        }
    };

    public static final Easing quadEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // The assignment replaces elapsedTime with t before the second factor reads it, since
            // Java evaluates operands left to right, so this is c * t * t; t = 0.5 gives 0.25c.
            return changeInValue * (elapsedTime /= duration) * elapsedTime + initialValue;
        }

        @Override
        public String name() {
            return "quadEaseIn";
        }
    };

    public static final Easing quadEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Equals c * t * (2 - t): fast start, slow finish; t = 0.5 gives 0.75c.
            return -changeInValue * (elapsedTime /= duration) * (elapsedTime - 2) + initialValue;
        }

        @Override
        public String name() {
            return "quadEaseOut";
        }
    };

    public static final Easing quadEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // The first half uses c/2 * t², reaching c/2 at t = 1.
            if ((elapsedTime /= duration / 2) < 1) return changeInValue / 2 * elapsedTime * elapsedTime +
                    initialValue;
            // The pre-decrement shifts t into 0..1 before (t - 2) is read; elapsed 0.75 of
            // duration 1 gives t = 1.5, then 0.5, and -c/2 * (0.5 * -1.5 - 1) = 0.875c.
            return -changeInValue / 2 * ((--elapsedTime) * (elapsedTime - 2) - 1) + initialValue;
        }

        @Override
        public String name() {
            return "quadEaseInOut";
        }
    };

    public static final Easing cubicEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Math.pow works in double, so each power-based curve casts back to float; t = 0.5
            // gives 0.125c.
            return (float) (changeInValue * Math.pow(elapsedTime / duration, 3) + initialValue);
        }

        @Override
        public String name() {
            return "cubicEaseIn";
        }
    };

    public static final Easing cubicEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Shifting t by -1 makes the cube run from -1 to 0; t = 0.5 gives (-0.125 + 1) * c =
            // 0.875c.
            return (float) (changeInValue * (Math.pow((elapsedTime / duration) - 1, 3) + 1) +
                    initialValue);
        }

        @Override
        public String name() {
            return "cubicEaseOut";
        }
    };

    public static final Easing cubicEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            if ((elapsedTime /= duration / 2) < 1)
                return (float) ((changeInValue / 2) * Math.pow(elapsedTime, 3) + initialValue);
            // No decrement here; (t - 2) runs -1..0, so t = 1.5 gives c/2 * (-0.125 + 2) =
            // 0.9375c.
            return (float) ((changeInValue / 2) * (Math.pow((elapsedTime - 2), 3) + 2) + initialValue);
        }

        @Override
        public String name() {
            return "cubicEaseInOut";
        }
    };

    public static final Easing quartEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // t = 0.5 gives 0.0625c.
            return (float) (changeInValue * Math.pow(elapsedTime / duration, 4) + initialValue);
        }

        @Override
        public String name() {
            return "quartEaseIn";
        }
    };

    public static final Easing quartEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Even power, so the sign is flipped: c * (1 - (t - 1)^4); t = 0.5 gives 0.9375c.
            return (float) (-changeInValue * (Math.pow(elapsedTime / duration - 1, 4) - 1) + initialValue);
        }

        @Override
        public String name() {
            return "quartEaseOut";
        }
    };

    public static final Easing quartEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            if ((elapsedTime /= duration / 2) < 1)
                return (float) (changeInValue / 2 * Math.pow(elapsedTime, 4) + initialValue);
            // Both halves meet at t = 1: -c/2 * (1 - 2) = c/2, matching the first half.
            return (float) (-changeInValue / 2 * (Math.pow(elapsedTime - 2, 4) - 2) + initialValue);
        }

        @Override
        public String name() {
            return "quartEaseInOut";
        }
    };

    public static final Easing quintEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // t = 0.5 gives 0.03125c.
            return (float) (changeInValue * Math.pow(elapsedTime / duration, 5) + initialValue);
        }

        @Override
        public String name() {
            return "quintEaseIn";
        }
    };

    public static final Easing quintEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Odd power keeps the sign of (t - 1), so adding 1 lifts it to 0..1; t = 0.5 gives
            // 0.96875c.
            return (float) (changeInValue * (Math.pow(elapsedTime / duration - 1, 5) + 1) +
                    initialValue);
        }

        @Override
        public String name() {
            return "quintEaseOut";
        }
    };

    public static final Easing quintEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            if ((elapsedTime /= duration / 2) < 1)
                return (float) ((changeInValue / 2) * Math.pow(elapsedTime, 5) + initialValue);
            // (t - 2)^5 runs -1..0 in the second half, and adding 2 makes t = 2 land exactly on c.
            return (float) ((changeInValue / 2) * (Math.pow(elapsedTime - 2, 5) + 2) + initialValue);
        }

        @Override
        public String name() {
            return "quintEaseInOut";
        }
    };

    public static final Easing sineEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // The angle is t * π/2, with π/2 narrowed to float first; t = 1 gives cos(π/2) = 0 and
            // so the full change c.
            return (float) (changeInValue * (1 - Math.cos(elapsedTime / duration * (float) (Math.PI / 2))) + initialValue);
        }

        @Override
        public String name() {
            return "sineEaseIn";
        }
    };

    public static final Easing sineEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Sine rises steeply at first; t = 0.5 gives sin(π/4) ≈ 0.707c.
            return (float) (changeInValue * Math.sin(elapsedTime / duration * (float) (Math.PI / 2)) +
                    initialValue);
        }

        @Override
        public String name() {
            return "sineEaseOut";
        }
    };

    public static final Easing sineEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Half a cosine wave over the whole duration, with no branch; t = 0.5 gives c/2 * (1 -
            // cos(π/2)) = 0.5c.
            return (float) ((changeInValue / 2f) * (1 - Math.cos((float) Math.PI * elapsedTime / duration)) + initialValue);
        }

        @Override
        public String name() {
            return "sineEaseInOut";
        }
    };

    public static final Easing expoEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // 2^(10(t - 1)) equals 1 at t = 1; t = 0.5 gives 2^-5 = c/32.
            return (float) (changeInValue * Math.pow(2f, 10f * ((elapsedTime / duration) - 1)) + initialValue);
        }

        @Override
        public String name() {
            return "expoEaseIn";
        }
    };

    public static final Easing expoEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // t = 0.5 gives c * (1 - 1/32) = 0.96875c.
            return (float) (changeInValue * (-Math.pow(2f, -10f * elapsedTime / duration) + 1) + initialValue);
        }

        @Override
        public String name() {
            return "expoEaseOut";
        }
    };

    public static final Easing expoEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // The first half reaches c/2 at t = 1, where the exponent is 0.
            if ((elapsedTime /= duration / 2) < 1)
                return (float) (changeInValue / 2 * Math.pow(2f, (10 * (elapsedTime - 1))) + initialValue);
            // The decrement maps t from 1..2 to 0..1 before the exponent is taken; t = 1.5 becomes
            // 0.5 and gives c/2 * (2 - 1/32).
            return (float) (changeInValue / 2 * (-Math.pow(2, (-10 * --elapsedTime)) + 2) + initialValue);
        }

        @Override
        public String name() {
            return "expoEaseInOut";
        }
    };

    public static final Easing circEaseIn = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // Quarter-circle curve; t = 0.5 gives c * (1 - √0.75) ≈ 0.134c. If elapsedTime exceeds
            // duration, the root argument goes negative and Math.sqrt returns NaN.
            return (float) (changeInValue * (1 - Math.sqrt(1 - (elapsedTime /= duration) * elapsedTime)) + initialValue);
        }

        @Override
        public String name() {
            return "circEaseIn";
        }
    };

    public static final Easing circEaseOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            // elapsedTime is overwritten with t - 1 in place; t = 0.5 gives c * √0.75 ≈ 0.866c.
            return (float) (changeInValue * Math.sqrt(1 - (elapsedTime = elapsedTime / duration - 1) * elapsedTime) + initialValue);
        }

        @Override
        public String name() {
            return "circEaseOut";
        }
    };

    public static final Easing circEaseInOut = new Easing() {
        @Override
        public float calculate(float elapsedTime, float initialValue, float changeInValue, float duration) {
            if ((elapsedTime /= duration / 2) < 1)
                return (float) (changeInValue / 2 * (1 - Math.sqrt(1 - elapsedTime * elapsedTime)) + initialValue);
            // Subtracting 2 in place moves t into -1..0 before it is squared.
            return (float) (changeInValue / 2 * (Math.sqrt(1 - (elapsedTime -= 2) * elapsedTime) + 1) + initialValue);
        }

        @Override
        public String name() {
            return "circEaseInOut";
        }
    };

    @Override
    public float getInterpolation(float input) {
        return calculate(input, 0, 1, 1);
    }

    // elapsedTime and duration must use the same unit. Every curve here divides by duration, so a
    // duration of 0 yields infinite or NaN floats rather than an exception.
    public abstract float calculate(float elapsedTime, float initialValue, float changeInValue, float duration);

    // Must equal the matching case label in valueOf, or round-tripping through text breaks.
    public abstract String name();

    @Override
    public String toString() {
        return name();
    }

    // Case-sensitive, exact match on the names returned by name(). Because the switch is on a
    // String, a null argument throws NullPointerException.
    public static Easing valueOf(String value) {
        switch (value) {
            case "linear":
                return linear;
            case "quadEaseIn":
                return quadEaseIn;
            case "quadEaseOut":
                return quadEaseOut;
            case "quadEaseInOut":
                return quadEaseInOut;
            case "cubicEaseIn":
                return cubicEaseIn;
            case "cubicEaseOut":
                return cubicEaseOut;
            case "cubicEaseInOut":
                return cubicEaseInOut;
            case "quartEaseIn":
                return quartEaseIn;
            case "quartEaseOut":
                return quartEaseOut;
            case "quartEaseInOut":
                return quartEaseInOut;
            case "quintEaseIn":
                return quintEaseIn;
            case "quintEaseOut":
                return quintEaseOut;
            case "quintEaseInOut":
                return quintEaseInOut;
            case "sineEaseIn":
                return sineEaseIn;
            case "sineEaseOut":
                return sineEaseOut;
            case "sineEaseInOut":
                return sineEaseInOut;
            case "expoEaseIn":
                return expoEaseIn;
            case "expoEaseOut":
                return expoEaseOut;
            case "expoEaseInOut":
                return expoEaseInOut;
            case "circEaseIn":
                return circEaseIn;
            case "circEaseOut":
                return circEaseOut;
            case "circEaseInOut":
                return circEaseInOut;
        }
        // Any unmatched name yields null, not an exception.
        return null;
    }

}
