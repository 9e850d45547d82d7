/*
 * Options page that loads three saved preferences (sound, music and the unit system) into its
 * widgets and writes them back. onCreateView inflates the layout and fills the unit combo box,
 * onResume copies the stored values into the widgets, and onBTDoneClick saves the widget state,
 * passes the two flags to the activity's sound handler and goes back. Both paths use the keys
 * "enable_sound", "enable_music" and "unit", so they must stay in step.
 */
package com.pelmerio.hyperflight;

import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

public class PageGameOptions extends BasePage {
    public static final byte PAGE_INDEX = 1;

    public PageGameOptions(MainActivity activity) {
        super(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        rootView = (ViewGroup) inflater.inflate(R.layout.page_game_options, container, false);
        setTitle(R.string.options);
        setButtonsEventListeners();

        ComboBox comboUnits = rootView.findViewById(R.id.CBUnits);
        VehicleControl.Unit[] units = VehicleControl.Unit.values();
        // One item per VehicleControl.Unit constant, in declaration order; the label is the
        // constant's lowercased toString run through StringUtils.upperCaseWords, while the item
        // value keeps the unchanged toString, which is the form saved under "unit" and matched by
        // setSelectedItem in onResume.
        ComboBox.DropdownItem[] unitItems = new ComboBox.DropdownItem[units.length];
        for (int i = 0, length = units.length; i < length; i++) {
            String unitName = units[i].toString();
            unitItems[i] = new ComboBox.DropdownItem(StringUtils.upperCaseWords(unitName.toLowerCase()), unitName);
        }
        comboUnits.setItems(unitItems);

        rootView.findViewById(R.id.BTDone).setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    protected void onBTDoneClick() {
        SharedPreferences.Editor editor = activity.getPreferences().edit();

        ToggleButton TBEnableSound = rootView.findViewById(R.id.TBEnableSound);
        ToggleButton TBEnableMusic = rootView.findViewById(R.id.TBEnableMusic);
        ComboBox comboBox = rootView.findViewById(R.id.CBUnits);

        boolean enableSound = TBEnableSound.isChecked();
        boolean enableMusic = TBEnableMusic.isChecked();
        String selectedUnit = comboBox.getSelectedItem().value;

        editor.putBoolean("enable_sound", enableSound);
        editor.putBoolean("enable_music", enableMusic);
        editor.putString("unit", selectedUnit);
        editor.apply();

        activity.soundHandler.setEnabled((byte) 0, enableSound);
        activity.soundHandler.setEnabled((byte) 1, enableMusic);

        onBTBackClick();
    }

    @Override
    public void onResume() {
        // Depends on onCreateView having set rootView; missing preferences default to sound and
        // music on and the METRIC unit.
        SharedPreferences sp = activity.getPreferences();
        ToggleButton TBEnableSound = rootView.findViewById(R.id.TBEnableSound);
        ToggleButton TBEnableMusic = rootView.findViewById(R.id.TBEnableMusic);
        ComboBox comboBox = rootView.findViewById(R.id.CBUnits);

        TBEnableSound.setChecked(sp.getBoolean("enable_sound", true));
        TBEnableMusic.setChecked(sp.getBoolean("enable_music", true));
        comboBox.setSelectedItem(sp.getString("unit", VehicleControl.Unit.METRIC.toString()));
    }
}
