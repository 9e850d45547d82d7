package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;

/**
 * Renderer used to generate the shadow map.
 */
public class ShadowMapRenderer implements EventListeners.OnDestroyListener {
    public final Light light;
    public final Camera camera;

    protected GLRenderer renderer;
    protected final float[] matrix;
    protected RenderTarget map;

    private final int resolution;
    private final Vector3 direction = new Vector3();
    private final Vector3 offset = new Vector3();
    private float targetDistance = 0;
    private Object3D targetObject;
    private MaskMaterial maskMaterial;

    private boolean saveDepthTexture = false;
    protected ArrayAssoc<Object> data;

    /**
     * Creates a shadow map for a directional light.
     *
     * @param directionalLight The directional light.
     * @param resolution       The size of the shadow map in pixels.
     * @param shadowSize       The shadow size.
     * @param near             This plane defines the closest point to where the shadow should be used.
     * @param far              This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(DirectionalLight directionalLight, int resolution, float shadowSize, float near, float far) {
        this.matrix = Matrix4.getInstance();
        this.light = directionalLight;
        this.resolution = resolution;
        float half = shadowSize / 2;
        camera = new OrthographicCamera(-half, half, half, -half, near, far);
        init();
    }

    /**
     * Creates a shadow map for a hemisphere light.
     *
     * @param hemisphereLight The hemisphere light.
     * @param resolution      The size of the shadow map in pixels.
     * @param shadowSize      The shadow size.
     * @param near            This plane defines the closest point to where the shadow should be used.
     * @param far             This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(HemisphereLight hemisphereLight, int resolution, float shadowSize, float near, float far) {
        this.matrix = Matrix4.getInstance();
        this.light = hemisphereLight;
        this.resolution = resolution;
        float half = shadowSize / 2;
        camera = new OrthographicCamera(-half, half, half, -half, near, far);
        init();
    }

    /**
     * Creates a shadow map for a spot light.
     *
     * @param spotLight  The spot light.
     * @param resolution The size of the shadow map in pixels.
     * @param near       This plane defines the closest point to where the shadow should be used.
     * @param far        This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(SpotLight spotLight, int resolution, float near, float far) {
        this.matrix = Matrix4.getInstance();
        this.light = spotLight;
        this.resolution = resolution;
        float fov = Mathf.toDegrees(spotLight.getAngle());
        camera = new PerspectiveCamera(fov, 1, near, far);
        init();
    }

    /**
     * Creates a shadow map for a directional light.
     *
     * @param directionalLight The directional light.
     * @param shadowSize       The shadow size.
     * @param near             This plane defines the closest point to where the shadow should be used.
     * @param far              This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(DirectionalLight directionalLight, float shadowSize, float near, float far) {
        this(directionalLight, 512, shadowSize, near, far);
    }

    /**
     * Creates a shadow map for a hemisphere light.
     *
     * @param hemisphereLight The hemisphere light.
     * @param shadowSize      The shadow size.
     * @param near            This plane defines the closest point to where the shadow should be used.
     * @param far             This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(HemisphereLight hemisphereLight, float shadowSize, float near, float far) {
        this(hemisphereLight, 512, shadowSize, near, far);
    }

    /**
     * Creates a shadow map for a spot light.
     *
     * @param spotLight The spot light.
     * @param near      This plane defines the closest point to where the shadow should be used.
     * @param far       This plane defines the farthest point to where the shadow should be used.
     */
    public ShadowMapRenderer(SpotLight spotLight, float near, float far) {
        this(spotLight, 512, near, far);
    }

    /**
     * Initialize the shadow map.
     */
    private void init() {
        maskMaterial = new MaskMaterial();
        maskMaterial.setPolygonOffset(true);
        maskMaterial.setPolygonOffsetFactor(1.0f);
        maskMaterial.setColorWrite(false);
        maskMaterial.setFaceCulling(Material.FaceCulling.FRONT);

        map = new RenderTarget(resolution, resolution);
        map.setFilter(Filter.NEAREST);
        map.setUseColorBuffer(false);
        map.setDepthTexture(new DepthTexture(resolution, resolution));
    }

