/*
 * Checks under Robolectric that a result launcher registered under a key on a ComponentActivity
 * passes a started activity's result to the callback given to AppUtils.startActivityForResult. The
 * launcher is registered after create() and before start() and resume(), and it is unregistered by
 * the same key at the end. A canceled result leaves the callback's slot null. An OK result hands
 * over the returned Intent with its extras.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void startActivityForResultHandsTheReturnedDataToTheCallback() {
        // As VehicleCreatorActivity opens a file chosen in UserVehiclesActivity.
        ActivityController<ComponentActivity> controller = Robolectric.buildActivity(ComponentActivity.class).create();
        ComponentActivity activity = controller.get();
        AppUtils.registerActivityResultLaunchers(activity, "OPEN_FILE");
        controller.start().resume();

        // A one-element array lets the lambda store what it receives, since a local variable
        // captured by a lambda must be effectively final.
        Intent[] received = new Intent[1];
        Intent request = new Intent(Intent.ACTION_VIEW);
        Intent data = new Intent().putExtra("file", "plane.json");

        AppUtils.startActivityForResult(activity, "OPEN_FILE", request, result -> {
            received[0] = result;
            return true;
        });
        // getNextStartedActivity gives the intent launched by the call above. Answering it with
        // RESULT_CANCELED must not reach the callback, although data is still passed.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, data);
        assertNull(received[0]);

        AppUtils.startActivityForResult(activity, "OPEN_FILE", request, result -> {
            received[0] = result;
            return true;
        });
        // A fresh callback is given for the second launch, and an OK answer to the same request
        // now delivers data itself.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, data);
        assertEquals("plane.json", received[0].getStringExtra("file"));

        AppUtils.unregisterActivityResultLaunchers(activity, "OPEN_FILE");
    }
}
