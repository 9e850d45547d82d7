package com.pelmerio.hyperflight.vehiclecontrol;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.hyperflight.VehicleCreatorActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Drives the creator and its flight as the app does: the test stands in for the GL thread (surface, frames)
 * and lets the main looper run what AsyncTask, AsyncLoader and runOnUiThread hand back to it.
 */
public final class FlightDriver {
    private FlightDriver() {
    }

    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 2000 tries 10 ms apart, about 20 s. The sleep lets background threads finish
        // before the looper runs what they posted.
        for (int i = 0; i < 2000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test if the condition never held within the tries.
        assertTrue(condition.getAsBoolean());
    }

    /** The creator with its surface up and the last working file (the first vehicle template) opened. */
    public static VehicleCreatorActivity creator(int challengeIndex) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VehicleCreatorActivity.class)
                .putExtra("challenge_index", challengeIndex);
        VehicleCreatorActivity activity = Robolectric.buildActivity(VehicleCreatorActivity.class, intent).setup().get();
        GLRenderer renderer = activity.getRenderer();
        // The test stands in for the GL thread, so the GL arguments are null; the surface is 800 x
        // 480.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        idleUntil(() -> !activity.preloaderDialog.isShowing());
        return activity;
    }

    /** Presses Play and waits for VehicleControl to load and to start playing. */
    public static VehicleControl play(VehicleCreatorActivity activity) throws InterruptedException {
        activity.onBTPlayClick(null);
        // Read at once, so onBTPlayClick must assign the field before it returns; the lambda below
        // needs it non-null.
        VehicleControl vehicleControl = ReflectionHelpers.getField(activity, "vehicleControl");
        // The view holder is set once loading ends.
        idleUntil(() -> vehicleControl.getViewHolder() != null);
        // One frame to start playing.
        frames(activity, 1);
        return vehicleControl;
    }

    /** Draws frames about 30 ms apart. */
    public static void frames(VehicleCreatorActivity activity, int count) {
        for (int i = 0; i < count; i++) {
            activity.getRenderer().onDrawFrame(null);
            // Each frame advances the looper clock 33 ms, so 30 frames is about one second.
            ShadowLooper.idleMainLooper(33, TimeUnit.MILLISECONDS);
        }
    }

    public static void touch(View view, int action, float x, float y) {
        // Down time and event time are 0, and there is no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }
}