    /**
     * Renders the shadow map.
     *
     * @param scene The scene.
     */
    public void render(Scene scene) {
        if (light == null) return;

        boolean backgroundEnabled = renderer.isBackgroundEnabled();
        renderer.setBackgroundEnabled(false);

        int backgroundColor = renderer.getClearColor();
        renderer.setClearColor(Color.WHITE);
        scene.setOverrideMaterial(maskMaterial);
        light.updateMatrix();
        direction.setFromMatrixPosition(light.matrix).normalize();
        camera.quaternion.lookAt(direction, camera.up);

        if (targetObject != null) {
            if (targetDistance > 0) {
                offset.copy(direction).multiply(targetDistance);
            } else {
                offset.setFromMatrixPosition(light.matrix);
            }
            camera.position.copy(targetObject.position).add(offset);
        } else {
            camera.position.setFromMatrixPosition(light.matrix);
        }

        camera.updateMatrix();
        renderer.getTextureMatrix(camera, matrix);

        int cameraLayers = camera.layers.clear();
        camera.layers.set(29);
        renderer.drawFrame(scene, camera, map);
        camera.layers.setBits(cameraLayers);

        if (saveDepthTexture) {
            saveDepthTexture();
        }

        scene.setOverrideMaterial(null);
        renderer.setClearColor(backgroundColor);
        renderer.setBackgroundEnabled(backgroundEnabled);
    }

    public int getResolution() {
        return resolution;
    }

    /**
     * Gets the generated shadow map.
     *
     * @return The generated shadow map.
     */
    public RenderTarget getMap() {
        return map;
    }

    /**
     * Sets if the shadow map depth texture will be saved to the output bitmap.
     *
     * @param saveDepthTexture True to save the shadow map depth texture.
     */
    public void setSaveDepthTexture(boolean saveDepthTexture) {
        this.saveDepthTexture = saveDepthTexture;
    }

    public boolean isSaveDepthTexture() {
        return saveDepthTexture;
    }

    /**
     * Gets the output bitmap of the shadow map.
     *
     * @return The output bitmap of the shadow map.
     */
    public Bitmap getOutputBitmap() {
        return data != null ? (Bitmap) data.get("bitmap") : null;
    }

    /**
     * Saves the shadow map depth texture into the output bitmap.
     *
     * @see #setSaveDepthTexture(boolean).
     */
    private void saveDepthTexture() {
        if (!saveDepthTexture) return;
        if (data == null) {
            ShaderMaterial material = new ShaderMaterial("SceneMaterial");
            material.addUniform("sceneTexture", Uniform.Type.t, map.getDepthTexture());

            RenderTarget renderTarget = new RenderTarget(resolution, resolution);
            OrthographicCamera camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
            Quad quad = new Quad(material);
            Scene scene = new Scene();
            scene.addChild(quad);

            Bitmap bitmap = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);

            data = new ArrayAssoc<>();
            data.put("camera", camera);
            data.put("scene", scene);
            data.put("renderTarget", renderTarget);
            data.put("bitmap", bitmap);
        }

        renderer.drawFrame(
                (Scene) data.get("scene"),
                (Camera) data.get("camera"),
                (RenderTarget) data.get("renderTarget")
        );

        int[] pixels = renderer.getPixelsARGB(0, 0, resolution, resolution, true);
        Bitmap bitmap = (Bitmap) data.get("bitmap");
        bitmap.setPixels(pixels, 0, resolution, 0, 0, resolution, resolution);
    }

    /**
     * Sets the object to be used as the target of this shadow.
     * The shadow camera will be placed relative to the target object position.
     * If set to null the camera will use the light position.
     *
     * @param target The object to be used as the target of this shadow.
     */
    public void setTargetObject(Object3D target) {
        this.targetObject = target;
    }

    /**
     * Sets the distance from the target object at which the camera is positioned to take the shadow snapshot.
     * If not greater than 0 then the light position is used as the offset from the target object.
     */
    public void setTargetDistance(float distance) {
        this.targetDistance = distance;
    }

    public void onCompileShader(Defines defines) {
        if (light == null) return;

        defines.put("USE_SHADOW_MAP");
        defines.put("SHADOW_MAP_INV_SIZE", 1.0f / resolution);
    }

    @Override
    public void onDestroy() {
        if (map != null) {
            map.onDestroy();
            map = null;
        }

        // Depth texture output resources.
        if (data != null) {
            ((RenderTarget) data.get("renderTarget")).onDestroy();
            ((Bitmap) data.get("bitmap")).recycle();
            data = null;
        }

        renderer = null;
    }
}
