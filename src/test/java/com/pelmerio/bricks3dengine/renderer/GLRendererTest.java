/*
 * Builds a fogged scene with a red Phong mesh, a directional light and a perspective camera. It
 * then calls onSurfaceCreated, onSurfaceChanged and onDrawFrame once each, in the order a GL
 * thread would. After that one frame it checks the material's built program, the scene's lights
 * hash, that the geometry buffers no longer need uploading, and that the camera viewport follows
 * the surface size.
 */
package com.pelmerio.bricks3dengine.renderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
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
        scene.setFog(new Fog(0x808080, 10, 100));
        MeshPhongMaterial material = new MeshPhongMaterial(0xff0000);
        material.setFog(true);
        Mesh mesh = new Mesh(new BoxGeometry(1, 1, 1), material);
        scene.addChild(mesh);
        scene.addChild(new DirectionalLight(0xffffff, 0.8f));
        // 4 / 3f divides in float, giving about 1.333 instead of the integer result 1.
        PerspectiveCamera camera = new PerspectiveCamera(45, 4 / 3f, 0.1f, 100);
        camera.position.set(0, 0, 5);
        renderer.setCamera(camera);

        // The GL arguments are null, so this path must not read them.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 320, 240);
        renderer.onDrawFrame(null);

        assertNotNull(material._program);
        assertTrue(material._program.programId > 0);
        assertNotNull(material._program.materialUniforms);
        assertEquals("1_0_0_0", scene._lightsHash);
        IndexedGeometry geometry = (IndexedGeometry) mesh.getGeometry();
        // Each needs-update flag is false once the draw has uploaded that buffer.
        assertFalse(geometry.vertices.isNeedsUpdate());
        assertFalse(geometry.normals.isNeedsUpdate());
        assertFalse(geometry.indices.isNeedsUpdate());
        // The height comes from the 320 by 240 surface size passed to onSurfaceChanged.
        assertEquals(240, camera.viewport.height);
    }
}
