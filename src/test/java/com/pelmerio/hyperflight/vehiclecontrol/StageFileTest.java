/*
 * Loads the first stage file and checks that the objects StageManager looks up are present. These
 * are a flag found by name prefix with geometry, the ground, decals with a material, a lighthouse
 * found by substring with a non-zero bounding radius, and water that is not fully transparent.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StageFileTest {

    @Test
    public void stageHoldsTheObjectsStageManagerLooksFor() {
        Object3D stage = (Object3D) JSONLoader.load(RuntimeEnvironment.getApplication(), "stages/stage-1.json");
        assertNotNull(stage.find("Flag", Object3D.FindMode.STARTS_WITH).getGeometry());
        assertNotNull(stage.find("Ground"));
        assertNotNull(stage.find("Decals").getMaterial());
        Object3D lighthouse = stage.find("LIGHTHOUSE", Object3D.FindMode.CONTAINS);
        assertNotNull(lighthouse.getMaterial());
        assertTrue(lighthouse.getGeometry().getBoundingRadius() > 0);
        Object3D water = stage.find("Water");
        assertTrue(water.getMaterial().getOpacity() > 0);

        // The height map StageManager reads: vertex x * 129 + z of a 129 x 129 terrain; the island stands above
        // the water and its border row lies under it.
        HeightfieldGeometry terrain = (HeightfieldGeometry) stage.find("Terrain").getGeometry();
        assertEquals(129, terrain.getWidth());
        assertEquals(129, terrain.getDepth());
        float[] vertices = terrain.vertices.array();
        // Each vertex holds three floats, so ×3 then +1 reads its y; 64 is the grid's centre and
        // 128 its last row.
        assertTrue(vertices[(64 * 129 + 64) * 3 + 1] > water.position.y);
        // Row 128, column 64 lies on the border, which must sit below the water level.
        assertTrue(vertices[(128 * 129 + 64) * 3 + 1] < water.position.y);
    }
}
