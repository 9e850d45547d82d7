package com.pelmerio.hyperflight;

import android.app.Activity;
import android.view.Window;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity.getWindow() builds a window even before the activity is attached, which fails there; a
 * device answers null, as SoundHandler (built in the activities' constructors) expects.
 */
@Implements(Activity.class)
public class UnattachedActivityShadow extends ShadowActivity {
    @Implementation
    @Override
    protected Window getWindow() {
        // A null base context means attach() has not run yet. Once attached, Robolectric's window
        // is used.
        return realActivity.getBaseContext() == null ? null : super.getWindow();
    }
}
