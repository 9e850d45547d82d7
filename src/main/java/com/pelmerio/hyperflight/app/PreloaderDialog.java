/*
 * Shows a full-screen, non-cancelable loading dialog, with an animated image and text unless the
 * simple layout is chosen. The dialog is built on first show and reused after. show and close are
 * synchronized, and the OnUiThread variants run them on the activity's UI thread. In the simple
 * layout the text and image views are never looked up, so every use of them is guarded by
 * useSimpleLayout.
 */
package com.pelmerio.hyperflight.app;

import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.R;

public class PreloaderDialog {
    private AppCompatActivity activity;
    private ContentDialog dialog;
    private TextView textView;
    private ImageView imageView;
    private final boolean useSimpleLayout;

    public PreloaderDialog(AppCompatActivity activity) {
        this(activity, false);
    }

    public PreloaderDialog(AppCompatActivity activity, boolean useSimpleLayout) {
        this.activity = activity;
        this.useSimpleLayout = useSimpleLayout;
    }

    private void create() {
        // Builds the dialog only once.
        if (this.dialog != null) return;
        int layout = this.useSimpleLayout ? R.layout.simple_preloader_dialog : R.layout.preloader_dialog;
        this.dialog = new ContentDialog(this.activity, layout, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        // Back presses and outside touches cannot dismiss it; only close() does.
        this.dialog.setCancelable(false);
        this.dialog.setCanceledOnTouchOutside(false);

        Window window = this.dialog.getWindow();
        if (window != null) {
            // Clears these flags so the dialog window receives touches and focus.
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        if (!this.useSimpleLayout) {
            this.textView = this.dialog.findViewById(R.id.TextView);
            this.imageView = this.dialog.findViewById(R.id.ImageView);
        }
    }

    public synchronized void show() {
        // An already visible dialog is left alone, so its animations are not restarted; otherwise
        // any earlier dialog is dismissed and its animations cleared first.
        if (this.isShowing()) {
            return;
        } else {
            this.close();
        }

        if (this.dialog == null) {
            this.create();
        }
        this.dialog.show();

        if (!this.useSimpleLayout) {
            Animation imageViewAnimation = AnimationUtils.loadAnimation(activity, R.anim.preloader_image);
            this.imageView.startAnimation(imageViewAnimation);
            Animation textViewAnimation = AnimationUtils.loadAnimation(activity, R.anim.preloader_text);
            this.textView.startAnimation(textViewAnimation);
        }
    }

    public void showOnUiThread() {
        this.activity.runOnUiThread(this::show);
    }

    public synchronized void close() {
        // Any exception while dismissing or clearing animations is swallowed, so callers never see
        // a failure from close.
        try {
            if (this.dialog != null) {
                this.dialog.dismiss();
                if (!this.useSimpleLayout) {
                    this.imageView.clearAnimation();
                    this.textView.clearAnimation();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public void closeOnUiThread() {
        this.activity.runOnUiThread(this::close);
    }

    public boolean isShowing() {
        // False before the first show, because the dialog does not exist yet.
        return this.dialog != null && this.dialog.isShowing();
    }
}
