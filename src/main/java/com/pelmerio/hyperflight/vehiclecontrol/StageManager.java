/*
 * Loads a stage scene graph from a JSON asset, derives the vehicle's start pose from a flag
 * object, and dresses the scene for the selected weather with sky, fog, lights, an animated water
 * surface, optional rain and a lighthouse beacon. setName and setWeather must be called before
 * load or loadAsync, because both values are read while loading. load fills the container,
 * terrain, water and start fields and then sets the loaded flag. update and destroy do nothing
 * until that flag is set, and destroy clears it again. In the challenge creator only fog is
 * applied, and the stage's ground is lifted to the water level in place of a generated water
 * surface.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.SkyMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.material.WaterMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.particle.PrecipitationManager;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.MaterialBackground;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.hyperflight.BaseActivity;
import com.pelmerio.hyperflight.ChallengeCreatorActivity;
import com.pelmerio.hyperflight.R;

import java.util.concurrent.Executors;

public class StageManager {
    public static final short TERRAIN_ELEMENT_SIZE = 512;
    public static final int WORLD_SIZE = 196608;
    /**
     * Number of vertices along each side of the square terrain grid that getHeightMap reads.
     */
    public static final short TERRAIN_WIDTH = 129;
    /**
     * Distance where fog begins; it is full at FOG_END, and both load and createWorldEnvironment
     * pass these two values to Fog.
     */
    public static final int FOG_START = 60000;
    public static final int FOG_END = 80000;

    public enum Weather {SUNNY, SUNSET, NIGHT, RAINY}

    public final BaseActivity activity;
    /**
     * Selects the asset file: load reads stages/<name>.json, so the default opens
     * stages/stage-1.json.
     */
    private String name = "stage-1";
    private boolean loaded = false;
    private Weather weather = Weather.SUNNY;
    protected Object3D container;
    private Mesh terrainMesh;
    private WaterMesh waterMesh;
    private float waterHeight;
    protected Vector3 startPosition;
    protected Quaternion startQuaternion;
    private PrecipitationManager precipitationManager;

    public StageManager(BaseActivity activity) {
        this.activity = activity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Weather getWeather() {
        return weather;
    }

    public void setWeather(Weather weather) {
        this.weather = weather;
    }

    public Object3D load() {
        container = (Object3D) JSONLoader.load(activity, "stages/" + name + ".json");

        // Find flag and normalize position.
        Object3D flag = container.find("Flag", Object3D.FindMode.STARTS_WITH);
        // Half the flag's bounding-box height is taken off the copied position, so a flag at y 300
        // whose box is 40 high gives a start y of 280; the copy keeps the start independent of the
        // flag, which is removed below.
        startPosition = flag.position.clone();
        Geometry geometry = flag.getGeometry();
        Vector3 boundingBoxSize = geometry.computeBoundingBox().getSize();
        startPosition.y -= (boundingBoxSize.y / 2);

        // find flag direction.
        Vector3 lookAtPoint = new Vector3(1, 0, 0).applyQuaternion(flag.quaternion);
        // The flag's local +X axis, rotated into world space by the flag's orientation, becomes
        // the heading the start quaternion faces.
        startQuaternion = new Quaternion().lookAt(lookAtPoint);

        // Extract terrain mesh.
        terrainMesh = (Mesh) container.find("Terrain");

        // Remove flag
        flag.remove();

        // The stage's own water object supplies only a height and, through its material, a colour
        // and opacity; it is removed below and replaced by the generated WaterMesh, which is also
        // named Water.
        Object3D water = container.find("Water");
        waterHeight = water.position.y;
        if (!(activity instanceof ChallengeCreatorActivity)) {
            // Add the elements of the world environment, like water, lights, etc.
            Material material = water.getMaterial();
            createWorldEnvironment(material.getColor(), material.getOpacity());
        } else {
            // When the stage is loading in the challenge creator, only the fog is used from
            // the environment.
            int color = activity.getRenderer().getClearColor();
            // The fog colour matches the renderer's clear colour.
            activity.getScene().setFog(new Fog(color, FOG_START, FOG_END));
            // With no water mesh created in this mode, the Ground object is moved up to the water
            // height.
            container.find("Ground").position.y = waterHeight;
        }
        water.remove();

        // Scans all objects and configures them.
        container.forEach(object -> {
            // Runs before setupLighthouse, so the spotlight and sprite that method adds get no
            // cull distance index or shadow setting here.
            String name = object.getName();
            if (!name.equals("Terrain") && !name.equals("Ground") && !name.equals("Water")) {
                // The generated WaterMesh carries the name Water, so it is excluded from the cull
                // distance index just like the terrain and ground.
                object.setCullDistanceIndex(1);
            }
            // Decal objects get a transparent material and are the only ones not set to receive
            // shadows.
            if (name.equals("Decals")) {
                object.getMaterial().setTransparent(true);
            } else {
                object.setReceiveShadow(true);
            }
            return true;
        });

        // Setup lighthouse.
        setupLighthouse();

        // Set last, so update and destroy ignore a stage whose load has not finished or threw
        // part-way through.
        this.loaded = true;
        return container;
    }

    public void loadAsync(Callback<Object3D> callback) {
        // load runs on a new background thread, and the callback is invoked on that same thread,
        // not the caller's, once the container is ready; with a null callback the stage just
        // loads.
        Executors.newSingleThreadExecutor().execute(() -> {
            load();
            if (callback != null) {
                callback.call(container);
            }
        });
    }

    private void createWorldEnvironment(int waterColor, float waterOpacity) {
        final SkyMaterial skyMaterial = new SkyMaterial(activity);
        final Scene scene = activity.getScene();
        // The scene must already hold a HemisphereLight named PrimaryLight; its position later
        // serves as the sun position for both sky and water.
        final HemisphereLight primaryLight = (HemisphereLight) scene.getChildByName("PrimaryLight");

        // Reset the particle manager and adjust the sun position and the color of the sky and fog
        // depending on the weather of the challenge.
        precipitationManager = null;
        // Each weather sets a sky gradient of colours at matching stops; SUNNY changes no light or
        // sky colour and keeps the scene's existing light setup.
        int[] skyColors = null;
        float[] skyStops = null;
        int fogColor;
        // Wave height for the water mesh; only RAINY raises it, from 96 to 256.
        int waveHeight = 96;
        switch (weather) {
            case SUNNY: {
                skyColors = new int[]{0xffffff, 0x17cde5};
                skyStops = new float[]{0.5f, 0.6f};
                break;
            }
            case SUNSET: {
                skyColors = new int[]{0xff8a65, 0xfdd835, 0x00838f};
                skyStops = new float[]{0.5f, 0.525f, 0.6f};
                skyMaterial.setColor(0xfdd835);
                primaryLight.position.set(0.5f, 0.035f, 0.25f);
                primaryLight.setUpperColor(0xfdd835);
                primaryLight.setLowerColor(0x263238);
                break;
            }
            case NIGHT: {
                skyColors = new int[]{0x00444d, 0x101010};
                skyStops = new float[]{0.5f, 0.6f};
                skyMaterial.setNightMode(true);
                skyMaterial.setColor(0xd0d0d0);
                skyMaterial.setSunScale(0.00125f);
                primaryLight.position.set(0.5f, 0.0095f, 0.25f);
                primaryLight.setUpperColor(0x404040);
                primaryLight.setLowerColor(0x202020);
                ((Light) scene.getChildByName("AmbientLight")).setColor(0x404040);
                break;
            }
            case RAINY: {
                skyColors = new int[]{0xcfd8dc, 0xb0bec5};
                skyStops = new float[]{0.5f, 0.6f};
                skyMaterial.setColor(0xd0d0d0);
                skyMaterial.setCloudTexture(new Texture(activity, R.drawable.clouds_3));
                primaryLight.position.set(0.5f, 0.125f, 0.25f);
                primaryLight.setUpperColor(0x546e7a);
                primaryLight.setLowerColor(0x455a64);
                ((Light) scene.getChildByName("AmbientLight")).setColor(0x404040);
                // Only rainy weather creates a precipitation manager, and update renders it each
                // frame whenever it is present.
                precipitationManager = new PrecipitationManager(activity, PrecipitationManager.Type.RAIN);
                // Rain overrides the colour taken from the stage's water material but keeps that
                // material's opacity.
                waterColor = 0x78909c;
                waveHeight = 256;
                break;
            }
        }

        skyMaterial.setColors(skyColors, skyStops);
        skyMaterial.setSunPosition(primaryLight.position);
        scene.setBackground(new MaterialBackground(skyMaterial));

        // The fog colour is interpolated from the same colours and stops as the sky gradient, so
        // it follows the chosen weather.
        fogColor = ColorUtils.interpolate(skyColors, skyStops);
        scene.setFog(new Fog(fogColor, FOG_START, FOG_END));

        // Creates a water material with the color and opacity of the stage's water object.
        WaterMaterial waterMaterial = new WaterMaterial(activity, true);
        waterMaterial.setFaceCulling(Material.FaceCulling.NONE);
        waterMaterial.setColor(waterColor);
        waterMaterial.setTextureScale(32.0f);
        waterMaterial.setOpacity(waterOpacity);
        waterMaterial.setFoamStrength(0.004f);
        waterMaterial.setSunDirection(primaryLight.position);
        // The sun colour comes from the sky material, so SUNSET, NIGHT and RAINY reflect the
        // colour set on it above, and SUNNY the material's own default.
        waterMaterial.setSunColor(skyMaterial.getColor());
        waterMaterial.setFog(true);
        final GLRenderer renderer = activity.getRenderer();
        // The water plane is twice WORLD_SIZE, 393216 units, on a side.
        waterMesh = new WaterMesh(WORLD_SIZE * 2.0f, 128, waterMaterial, renderer);
        waterMesh.setWaveHeight(waveHeight);
        waterMesh.setName("Water");
        // Placed at the height read from the stage's water object before that object was removed.
        waterMesh.position.y = waterHeight;
        waterMesh.addIslandObject(this.container);
        waterMesh.addIslandObject(this.terrainMesh);
        this.container.addChild(waterMesh);
    }

    public void update(float deltaTime) {
        // Nothing runs before load completes; after that, the water, sky and rain are advanced or
        // drawn on every call.
        if (!loaded) return;
        waterMesh.update(deltaTime);

        Background background = activity.getScene().getBackground();
        // Only a SkyMaterial background is animated; any other kind of background is skipped.
        if (background instanceof MaterialBackground) {
            MaterialBackground materialBackground = (MaterialBackground) background;
            if (materialBackground.getMaterial() instanceof SkyMaterial) {
                ((SkyMaterial) materialBackground.getMaterial()).update(deltaTime);
            }
        }

        if (precipitationManager != null) {
            // Rain is drawn directly with the renderer rather than being added to the container.
            precipitationManager.render(activity.getRenderer());
        }
    }

    public Object3D getContainer() {
        return container;
    }

    public Mesh getTerrainMesh() {
        return terrainMesh;
    }

    public WaterMesh getWaterMesh() {
        return waterMesh;
    }

    public float getWaterHeight() {
        return waterHeight;
    }

    public void destroy() {
        if (!loaded) return;
        // Every object in the stage gets onDestroy before the container is detached; then the fog
        // is cleared and the background destroyed.
        container.forEach(object -> {
            object.onDestroy();
            return true;
        });
        Scene scene = activity.getScene();
        scene.setFog(null);
        scene.getBackground().onDestroy();
        this.container.remove();
        // Resetting the flag makes update skip, and makes a second destroy do nothing until the
        // stage is loaded again.
        this.loaded = false;
    }

    public float[][] getHeightMap() {
        // Terrain vertices are read as packed x, y, z triples from a 129 × 129 grid stored with x
        // as the outer index.
        float[] positions = terrainMesh.getGeometry().vertices.array();
        float[][] heightMap = new float[TERRAIN_WIDTH][TERRAIN_WIDTH];
        for (int z = 0; z < TERRAIN_WIDTH; z++) {
            for (int x = 0; x < TERRAIN_WIDTH; x++) {
                // Vertex (x, z) starts at (x × 129 + z) × 3 and its height is the next float; for
                // example, x 1 and z 2 give index 393, with the height at 394. The result is
                // indexed [z][x], and each height is truncated toward zero to a whole number.
                int index = (x * TERRAIN_WIDTH + z) * 3;
                heightMap[z][x] = (int) positions[index + 1];
            }
        }
        return heightMap;
    }

    public Vector3 getStartPosition() {
        return startPosition;
    }

    public Quaternion getStartQuaternion() {
        return startQuaternion;
    }

    /**
     * Setup lighthouse.
     */
    private void setupLighthouse() {
        // The stage must contain an object whose name contains LIGHTHOUSE; it is drawn half
        // transparent with render order 3, compared with 1 for the spotlight and 2 for the glow
        // sprite.
        Object3D lighthouse = container.find("LIGHTHOUSE", Object3D.FindMode.CONTAINS);
        Material material = lighthouse.getMaterial();
        lighthouse.setRenderOrder(3);
        material.setOpacity(0.5f);
        if (weather == Weather.NIGHT || weather == Weather.RAINY) {
            // Beam and glow are sized from the lighthouse's bounding radius: a radius of 10 gives
            // a 240 by 40 beam plane and a 70 by 70 sprite.
            float scale = lighthouse.getGeometry().getBoundingRadius();
            Material spotlightMaterial = new MeshMaterial(new Texture(activity, R.drawable.spotlight));
            spotlightMaterial.setOpacity(0.7f);
            spotlightMaterial.setFaceCulling(Material.FaceCulling.NONE);
            // Additive blending with depth writes off lets the beam brighten what lies behind it
            // without occluding later draws.
            spotlightMaterial.setBlending(Material.Blending.ADDITIVE);
            spotlightMaterial.setDepthWrite(false);
            Geometry spotlightGeometry = new PlaneGeometry(scale * 24, scale * 4);
            Mesh spotlightMesh = new Mesh(spotlightGeometry, spotlightMaterial);
            spotlightMesh.layers.unset(24);
            spotlightMesh.setRenderOrder(1);
            spotlightMesh.position.copy(lighthouse.position);
            this.container.addChild(spotlightMesh);

            SpriteMaterial spriteMaterial = new SpriteMaterial(new Texture(activity, R.drawable.shine)) {
                @Override
                public void onRender(GLRenderer renderer) {
                    super.onRender(renderer);
                    float time = renderer.clock.getElapsedTime();
                    // The glow pulses with a triangle wave driven by a quarter of the elapsed
                    // time, with its magnitude capped at 0.7 opacity.
                    opacity = Math.min(0.7f, Math.abs(SoundUtils.waveform(SoundUtils.Waveshape.TRIANGLE, time * 0.25f)));
                    // The beam turns about Y by half the frame's delta time on each render of this
                    // sprite, so it rotates only while the sprite is being drawn.
                    spotlightMesh.rotateY(renderer.clock.getDeltaTime() * 0.5f);
                }
            };
            spriteMaterial.setTransparent(true);
            spriteMaterial.setBlending(Material.Blending.ADDITIVE);
            spriteMaterial.setDepthWrite(false);
            Sprite sprite = new Sprite(spriteMaterial);
            sprite.setRenderOrder(2);
            sprite.setWidth(scale * 7);
            sprite.setHeight(scale * 7);
            sprite.position.copy(lighthouse.position);
            this.container.addChild(sprite);
        }
    }
}
