/*
 * Shows dialogs in two ways. An instance inflates a given layout into a themed Dialog and wires
 * optional confirm and cancel buttons, found by id, to OnConfirmListener and OnCancelListener. The
 * static show methods build a one-off, non-cancelable message dialog from a fixed layout. In that
 * dialog the image, the buttons and the text field depend on Type, and show returns the root view.
 * showOnUiThread runs either kind on an activity's UI thread.
 */
package com.pelmerio.bricks3dengine.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.StringUtils;

public class ContentDialog extends Dialog {
    protected final AppCompatActivity activity;
    protected boolean created = false;
    protected OnConfirmListener onConfirmListener;
    protected OnCancelListener onCancelListener;

    public ContentDialog(AppCompatActivity activity, int layout) {
        this(activity, layout, false);
    }

    public ContentDialog(AppCompatActivity activity, int layout, boolean transparentBackground) {
        this(activity, layout, transparentBackground ? R.style.ContentDialog_Translucent : R.style.ContentDialog);
    }

    /**
     * The translucent theme also drops the title bar; requestWindowFeature must come before
     * setContentView.
     */
    public ContentDialog(AppCompatActivity activity, int layout, int theme) {
        super(activity, theme);
        if (theme == R.style.ContentDialog_Translucent) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        this.activity = activity;
        setContentView(LayoutInflater.from(activity).inflate(layout, null));
        setCancelable(true);
        // Both buttons are optional in the layout; confirm dismisses when no listener is set or
        // the listener returns true, so returning false keeps the dialog open.
        View confirmationButton = findViewById(R.id.BTConfirm);
        if (confirmationButton != null) {
            confirmationButton.setOnClickListener(view -> {
                if (onConfirmListener == null || onConfirmListener.onConfirm(view)) {
                    dismiss();
                }
            });
        }
        View cancelButton = findViewById(R.id.BTCancel);
        if (cancelButton != null) {
            // Cancel always dismisses, after notifying the listener if one is set.
            cancelButton.setOnClickListener(view -> {
                if (onCancelListener != null) {
                    onCancelListener.onCancel();
                }
                dismiss();
            });
        }
    }

    /**
     * Does nothing here; show() calls it before showing while created is false.
     */
    @Override
    public void create() {

    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * With an Activity the call is posted to its UI thread; any other context runs it on the
     * calling thread.
     */
    private static void showOnUiThread(Context context, Type type, String message, OnConfirmListener listener) {
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(() -> show(context, type, message, listener));
        } else {
            show(context, type, message, listener);
        }
    }

    public static void showOnUiThread(Context context, Type type, String message) {
        showOnUiThread(context, type, message, null);
    }

    public static void showOnUiThread(Context context, Type type, int message, OnConfirmListener listener) {
        showOnUiThread(context, type, context.getString(message), listener);
    }

    public static void showOnUiThread(Context context, Type type, int message) {
        showOnUiThread(context, type, context.getString(message), null);
    }

    /**
     * The dialog can't be cancelled, so only its buttons close it.
     */
    public static View show(Context context, Type type, String message, OnConfirmListener listener) {
        Dialog dialog = new Dialog(context, R.style.ContentDialog);
        dialog.setCancelable(false);
        View layout = LayoutInflater.from(context).inflate(R.layout.content_dialog, null);
        ((TextView) layout.findViewById(R.id.TextView)).setText(message);
        EditText editText = layout.findViewById(R.id.EditText);
        Button confirmationButton = layout.findViewById(R.id.BTConfirm);
        confirmationButton.setText(StringUtils.getString(context, "ok"));
        confirmationButton.setOnClickListener(view -> {
            // APP_RATING opens the app's store listing, built from its package name, and closes
            // without calling the listener.
            if (type == Type.APP_RATING) {
                String packageName = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(packageName));
                context.startActivity(intent);
            } else {
                if (listener != null) {
                    // With a listener, PROMPT stays open while the text is empty, and any type
                    // stays open when the listener returns false; the listener always receives the
                    // text field's content, whatever the type.
                    if (type == Type.PROMPT && editText.getText().toString().isEmpty()) {
                        return;
                    } else if (!listener.onConfirm(editText.getText())) {
                        return;
                    }
                }
            }
            dialog.dismiss();
        });
        Button cancelButton = layout.findViewById(R.id.BTCancel);
        cancelButton.setText(StringUtils.getString(context, "cancel"));
        // Hidden for ALERT; for the other types cancel only dismisses and notifies no one.
        cancelButton.setVisibility(View.GONE);
        if (type != Type.ALERT) {
            cancelButton.setOnClickListener(view -> dialog.dismiss());
            cancelButton.setVisibility(View.VISIBLE);
        }
        ImageView imageView = layout.findViewById(R.id.ImageView);
        // PROMPT shows the text field instead of the image; APP_RATING also relabels both buttons.
        if (type == Type.ALERT) {
            imageView.setImageResource(R.drawable.content_dialog_type_alert);
        } else if (type == Type.CONFIRM) {
            imageView.setImageResource(R.drawable.content_dialog_type_confirm);
        } else if (type == Type.PROMPT) {
            editText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
        } else if (type == Type.APP_RATING) {
            confirmationButton.setText(StringUtils.getString(context, "rate_it"));
            cancelButton.setText(StringUtils.getString(context, "not_now"));
            imageView.setImageResource(R.drawable.content_dialog_type_app_rating);
        }
        dialog.setContentView(layout);
        // Same window handling as the instance show(), applied only when the context is an
        // Activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            Window window = dialog.getWindow();
            window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            dialog.show();
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        } else {
            dialog.show();
        }
        // Returns the root view so callers can reach its child views.
        return layout;
    }

    public static View show(Context context, Type type, String message) {
        return show(context, type, message, null);
    }

    public static View show(Context context, Type type, int message, OnConfirmListener listener) {
        return show(context, type, context.getString(message), listener);
    }

    public static View show(Context context, Type type, int message) {
        return show(context, type, context.getString(message), null);
    }

    /**
     * Copies the activity's system UI visibility onto the dialog window and shows the dialog while
     * its window is non-focusable, then clears the flag so the dialog can take input again.
     */
    @Override
    public void show() {
        if (!created) create();
        Window window = getWindow();
        window.getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        super.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Posts show() to the activity's UI thread.
     */
    public void showOnUiThread() {
        activity.runOnUiThread(this::show);
    }

    /**
     * Returning true lets the dialog close and false keeps it open; result is the clicked view for
     * instance dialogs and the text field's content for static ones.
     */
    public interface OnConfirmListener {
        boolean onConfirm(Object result);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    /**
     * Selects the image, the buttons and the text field of a static dialog.
     */
    public enum Type {
        ALERT, CONFIRM, PROMPT, APP_RATING
    }
}
