/*
 * Hosts the home screen: a sky background drawn through the GL view, a view pager of menu pages,
 * and a sound handler shared with those pages. onCreate sets up rendering, preferences, sounds and
 * the starting page, then counts launches in shared preferences. It then either asks for storage
 * permissions or, on certain launch counts, offers a rating dialog. Lifecycle callbacks pause,
 * resume and release sounds, and back presses step from sub-pages to the main menu.
 */
package com.pelmerio.hyperflight;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.postprocessing.PosterizePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.widget.HomeViewPager;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends BaseActivity {

    public static final boolean DEVELOPMENT_MODE = true;

    public static final int DEBUG_MODE = 0;

    public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

    /**
     * Sound group ids; onCreate switches each group on or off from its own preference.
     */
    public static final byte EFFECT_SOUND_GROUP = 0;

    public static final byte BACKGROUND_MUSIC_GROUP = 1;

    /**
     * True here, so PageChallengeSelect reads the bundled challenges resource; when false it reads
     * challenges.json from the FileManager root directory. Not final, so it can be changed at run
     * time.
     */
    public static boolean USE_CHALLENGES_PRODUCTION_JSON_FILE = DEVELOPMENT_MODE && true;

    public final SoundHandler soundHandler;

    private HomeViewPager viewPager;

    private SharedPreferences preferences;

    public MainActivity() {
        // Created in the constructor so the final field is set before any lifecycle callback runs.
        this.soundHandler = new SoundHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        MobileAds.initialize(this, initializationStatus -> {

        });
        createSkyBackground();

        // Preferences file named after the package and private to the app.
        this.preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        this.viewPager = this.findViewById(R.id.ViewPager);
        this.viewPager.setMainActivity(this);

        // Add sound resources.
        this.soundHandler.addSound("background_music", "sounds/background_music.ogg", true, true, true);
        this.soundHandler.addSound("menu_touch_button_1", "sounds/menu_touch_button_1.ogg", false);
        this.soundHandler.addSound("menu_touch_button_2", "sounds/menu_touch_button_2.ogg", false);
        this.soundHandler.addSound("open_window", "sounds/open_window.ogg", false);

        // Initialize sound system.
        this.soundHandler.setVolume("background_music", 0.6F);
        this.soundHandler.setGroup("background_music", BACKGROUND_MUSIC_GROUP);
        // Both groups default to enabled when the preference was never saved.
        this.soundHandler.setEnabled(EFFECT_SOUND_GROUP, this.preferences.getBoolean("enable_sound", true));
        this.soundHandler.setEnabled(BACKGROUND_MUSIC_GROUP, this.preferences.getBoolean("enable_music", true));
        // Runs only after every sound, volume and group has been set.
        this.soundHandler.init();

        // Show page.
        int currentItem = getIntent().getIntExtra("current_page", 0);
        // The page to open comes from the launching intent and defaults to index 0.
        this.viewPager.setCurrentItem(currentItem, false);

        int appUsedCount = this.preferences.getInt("app_used_count", 0);

        // Increase app used count.
        if (appUsedCount <= 100) {
            // Counting stops past 100: a stored 100 becomes 101 and is never raised again.
            appUsedCount++;
            this.preferences.edit()
                    .putInt("app_used_count", appUsedCount)
                    .apply();
        }

        // Ask to grant write permission access.
        if (!requestAppPermissions()) {
            // Ask to rate the app.
            if (appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100) {
                // Reached only on a launch where no permission request was sent and the count has
                // just become 10, 50 or 100; for example a stored 49 becomes 50 and shows the
                // prompt.
                ContentDialog.show(this, ContentDialog.Type.APP_RATING, R.string.msg_ask_to_rate_the_app);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
            // Only the first result is checked, which is WRITE_EXTERNAL_STORAGE in the order
            // requestAppPermissions uses; an empty result array also counts as denied.
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                AppUtils.showToast(this, R.string.msg_permission_denied_write_external_storage);
            }
        }
    }

    private boolean requestAppPermissions() {
        // && binds before ||, so no request is made when both permissions are held or when the API
        // level is 33 or higher; returns true only when a request was sent.
        if (hasWriteExternalStoragePermission() && hasReadExternalStoragePermission() || Build.VERSION.SDK_INT >= 33) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        }, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
        return true;
    }

    private boolean hasWriteExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasReadExternalStoragePermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void createSkyBackground() {
        GLView glView = this.findViewById(R.id.GLView);
        GLRenderer renderer = glView.getRenderer();
        SkyMaterial skyMaterial = new SkyMaterial(this);
        skyMaterial.setColors(new int[]{0xffffff, 0x17cde5}, new float[]{0.55F, 0.65F});
        skyMaterial.setCloudSpeed(0.004F);
        MaterialBackground materialBackground = new MaterialBackground(skyMaterial);
        renderer.getScene().setBackground(materialBackground);
        // Advances the sky each frame by twice the frame's delta time.
        renderer.setOnDrawFrameListener(clock -> skyMaterial.update(clock.getDeltaTime() * 2));
        // The camera is rebuilt on every surface change so its aspect ratio matches the new
        // viewport; it is created with 45, that aspect, 1 and 10000, then rotated 30 degrees about
        // X.
        renderer.setOnSurfaceChangedListener(viewport -> {
            Camera camera = new PerspectiveCamera(45, viewport.aspect(), 1, 10000);
            camera.rotateX(Mathf.toRadians(30));
            renderer.setCamera(camera);
        });
        renderer.getPostProcessManager().addPass(new PosterizePass(64));
        // Initialised only after the background, listeners and pass are set.
        glView.init();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.soundHandler != null) {
            this.soundHandler.pauseAll();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.soundHandler != null) {
            this.soundHandler.resumeAll();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.soundHandler != null) {
            this.soundHandler.onDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // From the main menu, back falls through to default handling; from options or challenge
        // select it returns to the main menu; on any other page it only plays the click sound.
        if (this.viewPager.getCurrentItem() == PageMainMenu.PAGE_INDEX) {
            super.onBackPressed();
        } else {
            this.soundHandler.play("menu_touch_button_1");
            switch (this.viewPager.getCurrentItem()) {
                case PageGameOptions.PAGE_INDEX:
                case PageChallengeSelect.PAGE_INDEX:
                    this.viewPager.setCurrentItem(PageMainMenu.PAGE_INDEX);
                    break;
            }
        }
    }

    public SharedPreferences getPreferences() {
        return this.preferences;
    }

    public ViewPager getViewPager() {
        return this.viewPager;
    }
}
