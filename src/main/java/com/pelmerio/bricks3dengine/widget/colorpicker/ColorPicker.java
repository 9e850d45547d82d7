/*
 * Builds and runs a color selection dialog around one HSV color array that ColorMap and ColorBar
 * read and modify in place. The dialog is inflated lazily on the first show(). After that, each
 * change from the map, bar, hex field, palette, history or swap controls updates hsvColor and then
 * calls updateViews. updateViews refreshes the views and copies the result into the primary or
 * secondary slot, whichever is selected. Colors confirmed with the OK button go to an
 * OnConfirmListener and into a recent-color history kept in SharedPreferences as a comma-separated
 * list of decimal color ints, newest first.
 */
package com.pelmerio.bricks3dengine.widget.colorpicker;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;

import java.util.ArrayList;
import java.util.Arrays;

public class ColorPicker {
    public static final byte MAX_HISTORY_COLORS = 25;
    public static final String COLOR_HISTORY_PREFS_KEY = "color_picker_history";
    private final SharedPreferences preferences;
    private int[] colorPalette = {
            0xFF25AEE4, 0xFFE75351, 0xFF74C25C, 0xFFFDC334, 0xFFFA9426, 0xFFA856AA, 0xFF224099,
            0xFFF00101, 0xFF00A14B, 0xFFD8AD29, 0xFFFF6600, 0xFF7E3F98, 0xFFF6F6F6, 0xFFB7B7B7,
            0xFF262626, 0xFFB4A994, 0xFFDD9E5F, 0xFF572F1D
    };
    private int colorsByRows = 6;
    /**
     * Relies on colorPalette being initialized first, since field initializers run in declaration
     * order.
     */
    private int primaryColor = colorPalette[0];
    private int secondaryColor = 0;
    private boolean secondaryColorSelected = false;
    private boolean constructed = false;
    private ContentDialog dialog;
    private final AppCompatActivity activity;
    private ColorMap colorMap;
    private ColorBar colorBar;
    /**
     * The single color state, as hue 0..360 and saturation and value 0..1; getHSVColor hands out
     * this same array.
     */
    private final float[] hsvColor = new float[3];
    private RelativeLayout rlPrimaryColor;
    private RelativeLayout rlSecondaryColor;
    private EditText editText;
    /**
     * Set while updateViews writes the hex field, so the field's TextWatcher ignores that change
     * instead of parsing it back into hsvColor.
     */
    private boolean updatingViews = false;
    private LinearLayout llColorHistory;
    private boolean useColorHistory = true;
    private OnConfirmListener onConfirmListener;
    private OnCopyColorListener onCopyColorListener;

    public interface OnCopyColorListener {
        void onCopyColor();
    }

    public interface OnConfirmListener {
        void onConfirm(int color);
    }

