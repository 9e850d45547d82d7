/*
 * Checks that game options survive a round trip. Toggling sound off, picking a unit in the
 * ComboBox and pressing Done returns to the main menu and stores the choices in the shared
 * preferences named after the package. It also applies each sound group's state on the activity's
 * soundHandler. A second MainActivity built afterwards reads the stored choices back, both into
 * its sound handler and into the options page.
 */
package com.pelmerio.hyperflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.pelmerio.bricks3dengine.widget.ComboBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class PageGameOptionsTest {

    @Test
    public void doneStoresTheOptionsAndAppliesTheSoundGroups() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.BTGameOptions).performClick();
        // Starts from the units combo to find this page's root, since ids such as BTDone may
        // repeat on other pages.
        View page = Pages.of(activity, R.id.CBUnits);
        ToggleButton sound = page.findViewById(R.id.TBEnableSound);
        ToggleButton music = page.findViewById(R.id.TBEnableMusic);
        ComboBox units = page.findViewById(R.id.CBUnits);
        // These are the defaults when nothing is stored yet: both toggles on and METRIC units.
        assertTrue(sound.isChecked() && music.isChecked());
        assertEquals("METRIC", units.getSelectedItem().value);

        sound.performClick();
        units.performClick();
        ListView dropdown = (ListView) Shadows.shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Clicking the combo opens a popup window whose content is a ListView. Clicking position 2
        // picks the third unit, which is shown as "Nautical" and stored as "NAUTICAL".
        dropdown.performItemClick(null, 2, 2);
        assertEquals("Nautical", units.getText().toString());
        page.findViewById(R.id.BTDone).performClick();

        assertEquals(PageMainMenu.PAGE_INDEX, activity.getViewPager().getCurrentItem());
        // The preferences VehicleCreatorActivity reads.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // Each getBoolean default is the opposite of the expected value, so a missing key fails
        // the check.
        assertFalse(preferences.getBoolean("enable_sound", true));
        assertTrue(preferences.getBoolean("enable_music", false));
        assertEquals("NAUTICAL", preferences.getString("unit", null));
        // Only the effect group is turned off while the music group stays on, so each group is
        // applied separately.
        assertFalse(activity.soundHandler.isEnabled(MainActivity.EFFECT_SOUND_GROUP));
        assertTrue(activity.soundHandler.isEnabled(MainActivity.BACKGROUND_MUSIC_GROUP));

        // The next start reads them back.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The new activity has already applied the stored sound setting before its options page is
        // opened.
        assertFalse(next.soundHandler.isEnabled(MainActivity.EFFECT_SOUND_GROUP));
        next.findViewById(R.id.BTGameOptions).performClick();
        page = Pages.of(next, R.id.CBUnits);
        assertFalse(((ToggleButton) page.findViewById(R.id.TBEnableSound)).isChecked());
        assertEquals("NAUTICAL", ((ComboBox) page.findViewById(R.id.CBUnits)).getSelectedItem().value);
    }
}
