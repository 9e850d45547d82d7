/*
 * Simulates a water surface as a mesh whose vertex heights come from a sum of sine waves, or as a
 * flat plane when no waves are given. When foam is enabled on the material, two depth render
 * targets are created once and their depth textures are handed to the material. Each update
 * renders both depth passes, then advances the material and the elapsed time that the height
 * function reads. Callers can query the water level and surface normal at world x and z.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;

import java.util.ArrayList;

public class WaterMesh extends Mesh {
    private GLRenderer renderer;
    private RenderTarget depthRenderTarget1;
    private RenderTarget depthRenderTarget2;
    private final MaskMaterial maskMaterial;
    private final float size;
    private float elapsedTime = 0.0f;
    private float waveHeight = 1.0f;
    /**
     * Null selects the flat plane, and getWaterLevel and getWaterNormal then return 0 and straight
     * up.
     */
    private final Wave[] waves;
    /**
     * Objects drawn into both foam depth passes; they sit on layer 28 only while those passes run.
     */
    private final ArrayList<Object3D> islandObjects = new ArrayList<>();

    public WaterMesh(float size, WaterMaterial material, GLRenderer renderer) {
        this(size, 64, material, renderer);
    }

    public WaterMesh(float size, int subdivisions, WaterMaterial material, GLRenderer renderer) {
        // The multipliers scale with subdivisions: with the default 64 they are 64, 160 and 224,
        // so finer grids get more crests across the surface.
        this(size, subdivisions, material, renderer, new Wave[]{
                new Wave(1f * subdivisions, 1.0f, new Vector2(1.0f, 0.0f)),
                new Wave(2.5f * subdivisions, 1.5f, new Vector2(0.0f, 1.0f)),
                new Wave(3.5f * subdivisions, 0.5f, new Vector2(1.0f, 1.0f))});
    }

    public WaterMesh(float size, int subdivisions, WaterMaterial material, GLRenderer renderer, Wave[] waves) {
        super();
        this.renderer = renderer;
        this.material = material;
        this.size = size;
        this.waves = waves;
        layers.unset(24);
        material.setWaves(waves);

        if (waves != null) {
            // One more vertex than cells per side, so 64 subdivisions of size 100 give 65 by 65
            // samples spaced 1.5625 apart.
            int vertexUnit = subdivisions + 1;
            float[][] value = new float[vertexUnit][vertexUnit];
            // h averages the summed sines into [-1,1], which is scaled by waveHeight and lifted by
            // waveHeight, so each sample lies between 0 and twice waveHeight.
            float h = 1.0f / waves.length;
            geometry = new HeightfieldGeometry(value, size / subdivisions, false) {
                @Override
                public float getHeightAt(int x, int y) {
                    float waveHeight = 0.0f;
                    // Grid indices are normalised by the geometry's width and depth, with y
                    // feeding the first wave coordinate and x the second.
                    float scaleH = (float) y / width;
                    float scaleV = (float) x / depth;

                    for (Wave wave : waves) {
                        waveHeight += wave.getHeightAt(scaleH, scaleV, WaterMesh.this.elapsedTime);
                    }

                    return h * waveHeight * WaterMesh.this.waveHeight + WaterMesh.this.waveHeight;
                }
            };

            drawMode = DrawMode.TRIANGLE_STRIP;
        } else {
            geometry = new PlaneGeometry(size, size, 4, 4).rotateX((float) -Math.PI / 2);
        }

        maskMaterial = new MaskMaterial();
        // The mask writes only depth, which is all the foam targets hold.
        maskMaterial.setColorWrite(false);

        createDepthTextures();
    }

    private void createDepthTextures() {
        WaterMaterial material = (WaterMaterial) this.material;

        // Without foam no targets exist, and renderDepthTextures returns at once.
        if (material.isEnableFoam()) {
            int width = 512;
            int height = 512;

            depthRenderTarget1 = new RenderTarget(width, height);
            depthRenderTarget1.setFilter(Filter.NEAREST);
            depthRenderTarget1.setUseColorBuffer(false);
            depthRenderTarget1.setDepthTexture(new DepthTexture(width, height));
            material.setDepthTexture1(depthRenderTarget1.getDepthTexture());

            depthRenderTarget2 = new RenderTarget(width, height);
            depthRenderTarget2.setFilter(Filter.NEAREST);
            depthRenderTarget2.setUseColorBuffer(false);
            depthRenderTarget2.setDepthTexture(new DepthTexture(width, height));
            material.setDepthTexture2(depthRenderTarget2.getDepthTexture());
        }
    }

    public float getWaterLevel(float x, float z) {
        if (waves == null) return 0.0f;

        float halfSize = this.size * 0.5f;

        // The water covers a square of side size centred on position; with size 10 at x = 5, x
        // from 0 to 10 is inside, and any point outside reads as level 0.
        if (x < position.x - halfSize ||
                x > position.x + halfSize ||
                z < position.z - halfSize ||
                z > position.z + halfSize) return 0.0f;

        return ((HeightfieldGeometry) geometry).helper.getInterpolatedHeightAt(x, z) +
                position.y;
    }

    public void getWaterNormal(float x, float z, Vector3 dest) {
        if (waves == null) {
            dest.set(0, 1, 0);
            return;
        }

        ((HeightfieldGeometry) geometry).helper.getNormalAt(x, z, dest);
    }

    public void addIslandObject(Object3D object) {
        islandObjects.add(object);
    }

    private void renderDepthTextures() {
        if (depthRenderTarget1 == null || depthRenderTarget2 == null) return;

        Scene scene = renderer.getScene();
        Camera camera = renderer.getCamera();

        // Background and clear colour are saved here and restored at the end, so the main frame is
        // unchanged.
        boolean backgroundEnabled = renderer.isBackgroundEnabled();
        renderer.setBackgroundEnabled(false);

        int clearColor = renderer.getClearColor();
        renderer.setClearColor(0xff000000);
        scene.setOverrideMaterial(maskMaterial);

        // layer 28 holds the objects drawn into the depth textures
        for (Object3D object : islandObjects) {
            object.layers.set(28);
        }

        // clear returns the previous layer bits, which setBits restores later; seeing only layer
        // 28, the first pass holds just the island objects.
        int cameraLayers = camera.layers.clear();
        camera.layers.set(28);
        renderer.drawFrame(scene, camera, depthRenderTarget1);

        // Adding the water itself to layer 28 makes the second target hold islands and water
        // together; the water material's colour writes are off for this pass.
        layers.set(28);
        material.setColorWrite(false);
        renderer.drawFrame(scene, camera, depthRenderTarget2);

        layers.unset(28);
        material.setColorWrite(true);

        for (Object3D object : islandObjects) {
            object.layers.unset(28);
        }

        camera.layers.setBits(cameraLayers);
        renderer.setClearColor(clearColor);
        renderer.setBackgroundEnabled(backgroundEnabled);
        // Clearing the override lets the main frame draw each object with its own material.
        scene.setOverrideMaterial(null);
    }

    /**
     * Synchronized so depth passes and time steps from different threads don't interleave; it does
     * nothing once onDestroy has nulled the renderer.
     */
    public synchronized void update(float deltaTime) {
        if (renderer == null) return;

        renderDepthTextures();

        ((WaterMaterial) material).update(deltaTime);
        elapsedTime += deltaTime;
    }

    @Override
    public void setMaterial(Material material) {
        // Ignored: the material is fixed by the constructor
    }

    @Override
    public void setGeometry(Geometry geometry) {
        // Ignored: the geometry is fixed by the constructor
    }

    public float getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(float waveHeight) {
        ((WaterMaterial) material).setWaveHeight(waveHeight);
        this.waveHeight = waveHeight;
    }

    @Override
    public void onDestroy() {
        renderer = null;

        if (depthRenderTarget1 != null && depthRenderTarget2 != null) {
            depthRenderTarget1.onDestroy();
            depthRenderTarget2.onDestroy();
            depthRenderTarget1 = null;
            depthRenderTarget2 = null;
        }

        material.onDestroy();
        geometry.onDestroy();

        geometry = null;
    }

    public Wave[] getWaves() {
        return waves;
    }

    public float getElapsedTime() {
        return elapsedTime;
    }

    public static class Wave {
        public final float wavelength;
        public final float speed;
        public final Vector2 direction;

        public Wave(float wavelength, float speed, Vector2 direction) {
            this.wavelength = wavelength;
            this.speed = speed;
            this.direction = direction;
        }

        public float getHeightAt(float x, float z, float elapsedTime) {
            // The direction's dot product with the normalised position is multiplied by wavelength
            // and shifted by elapsedTime times speed: direction (1,0), x 0.5, wavelength 64 and
            // time 0 give sin(32).
            return (float) Math.sin(this.direction.dot(x, z) * wavelength + elapsedTime * speed);
        }

    }

}
