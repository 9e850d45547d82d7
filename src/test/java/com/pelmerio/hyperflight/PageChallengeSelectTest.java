/*
 * Tests MainActivity's challenge selection page. Challenges are read from the raw challenges
 * resource, or from the app's folder in development mode, and shown in pages of rows of
 * containers. Clicking a container opens a detail dialog whose accept starts
 * VehicleCreatorActivity with that challenge's index, and the arrows move between pages. The
 * helpers open the page, flatten its rows into one list of containers and read each container's
 * number. The second test switches the static MainActivity.USE_CHALLENGES_PRODUCTION_JSON_FILE and
 * puts it back in finally, because a static outlives the test.
 */
package com.pelmerio.hyperflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.hyperflight.file.FileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PageChallengeSelectTest {

    /**
     * Clicks the menu's challenges button and idles the main looper so work posted by the page
     * runs. It then returns the page root found from the content list.
     */
    private static View openChallengesPage(MainActivity activity) {
        activity.findViewById(R.id.BTChallenges).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Pages.of(activity, R.id.LLContentList);
    }

    /** The challenge containers of the page shown, in rows. */
    private static List<View> shownContainers(View page) {
        // The content list's first child is the page shown. Its children are rows and each row's
        // children are containers, so the two loops handle a short last page as well: 12
        // challenges leave 2 containers on page 3.
        ViewGroup shown = (ViewGroup) ((ViewGroup) page.findViewById(R.id.LLContentList)).getChildAt(0);
        List<View> containers = new ArrayList<>();
        for (int row = 0; row < shown.getChildCount(); row++) {
            ViewGroup rowGroup = (ViewGroup) shown.getChildAt(row);
            for (int i = 0; i < rowGroup.getChildCount(); i++) {
                containers.add(rowGroup.getChildAt(i));
            }
        }
        return containers;
    }

    /**
     * Reads the number as the page formats it, zero padded to two digits, for example "05" for the
     * fifth challenge.
     */
    private static String number(View container) {
        return ((TextView) container.findViewById(R.id.TVNumber)).getText().toString();
    }

    @Test
    public void aChallengeOpensItsDetailAndAcceptStartsTheCreatorWithIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View page = openChallengesPage(activity);
        JSONArray challenges = new JSONArray(FileUtils.readString(activity, R.raw.challenges));
        // The raw resource holds 5 challenges, which fill exactly one page, so container 4 matches
        // JSON entry 4.
        assertEquals(5, challenges.length());
        List<View> containers = shownContainers(page);
        assertEquals(5, containers.size());
        View last = containers.get(4);
        assertEquals("05", number(last));
        JSONObject challenge = challenges.getJSONObject(4);
        // Both the icon and the description are found by "challenge_" plus the category; the
        // description's string name is lowercased first.
        String category = "challenge_" + challenge.getString("category");
        int iconId = ImageUtils.getImageResourceId(activity, category);
        // getCreatedFromResId gives the resource a drawable was loaded from, so the images are
        // compared by resource id.
        assertEquals(iconId, shadowOf(((ImageView) last.findViewById(R.id.IVIcon)).getDrawable()).getCreatedFromResId());

        last.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.TVTitle);
        assertEquals(activity.getString(R.string.challenge) + " 05", title.getText().toString());
        // Legible: the theme's light text on its dark floating background, not on AppCompat's untinted white one.
        int background = ((ColorDrawable) dialog.getWindow().getDecorView().getBackground()).getColor();
        // Comparing luminances checks the text is lighter than the dialog's window background.
        assertTrue(Color.luminance(background) < Color.luminance(title.getCurrentTextColor()));
        // Targets shows the number of entries in the challenge's elements array, and the time
        // limit shows the raw string value.
        assertEquals(String.valueOf(challenge.getJSONArray("elements").length()), ((TextView) dialog.findViewById(R.id.TVTargets)).getText().toString());
        assertEquals(challenge.getString("time_limit"), ((TextView) dialog.findViewById(R.id.TVTimeLimit)).getText().toString());
        int descriptionId = activity.getResources().getIdentifier(category.toLowerCase(Locale.ENGLISH), "string", activity.getPackageName());
        assertEquals(activity.getString(descriptionId), ((TextView) dialog.findViewById(R.id.TVDescription)).getText().toString());
        assertEquals(iconId, shadowOf(((ImageView) dialog.findViewById(R.id.IVIcon)).getDrawable()).getCreatedFromResId());
        int weatherId = ImageUtils.getImageResourceId(activity, "weather_" + challenge.getString("weather"));
        assertEquals(weatherId, shadowOf(((ImageView) dialog.findViewById(R.id.IVWeather)).getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.BTAccept).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleCreatorActivity.class.getName(), intent.getComponent().getClassName());
        // The index is zero based: container "05" is sent as 4. The -1 default would show up if
        // the extra were missing.
        assertEquals(4, intent.getIntExtra("challenge_index", -1));

        // The challenge creator button on the same page starts ChallengeCreatorActivity instead.
        page.findViewById(R.id.BTChallengeCreator).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChallengeCreatorActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void challengesComeInPagesOfFiveThroughTheArrows() throws Exception {
        // In development mode the page reads challenges.json from the app's folder: 12 challenges make 3 pages.
        JSONArray raw = new JSONArray(FileUtils.readString(RuntimeEnvironment.getApplication(), R.raw.challenges));
        // Builds 12 entries by cycling through the raw challenges with i % length. With 5 raw
        // entries, entries 5 to 9 and 10 to 11 repeat 0 to 4 and 0 to 1.
        JSONArray twelve = new JSONArray();
        for (int i = 0; i < 12; i++) {
            twelve.put(raw.getJSONObject(i % raw.length()));
        }
        File file = new File(FileManager.getRootDir(RuntimeEnvironment.getApplication()), "challenges.json");
        // The file is written before the activity is built, so the page finds it when it fills
        // itself.
        assertTrue(FileUtils.writeString(file, twelve.toString()));
        // Makes the page read the app's folder. The finally block below restores the flag for
        // other tests in the same JVM.
        MainActivity.USE_CHALLENGES_PRODUCTION_JSON_FILE = false;
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View page = openChallengesPage(activity);
            View left = page.findViewById(R.id.IVArrowLeft);
            View right = page.findViewById(R.id.IVArrowRight);
            // 12 challenges at 5 per page need ceil(12 / 5) = 3 page indicators.
            assertEquals(3, ((ViewGroup) page.findViewById(R.id.LLPageIndicators)).getChildCount());
            // The first page shows 01 to 05 with the left arrow hidden.
            assertPage(page, "01", 5, View.GONE, View.VISIBLE);

            right.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // One right click moves to the second page, which starts at 06, with both arrows
            // visible.
            assertPage(page, "06", 5, View.VISIBLE, View.VISIBLE);
            right.performClick();
            // The second click reaches page 3. The third is ignored there and does not wrap
            // around.
            right.performClick(); // past the last page: stays there
            shadowOf(Looper.getMainLooper()).idle();
            // The last page holds 12 − 10 = 2 challenges starting at "11", and its right arrow is
            // hidden.
            assertPage(page, "11", 2, View.VISIBLE, View.GONE);
            // Indicator 2, the third, shows the active drawable while page 3 is shown.
            assertEquals(R.drawable.page_indicator_active, shadowOf(((ImageView) ((ViewGroup)
                    page.findViewById(R.id.LLPageIndicators)).getChildAt(2)).getDrawable()).getCreatedFromResId());

            // Two left clicks reach page 1 and the third is ignored there, so the page ends back
            // at 01.
            for (int i = 0; i < 3; i++) {
                left.performClick();
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertPage(page, "01", 5, View.GONE, View.VISIBLE);
        } finally {
            MainActivity.USE_CHALLENGES_PRODUCTION_JSON_FILE = true;
        }
    }

    /**
     * Checks one page: the number of containers, the first container's number and the visibility
     * of each arrow.
     */
    private static void assertPage(View page, String first, int count, int left, int right) {
        List<View> containers = shownContainers(page);
        assertEquals(count, containers.size());
        assertEquals(first, number(containers.get(0)));
        assertEquals(left, page.findViewById(R.id.IVArrowLeft).getVisibility());
        assertEquals(right, page.findViewById(R.id.IVArrowRight).getVisibility());
    }
}
