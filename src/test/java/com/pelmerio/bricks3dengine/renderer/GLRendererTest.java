/*
 * Robolectric tests that drive GLRenderer the way the GL thread does, calling onSurfaceCreated,
 * then onSurfaceChanged, then onDrawFrame with null GL objects. They check what a frame leaves
 * behind: a built program, the lights hash, uploaded buffers and the viewport size. They also
 * check that the shadow pass keeps the background flag, and how MultiMaterial assigns materials
 * when a geometry gains a group.
 */
package com.pelmerio.bricks3dengine.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GLRendererTest {

    // Robolectric's GLES20 draws nothing: what shows is the program built from the shipped shaders,
    // the light collected, and the mesh's buffers uploaded when it was drawn.
    @Test
    public void drawsAFrameOfALitMeshAsTheGLThreadWould() {
        GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        Scene scene = renderer.getScene();
        // Fog is set on both the scene and the material, so the frame draws a fogged material.
        scene.setFog(new Fog(0x808080, 10, 100));
        MeshPhongMaterial material = new MeshPhongMaterial(0xff0000);
        material.setFog(true);
        Mesh mesh = new Mesh(new BoxGeometry(1, 1, 1), material);
        scene.addChild(mesh);
        scene.addChild(new DirectionalLight(0xffffff, 0.8f));
        PerspectiveCamera camera = new PerspectiveCamera(45, 4 / 3f, 0.1f, 100);
        camera.position.set(0, 0, 5);
        renderer.setCamera(camera);

        // The calls follow the GLSurfaceView.Renderer order; drawing needs the surface to exist
        // and its size to be known.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);

        assertNotNull(material._program);
        // A positive id shows a program was created from the shipped shaders.
        assertTrue(material._program.programId > 0);
        assertNotNull(material._program.materialUniforms);
        // This is the hash expected for a scene with just the one directional light.
        assertEquals("1_0_0_0", scene._lightsHash);
        IndexedGeometry geometry = (IndexedGeometry) mesh.getGeometry();
        // The flags are cleared once the buffers are uploaded, so all three being false shows the
        // draw sent the box to the GPU.
        assertFalse(geometry.vertices.isNeedsUpdate());
        assertFalse(geometry.normals.isNeedsUpdate());
        assertFalse(geometry.indices.isNeedsUpdate());
        // The viewport takes its height from the 240 passed to onSurfaceChanged.
        assertEquals(240, camera.viewport.height);
    }

    @Test
    public void shadowPassLeavesTheBackgroundAsTheApplicationSetIt() {
        GLRenderer renderer = new GLRenderer(RuntimeEnvironment.getApplication());
        DirectionalLight light = new DirectionalLight(0xffffff, 0.8f);
        renderer.getScene().addChild(light);
        renderer.setCamera(new PerspectiveCamera(45, 1, 0.1f, 100));
        renderer.setShadowMapRenderer(new ShadowMapRenderer(light, 64, 10, 0.1f, 100));
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 64, 64);

        // The background is turned off only after setup, so the value the frame must keep is the
        // application's.
        renderer.setBackgroundEnabled(false);
        renderer.onDrawFrame(null);

        // The shadow pass may change the background while it draws, but it must put back the value
        // the application set.
        assertFalse(renderer.isBackgroundEnabled());
    }

    // A piece whose new size brings a group its old geometry lacked, as PieceView updates it.
    @Test
    public void multiMaterialGivesAGroupNewToTheGeometryTheLastMaterial() {
        BoxGeometry before = new BoxGeometry(1, 1, 1);
        // Before the update, every vertex is in group 0.
        before.setGroups(0);
        MeshPhongMaterial red = new MeshPhongMaterial(0xff0000);
        MultiMaterial material = MultiMaterial.createFromGeometry(before, red, new MeshPhongMaterial(0x0000ff));
        BoxGeometry after = new BoxGeometry(2, 1, 1);
        // One group entry per vertex, all 0 to start with.
        float[] groups = new float[after.vertices.count()];
        // The last four vertices move to group 1, which the old geometry did not have.
        groups[groups.length - 1] = groups[groups.length - 2] = groups[groups.length - 3] = groups[groups.length - 4] = 1;
        after.setGroups(groups);

        material.updateFromGeometry(after);

        // Group 1 is expected to get the red material, the one given for group 0, not the blue
        // one.
        assertSame(red, material.get(1));
        assertFalse(material.isTransparent());
    }
}
