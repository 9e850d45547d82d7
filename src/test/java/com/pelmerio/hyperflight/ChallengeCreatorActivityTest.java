/*
 * Starts ChallengeCreatorActivity under Robolectric, draws one frame by calling the surface
 * callbacks by hand, then checks the scene the activity built. It checks a fog matching the clear
 * colour and ending at StageManager.FOG_END, the two named lights, and a stage whose Ground sits
 * at the water height of stage-1.json. It also checks a built ground program and a camera looking
 * the way the vehicle starts.
 */
package com.pelmerio.hyperflight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.hyperflight.vehiclecontrol.StageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChallengeCreatorActivityTest {

    @Test
    public void startsAndRendersTheLitStageWithFogAndTheGroundAtWaterHeightLookingTheWayTheVehicleStarts() {
        ChallengeCreatorActivity activity = Robolectric.buildActivity(ChallengeCreatorActivity.class).setup().get();
        GLRenderer renderer = activity.getRenderer();
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 480);
        renderer.onDrawFrame(null);

        Fog fog = activity.getScene().getFog();
        assertEquals(renderer.getClearColor(), fog.getColor());
        assertEquals(StageManager.FOG_END, fog.getEnd(), 0);
        assertTrue(activity.getScene().getChildByName("AmbientLight") instanceof Light);
        assertTrue(activity.getScene().getChildByName("PrimaryLight") instanceof Light);
        // The stage is found by position, as the third child of the scene.
        Object3D stage = activity.getScene().getChildren().get(2);
        assertNull(stage.find("Water"));
        // The scene's stage has no Water object, so the height is read from the stage file itself.
        float waterHeight = ((Object3D) JSONLoader.load(activity, "stages/stage-1.json")).find("Water").position.y;
        Object3D ground = stage.find("Ground");
        assertEquals(waterHeight, ground.position.y, 0);
        assertNotNull(ground.getMaterial()._program);

        StageManager stageManager = new StageManager(activity);
        stageManager.load();
        Vector3 start = new Vector3(0, 0, 1).applyQuaternion(stageManager.getStartQuaternion());
        Vector3 looking = activity.getActiveCamera().getWorldDirection().negate();
        // start has unit length as a turned unit vector, so a dot product of 1 with a unit-length
        // camera direction means both point the same way.
        assertEquals(1, looking.dot(start), 1e-4);
    }
}
