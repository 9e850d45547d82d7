/*
 * Static helpers for Android activities: immersive full screen, toasts from any thread, dimmed
 * disabled buttons, dropdown popups and named launchers for activity results. The launchers and
 * the pending result callbacks sit in two static maps that share a key made from the activity
 * instance and a name. The calls must come in order. Register the launchers in onCreate.
 * startActivityForResult then stores a callback under that key and launches. The result handler
 * removes the callback and runs it only on RESULT_OK. Unregistering drops both entries.
 */
package com.pelmerio.bricks3dengine.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

public abstract class AppUtils {

    private static final HashMap<String, ActivityResultLauncher<Intent>> launchers = new HashMap<>();
    private static final HashMap<String, Callback<Intent>> resultCallbacks = new HashMap<>();

    private static String getLauncherKey(Activity activity, String name) {
        // The identity hash keeps the same name from clashing between two activity instances, even
        // when they are equal by equals().
        return System.identityHashCode(activity) + ":" + name;
    }

    /**
     * Hides the navigation and status bars until the user swipes from an edge.
     */
    @SuppressWarnings("deprecation")
    public static void hideNavigationBar(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Shows a short message, from any thread.
     */
    public static void showToast(Activity activity, CharSequence text) {
        // A Toast has to be shown on the UI thread, so the call is posted there.
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Activity activity, int resId) {
        showToast(activity, activity.getText(resId));
    }

    public static void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        // Half opacity makes the disabled state visible.
        button.setAlpha(enabled ? 1f : 0.5f);
    }

    /**
     * Shows the content in a popup below the anchor, closed by a touch outside it.
     */
    public static void showPopupWindow(View anchor, View content) {
        // The final true makes the popup focusable.
        PopupWindow popupWindow = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.showAsDropDown(anchor);
    }

    /**
     * Registers the named launchers of activities for a result; must be called in onCreate().
     */
    public static void registerActivityResultLaunchers(ComponentActivity activity, String... names) {
        for (String name : names) {
            String key = getLauncherKey(activity, name);
            launchers.put(key, activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    result -> {
                        // The callback is removed whatever the result code, so a cancelled result
                        // also drops it and it cannot fire on a later launch.
                        Callback<Intent> callback = resultCallbacks.remove(key);
                        if (callback != null && result.getResultCode() == Activity.RESULT_OK) {
                            callback.call(result.getData());
                        }
                    }));
        }
    }

    public static void unregisterActivityResultLaunchers(ComponentActivity activity, String... names) {
        for (String name : names) {
            String key = getLauncherKey(activity, name);
            ActivityResultLauncher<Intent> launcher = launchers.remove(key);
            if (launcher != null) launcher.unregister();
            // Any pending callback for the name is dropped together with its launcher.
            resultCallbacks.remove(key);
        }
    }

    /**
     * Starts an activity with the named launcher; the callback gets the data it returns with RESULT_OK.
     */
    public static void startActivityForResult(ComponentActivity activity, String name, Intent intent,
                                              Callback<Intent> callback) {
        String key = getLauncherKey(activity, name);
        // The callback is stored before launching so it is in place when the result arrives. A
        // second call with the same name replaces a callback still pending.
        resultCallbacks.put(key, callback);
        // If no launcher was registered for this activity and name, get returns null and the
        // launch call throws a NullPointerException.
        launchers.get(key).launch(intent);
    }
}