    public ColorPicker(AppCompatActivity activity) {
        this.activity = activity;
        // Loads the first palette color into hsvColor; the views are not built yet, so no view
        // update happens here.
        setCurrentColor(primaryColor);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    public int[] getColorPalette() {
        return this.colorPalette;
    }

    public void setColorPalette(int... colorPalette) {
        this.colorPalette = colorPalette;
    }

    public int getColorsByRows() {
        return this.colorsByRows;
    }

    /**
     * Number of items per vertical group in the palette; it must be positive, because construct
     * takes indices modulo this value.
     */
    public void setColorsByRows(int colorsByRows) {
        this.colorsByRows = colorsByRows;
    }

    private void addColorToHistory() {
        if (!this.useColorHistory) return;

        ArrayList<String> colorList = getColorListFromHistory();
        int color = Color.HSVToColor(hsvColor);

        // Skips the insert when a stored color counts as almost equal under
        // ColorUtils.isAlmostEquals; an unparsable entry is logged and skipped.
        for (String colorString : colorList) {
            try {
                int colorInt = Integer.parseInt(colorString);
                if (ColorUtils.isAlmostEquals(color, colorInt))
                    return;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        colorList.add(0, String.valueOf(Color.HSVToColor(hsvColor)));

        // Dropping the last, oldest entry trims the list once it passes MAX_HISTORY_COLORS, so a
        // 26th entry pushes out the oldest.
        if (colorList.size() > MAX_HISTORY_COLORS) {
            colorList.remove(colorList.size() - 1);
        }

        preferences.edit().putString(COLOR_HISTORY_PREFS_KEY, StringUtils.join(colorList, ',')).apply();
    }

    private ArrayList<String> getColorListFromHistory() {
        String colorListString = preferences.getString(COLOR_HISTORY_PREFS_KEY, null);
        // Missing or empty stored text gives an empty list. Copying into a new ArrayList makes the
        // fixed-size Arrays.asList result support add and remove.
        return colorListString != null && !colorListString.isEmpty() ?
                new ArrayList<>(Arrays.asList(colorListString.split(","))) :
                new ArrayList<>();
    }

    /**
     * Removes only the first entry whose string matches exactly, and writes the list back even
     * when nothing matched.
     */
    private void removeColorFromHistory(String color) {
        ArrayList<String> colorList = getColorListFromHistory();

        for (int i = 0; i < colorList.size(); i++) {
            String item = colorList.get(i);
            if (item.equals(color)) {
                colorList.remove(i);
                break;
            }
        }

        preferences.edit().putString(COLOR_HISTORY_PREFS_KEY, StringUtils.join(colorList, ',')).apply();
    }

    public boolean isUseColorHistory() {
        return this.useColorHistory;
    }

    public void setUseColorHistory(boolean useColorHistory) {
        this.useColorHistory = useColorHistory;
    }

    private void loadColorsFromHistory() {
        if (!this.useColorHistory) return;

        // Clearing first lets this run on every show() and after each removal without duplicating
        // items.
        llColorHistory.removeAllViews();

        ArrayList<String> colorList = getColorListFromHistory();

        if (colorList.isEmpty()) return;

        // The try wraps the whole loop, so one unparsable entry ends it and the entries after it
        // are not shown.
        try {
            LayoutInflater inflater = LayoutInflater.from(activity);

            for (final String colorString : colorList) {
                final int color = Integer.parseInt(colorString);
                View itemView = inflater.inflate(R.layout.color_picker_palette_item, null);
                View view = itemView.findViewById(R.id.VColor);
                view.setBackgroundColor(color);
                // A long press deletes this entry from preferences and rebuilds the row.
                view.setOnLongClickListener(v -> {
                    removeColorFromHistory(colorString);
                    loadColorsFromHistory();
                    return true;
                });
                // A tap applies and confirms the color at once, without the OK button, and does
                // not move it to the front of the history.
                view.setOnClickListener(v -> {
                    this.setCurrentColor(color);
                    this.updateViews(true);

                    if (this.onConfirmListener != null) {
                        this.onConfirmListener.onConfirm(color);
                    }

                    this.dialog.dismiss();
                });
                llColorHistory.addView(itemView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void construct() {
        this.dialog = new ContentDialog(activity, R.layout.color_picker_dialog);
        this.colorMap = dialog.findViewById(R.id.ColorMap);
        this.colorMap.setColorPicker(this);
        this.colorBar = dialog.findViewById(R.id.ColorBar);
        this.colorBar.setColorPicker(this);

        ImageView ivSwapColor = dialog.findViewById(R.id.IVSwapColor);

        View.OnClickListener onClickListener = (v) -> {
            // The swap icon toggles the selection, while tapping a swatch selects that swatch's
            // slot. The chosen slot's color is then loaded into hsvColor, and updateViews(true)
            // rebuilds the map for its hue.
            boolean newState =
                    v == ivSwapColor ? !this.secondaryColorSelected : v == this.rlSecondaryColor;
            this.secondaryColorSelected = newState;
            this.setCurrentColor(newState ? this.secondaryColor : this.primaryColor);
            this.updateViews(true);
        };

        ivSwapColor.setOnClickListener(onClickListener);

        this.rlPrimaryColor = dialog.findViewById(R.id.RLPrimaryColor);
        this.rlPrimaryColor.setOnClickListener(onClickListener);
        this.rlPrimaryColor.findViewById(R.id.VColor).setBackgroundColor(this.primaryColor);
        this.rlSecondaryColor = dialog.findViewById(R.id.RLSecondaryColor);
        this.rlSecondaryColor.setOnClickListener(onClickListener);
        this.rlSecondaryColor.findViewById(R.id.VColor).setBackgroundColor(this.secondaryColor);
        this.editText = dialog.findViewById(R.id.ETHexColor);
        this.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                try {
                    if (updatingViews) return;
                    String content = text.toString();

                    // Shorter text is ignored while typing. The '#' prefix lets Color.parseColor
                    // accept six or eight hex digits; other input throws and is caught below.
                    if (content.equals("") || content.length() < 6) return;

                    setCurrentColor(Color.parseColor('#' + content));
                    updateViews(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        this.llColorHistory = dialog.findViewById(R.id.LLColorHistory);

        if (!this.useColorHistory) {
            dialog.findViewById(R.id.SColorHistory).setVisibility(View.GONE);
        }

        LinearLayout llColorPalette = dialog.findViewById(R.id.LLColorPalette);
        LinearLayout llItem = null;
        LinearLayout.LayoutParams itemLayoutParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LayoutInflater inflater = LayoutInflater.from(activity);

        for (int i = 0; i < colorPalette.length; i++) {
            // Starts a new vertical group every colorsByRows items; the 18 default colors at 6 per
            // group make 3 groups.
            if (i % colorsByRows == 0) {
                llItem = new LinearLayout(activity);
                llItem.setOrientation(LinearLayout.VERTICAL);
                llItem.setLayoutParams(itemLayoutParams);
                llColorPalette.addView(llItem);
            }

            final int color = colorPalette[i];
            View itemView = inflater.inflate(R.layout.color_picker_palette_item, null);
            View view = itemView.findViewById(R.id.VColor);
            view.setBackgroundColor(color);
            view.setOnClickListener(v -> {
                this.setCurrentColor(color);
                this.updateViews(true);

                if (this.onConfirmListener != null) {
                    this.onConfirmListener.onConfirm(color);
                }

                this.dialog.dismiss();
            });
            llItem.addView(itemView);
        }

        Button confirmButton = dialog.findViewById(R.id.BTConfirm);
        confirmButton.setText(StringUtils.getString(activity, "ok"));
        // updateViews(false) stores the current color in the selected slot before the color is
        // reported and recorded in history.
        confirmButton.setOnClickListener(v -> {
            this.updateViews(false);

            if (this.onConfirmListener != null) {
                this.onConfirmListener.onConfirm(this.getCurrentColor());
            }

            this.addColorToHistory();
            this.dialog.dismiss();
        });

        Button cancelButton = dialog.findViewById(R.id.BTCancel);
        cancelButton.setText(StringUtils.getString(activity, "cancel"));
        cancelButton.setOnClickListener(v -> this.dialog.dismiss());

        final ImageView ivEyedropper = dialog.findViewById(R.id.IVEyedropper);
        // Visibility is decided only once, on the first show(), from the listener set at that
        // time.
        ivEyedropper.setVisibility(this.onCopyColorListener != null ? View.VISIBLE : View.GONE);
        ivEyedropper.setOnClickListener(v -> {
            this.dialog.dismiss();

            if (this.onCopyColorListener != null) {
                this.onCopyColorListener.onCopyColor();
            }
        });

        this.constructed = true;
    }

    public int getSecondaryColor() {
        return this.secondaryColor;
    }

    public void setSecondaryColor(int color) {
        this.secondaryColor = color;
        // Setting the secondary color switches the selection back to the primary slot.
        this.secondaryColorSelected = false;
    }

    public int getPrimaryColor() {
        return this.primaryColor;
    }

    public void setCurrentColor(int color) {
        Color.colorToHSV(color, this.hsvColor);
    }

    public int getCurrentColor() {
        return Color.HSVToColor(hsvColor);
    }

    /**
     * Returns the live array, not a copy: ColorMap and ColorBar write their touches straight into
     * it.
     */
    public float[] getHSVColor() {
        return hsvColor;
    }

    /**
     * Needs construct() to have run, because it uses the dialog's views. Pass true when the hue
     * changed, since the map's gradient depends on it.
     */
    protected void updateViews(boolean rebuildColorMap) {
        this.updatingViews = true;

        if (rebuildColorMap) this.colorMap.createImage();

        this.colorMap.invalidate();
        this.colorBar.invalidate();

        int color = this.getCurrentColor();

        // The selected slot takes the current color, and its swatch is raised above the other one.
        if (this.secondaryColorSelected) {
            this.secondaryColor = color;
            this.rlSecondaryColor.bringToFront();
        } else {
            this.primaryColor = color;
            this.rlPrimaryColor.bringToFront();
        }

        this.rlPrimaryColor.findViewById(R.id.VColor).setBackgroundColor(ColorUtils.toARGB(this.primaryColor));
        this.rlSecondaryColor.findViewById(R.id.VColor).setBackgroundColor(ColorUtils.toARGB(this.secondaryColor));
        // This setText fires the TextWatcher, which returns early because updatingViews is still
        // true.
        this.editText.setText(ColorUtils.toHexString(color));
        this.updatingViews = false;
    }

    public OnCopyColorListener getOnCopyColorListener() {
        return this.onCopyColorListener;
    }

    public void setOnCopyColorListener(OnCopyColorListener onCopyColorListener) {
        this.onCopyColorListener = onCopyColorListener;
    }

    public OnConfirmListener getOnConfirmListener() {
        return this.onConfirmListener;
    }

    public void setOnConfirmListener(OnConfirmListener onConfirmListener) {
        this.onConfirmListener = onConfirmListener;
    }

    public void reset() {
        this.secondaryColor = 0;
        this.secondaryColorSelected = false;
    }

    public void show() {
        if (!this.constructed) this.construct();

        // History is reloaded on every show so that earlier removals and confirmations appear, and
        // the map is rebuilt for the current hue before display.
        this.loadColorsFromHistory();
        this.updateViews(true);
        this.dialog.show();
    }
}
