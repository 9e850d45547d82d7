package com.pelmerio.bricks3dengine.core;

import android.content.res.Resources;

public abstract class UnitUtils {

    /**
     * Converts density-independent pixels into pixels of the screen.
     */
    public static float dpToPx(float dp) {
        // Uses the system display density, for example 16 dp at density 2.0 gives 32 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
