/*
 * Drives MainActivity under Robolectric as a device would. The first test builds the activity and
 * calls its GL renderer's surface and frame callbacks by hand, since no GL thread runs them here.
 * It then checks the camera, the sky background and the posterize post-process material, which
 * must each have a built program. The second test clicks the menu buttons and checks the
 * ViewPager's current page, the intent that gets started, and that back on the main menu finishes
 * the activity. Each test builds its own activity, so the tests share no state.
 */
package com.pelmerio.hyperflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheMainMenuOverTheSkyThroughThePosterizePass() {
        // setup() runs create, start and resume, so the view pager and its pages exist before the
        // first assertion.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(PageMainMenu.PAGE_INDEX, activity.getViewPager().getCurrentItem());
        assertNotNull(activity.findViewById(R.id.BTStartGame));

        GLRenderer renderer = ((GLView) activity.findViewById(R.id.GLView)).getRenderer();
        // The callbacks go in the order a device uses: created, then changed with the surface
        // size, then one drawn frame. The programs asserted below are only checked after that
        // frame.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);

        assertTrue(renderer.getCamera() instanceof PerspectiveCamera);
        Material sky = ((MaterialBackground) renderer.getScene().getBackground()).getMaterial();
        assertTrue(sky instanceof SkyMaterial);
        // A non-null _program shows that the sky's shader was built while the frame above was
        // drawn.
        assertNotNull(sky._program);
        // The scene went to the screen through the posterize pass's quad.
        ShaderMaterial posterize = (ShaderMaterial) renderer.getPostProcessManager().quad.getMaterial();
        assertNotNull(posterize.uniform("LUT"));
        assertNotNull(posterize._program);
    }

    @Test
    public void menuButtonsOpenThePagesAndBackReturnsToTheMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager viewPager = activity.getViewPager();

        activity.findViewById(R.id.BTGameOptions).performClick();
        assertEquals(PageGameOptions.PAGE_INDEX, viewPager.getCurrentItem());
        activity.onBackPressed();
        assertEquals(PageMainMenu.PAGE_INDEX, viewPager.getCurrentItem());

        activity.findViewById(R.id.BTChallenges).performClick();
        assertEquals(PageChallengeSelect.PAGE_INDEX, viewPager.getCurrentItem());
        // Several pages share the BTBack id, so Pages.of first walks up from the content list to
        // the challenge page's root, making sure it is that page's back button that gets clicked.
        Pages.of(activity, R.id.LLContentList).findViewById(R.id.BTBack).performClick();
        assertEquals(PageMainMenu.PAGE_INDEX, viewPager.getCurrentItem());

        activity.findViewById(R.id.BTStartGame).performClick();
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VehicleCreatorActivity.class.getName(), intent.getComponent().getClassName());
        // Starting from the menu carries no challenge_index extra, unlike accepting a challenge on
        // the challenge page.
        assertFalse(intent.hasExtra("challenge_index"));

        assertFalse(activity.isFinishing());
        // Back on a sub page returned to the menu, while back on the main menu page finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
