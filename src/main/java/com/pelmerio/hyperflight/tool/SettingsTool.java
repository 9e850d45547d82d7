/*
 * Lets the user pick a configurable vehicle piece and edit its settings in a side panel, and hands
 * scaling of scalable pieces to an internal ScaleTool. A selection resets the previously selected
 * piece and calls onSelect on the new one. It then either passes the hit to the scale tool or
 * highlights the piece, and scans the settings view built by the piece for tagged widgets, binding
 * each one to the piece's ContentValues. Touch, render and clear callbacks, and reads of the orbit
 * and cancel flags, go to the scale tool only while useScaleTool reports a scalable selection.
 * onChange resets the piece and, when this tool is left, hides the panel and highlight.
 */
package com.pelmerio.hyperflight.tool;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.ConfigurablePiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.ScalablePiece;

public class SettingsTool extends Tool {

    /**
     * Created once in the constructor and reused for every scalable selection; all of its
     * callbacks arrive through this tool.
     */
    private final ScaleTool scaleTool;
    /**
     * Piece whose settings are being edited, or null. It is only assigned inside the
     * ConfigurablePiece branch, so the casts to ConfigurablePiece elsewhere hold while it is set.
     */
    private PieceView selectedPiece;

    public SettingsTool(VehicleCreatorActivity activity) {
        super(activity);

        scaleTool = new ScaleTool(activity);
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        // Touch events go to the scale tool only for a scalable selection; otherwise this tool
        // does nothing on touch.
        if (useScaleTool())
            scaleTool.onActionDown(raycaster);
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        if (useScaleTool())
            scaleTool.onActionMove(raycaster);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> h) {
        // Hits on anything that is not a piece are ignored, so the current panel and selection
        // stay as they are.
        if (!PieceHelper.isPiece(h.object))
            return;

        // The old panel is hidden first so it never stays open for a newly hit piece, even one
        // that turns out to have no settings.
        hidePieceSettings();

        PieceView pieceView = (PieceView) h.object.getTag();

        if (pieceView.piece instanceof ConfigurablePiece) {
            // The previous piece is reset before switching. Hitting the same piece again resets it
            // and then calls onSelect on it once more.
            if (selectedPiece != null)
                selectedPiece.piece.reset();

            selectedPiece = pieceView;

            ConfigurablePiece piece = (ConfigurablePiece) pieceView.piece;
            piece.onSelect(pieceView);

            // Scalable pieces hand the hit to the scale tool, which then receives all later touch
            // and render events. Other pieces clear any scale tool state left from an earlier
            // selection.
            if (pieceView.piece instanceof ScalablePiece) {
                scaleTool.onActionSelection(h);
            } else {
                scaleTool.destroy();

                if (piece.isUsePieceSettings()) {
                    activity.setObjectHighlight(pieceView.viewMesh);
                } else {
                    AppUtils.showToast(activity, R.string.this_piece_has_no_settings);
                    // The selection is cleared so that useScaleTool stays false and a later
                    // onChange does not reset a piece that was never configured.
                    selectedPiece = null;
                    return;
                }
            }

            // A scalable piece gets no highlight here; its panel is shown only if it uses piece
            // settings.
            if (piece.isUsePieceSettings())
                showPieceSettings();
        } else {
            AppUtils.showToast(activity, R.string.this_piece_has_no_settings);
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (useScaleTool())
            scaleTool.onActionUp(raycaster);
    }

    @Override
    public void onRender() {
        if (useScaleTool())
            scaleTool.onRender();
    }

    private boolean useScaleTool() {
        // Gates every forwarding method. It is true only while a piece is selected and that piece
        // is a ScalablePiece.
        return selectedPiece != null && selectedPiece.piece instanceof ScalablePiece;
    }

    @Override
    public void setEnableOrbitControls(boolean enableOrbitControls) {
        // Both setters write to this tool and to the scale tool, so the flags agree whichever one
        // the getters later read.
        super.setEnableOrbitControls(enableOrbitControls);

        scaleTool.setEnableOrbitControls(enableOrbitControls);
    }

    @Override
    public void setCancelActionSelection(boolean cancelActionSelection) {
        super.setCancelActionSelection(cancelActionSelection);

        scaleTool.setCancelActionSelection(cancelActionSelection);
    }

    @Override
    public boolean isEnableOrbitControls() {
        // While scaling, the scale tool's own flags are read, because its touch handlers change
        // those flags rather than this tool's.
        return useScaleTool() ? scaleTool.isEnableOrbitControls() : super.isEnableOrbitControls();
    }

    @Override
    public boolean isCancelActionSelection() {
        return useScaleTool() ? scaleTool.isCancelActionSelection() : super.isCancelActionSelection();
    }

    @Override
    public void onClear() {
        if (useScaleTool())
            scaleTool.onClear();
    }

    @Override
    public void onChange(Tool previous, Tool current) {
        // Reset the selected piece and forward the change to the scale tool.
        if (selectedPiece != null) {
            // The piece is reset before the tool change is forwarded. References to this tool are
            // swapped for scaleTool so that the scale tool sees itself as the previous or current
            // tool.
            selectedPiece.piece.reset();

            if (useScaleTool())
                scaleTool.onChange(previous == this ? scaleTool : previous, current == this ? scaleTool : current);
        }

        // The highlight and panel are torn down only when this tool is the one being left.
        if (previous == this) {
            activity.removeObjectHighlight();
            hidePieceSettings();
        }

        // Cleared on every tool change, so returning to this tool starts with no selection.
        selectedPiece = null;
    }

    /**
     * Show the piece settings.
     */
    private void showPieceSettings() {
        FrameLayout frameLayout = activity.findViewById(R.id.FLPieceSettings);

        // Drops the widgets of any earlier piece before the new settings view is added.
        frameLayout.removeAllViews();

        // Set part image view.
        ImageView imageView = activity.findViewById(R.id.IVPieceSettings);
        imageView.setImageBitmap(selectedPiece.piece.getImage());

        // Create the settings view.
        ConfigurablePiece piece = (ConfigurablePiece) selectedPiece.piece;
        ViewGroup settingsView = (ViewGroup) piece.createPieceSettingsView(frameLayout);
        frameLayout.addView(settingsView);

        // All listeners below write into this one values object, and onUpdate passes it back to
        // the piece view.
        ContentValues settings = piece.getValues();

        // Updates the part.
        Runnable onUpdate = () -> {
            // A listener can still fire after the selection was cleared, for example during
            // teardown; in that case the update is skipped.
            if (selectedPiece == null)
                return;

            selectedPiece.update(null, null, settings);

            activity.render();
        };

        // Initialize settings views using the tag property.
        Stack<ViewGroup> stack = new Stack<>();
        // Depth-first walk of the settings view tree using an explicit stack; each ViewGroup found
        // is pushed and its children are examined in turn.
        stack.push(settingsView);

        while (!stack.isEmpty()) {
            ViewGroup viewGroup = stack.pop();

            final int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                View view = viewGroup.getChildAt(i);

                String tag = view.getTag() != null ? view.getTag().toString() : null;

                // Groups are pushed whatever their tag, so tagged widgets nested at any depth are
                // still found.
                if (view instanceof ViewGroup)
                    stack.push((ViewGroup) view);

                if (tag == null || !tag.startsWith("settings-"))
                    continue;

                // Tag format is "settings-key" or "settings-key|default". For
                // "settings-speed|0.5", parts[1] is "speed|0.5", giving key "speed" and default
                // "0.5". Text after a second hyphen is not part of the key.
                String[] parts = tag.split("\\-");
                String key = parts[1];

                String defaultValue = null;

                if (key.contains("|")) {
                    int pos = key.indexOf("|");
                    defaultValue = key.substring(pos + 1).trim();
                    key = key.substring(0, pos).trim();
                }

                // NumberPicker and ComboBox ignore the tag's default value and read the setting
                // directly.
                if (view instanceof NumberPicker) {
                    NumberPicker numberPicker = (NumberPicker) view;

                    // Each widget's initial value is set before its listener is attached, so this
                    // first value is not written back or rendered.
                    numberPicker.setValue(settings.getFloat(key));

                    final String settingKey = key;
                    numberPicker.setOnValueChangeListener((picker, newVal) -> {
                        settings.put(settingKey, newVal);

                        onUpdate.run();
                    });
                } else if (view instanceof ComboBox) {
                    ComboBox comboBox = (ComboBox) view;
                    comboBox.setSelectedPosition(settings.getInt(key));

                    final String settingKey = key;
                    comboBox.setOnItemSelectedListener(item -> {
                        settings.put(settingKey, item.id);

                        onUpdate.run();
                    });
                } else if (view instanceof EditText) {
                    EditText editText = (EditText) view;
                    // A missing key shows an empty field.
                    editText.setText(settings.getString(key, ""));

                    final String settingKey = key;
                    TextWatcher textWatcher = new TextWatcher() {

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence text, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // The trimmed text is stored and the piece is updated on every edit,
                            // not only when editing ends.
                            settings.put(settingKey, editable.toString().trim());

                            onUpdate.run();
                        }
                    };
                    editText.addTextChangedListener(textWatcher);
                } else if (view instanceof SeekBar) {
                    SeekBar seekBar = (SeekBar) view;
                    // The default is parsed as a float, so "|0.5" gives 0.5 and a tag without a
                    // default gives 0.
                    float def = defaultValue != null ? Float.parseFloat(defaultValue) : 0;
                    seekBar.setValue(settings.getFloat(key, def));

                    final String settingKey = key;
                    seekBar.setOnValueChangeListener((sb, newVal) -> {
                        settings.put(settingKey, sb.getValue());

                        onUpdate.run();
                    });
                } else if (view instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) view;
                    // The default is true only when the text parses as true; any other text, or no
                    // default, gives false.
                    boolean def = defaultValue != null && Boolean.parseBoolean(defaultValue);
                    checkBox.setChecked(settings.getBoolean(key, def));

                    final String settingKey = key;
                    checkBox.setOnCheckedChangeListener((checkBox1, isChecked) -> {
                        settings.put(settingKey, isChecked);

                        onUpdate.run();
                    });
                }
            }
        }

        // Show the settings window.
        activity.findViewById(R.id.LLPieceSettings).setVisibility(View.VISIBLE);
    }

    /**
     * Hide the piece settings.
     */
    private void hidePieceSettings() {
        // Removing the views drops the listeners bound in showPieceSettings along with the
        // widgets.
        FrameLayout frameLayout = activity.findViewById(R.id.FLPieceSettings);
        frameLayout.removeAllViews();

        activity.findViewById(R.id.LLPieceSettings).setVisibility(View.GONE);
    }
}
