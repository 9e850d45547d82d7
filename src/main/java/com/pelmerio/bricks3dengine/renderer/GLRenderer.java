/*
 * Renders a scene graph with OpenGL ES on the GLSurfaceView thread, one frame per onDrawFrame
 * call. Each frame ticks the clock, runs queued begin-frame tasks and the frame listener, and
 * renders the shadow map if there is one. It then either hands off to post-processing or calls
 * drawFrame. drawFrame sorts visible objects into opaque objects, transparent objects and lights,
 * then draws the background, the opaque objects and the transparent ones. Per object, a program is
 * cached by material and lights, and the cached current program, geometry and framebuffer let
 * repeated GL calls be skipped until resetState clears them.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.InterleavedFloatArrayBuffer;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.ShaderMaterialUniforms;
import com.pelmerio.bricks3dengine.scene.Background;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.FrameRating;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the GLSurfaceView renderer. The synchronized setters share a lock with onDrawFrame, so a
 * scene, camera or shadow renderer swapped from another thread takes effect only between frames.
 */
public class GLRenderer implements GLSurfaceView.Renderer, EventListeners.OnDestroyListener {
    protected final Context context;
    public final Clock clock = new Clock();
    public final Viewport viewport = new Viewport();
    public final GLState state = new GLState();
    public final GLTextures textures = new GLTextures();
    public final GLLights lights = new GLLights();

    private Scene scene = new Scene();
    private Camera camera;
    /**
     * Index 0 is the default frustum, which gets no cull distance here. Each addCullDistance
     * appends another frustum, and objects pick one through getCullDistanceIndex.
     */
    private final List<Frustum> frustums = new ArrayList<>(Collections.singletonList(new Frustum()));
    private boolean backgroundEnabled = true;
    private int clearColor = Color.WHITE;
    /**
     * Compiled programs, keyed by the material hash joined with the light setup hash.
     */
    private final ArrayAssoc<GLProgram> programs = new ArrayAssoc<>();
    /**
     * Filled by collectObjects during a frame and emptied by renderObjects at its end.
     */
    private final ArrayList<Object3D> opaqueObjects = new ArrayList<>();
    /**
     * Lets other threads post work to the GL thread. Each queue is guarded by its own monitor
     * rather than the renderer lock.
     */
    private final ArrayDeque<Runnable> onBeginDrawFrameQueue = new ArrayDeque<>();
    private final ArrayDeque<Runnable> onEndDrawFrameQueue = new ArrayDeque<>();
    private FrameRating frameRating;

    /**
     * -1 means no geometry has had its attributes bound since the last resetState.
     */
    private int currentGeometryId = -1;
    /**
     * 0 is the default window framebuffer.
     */
    private int currentFramebuffer = 0;
    protected GLProgram currentProgram;
    private GLProgram currentGeometryProgram;
    private OnDrawFrameListener onDrawFrameListener;
    public interface OnDrawFrameListener {
        void onDrawFrame(Clock clock);
    }
    private OnSurfaceChangedListener onSurfaceChangedListener;
    public interface OnSurfaceChangedListener {
        void onSurfaceChanged(Viewport viewport);
    }
    private final SpriteRenderer spriteRenderer = new SpriteRenderer(this);
    protected final TransparentObjectsRenderer transparentObjectsRenderer = new TransparentObjectsRenderer(this);
    protected RenderTarget currentRenderTarget;
    private ShadowMapRenderer shadowMapRenderer;
    protected final PostProcessManager postProcessManager = new PostProcessManager(this);
    protected final Vector3 cameraPosition = new Vector3();
    /**
     * Scratch matrix that is reused for each model-view upload and by the one-argument
     * getTextureMatrix.
     */
    protected final float[] tmpMatrix = Matrix4.getInstance();

    public GLRenderer(Context context) {
        this.context = context;
    }

    /**
     * Non-positive distances are ignored. The new frustum's index is the list size before the add,
     * so the first call creates index 1, which objects then use as their cull distance index.
     */
    public synchronized void addCullDistance(float cullDistance) {
        if (cullDistance <= 0) {
            return;
        }
        Frustum frustum = new Frustum();
        frustum.setCullDistance(cullDistance);
        frustums.add(frustum);
    }

    /**
     * Out-of-range indices, including negative ones, fall back to the default frustum at index 0
     * instead of throwing.
     */
    public Frustum getFrustumAt(int index) {
        return index >= 0 && index < frustums.size() ? frustums.get(index) : frustums.get(0);
    }

    public int getClearColor() {
        return clearColor;
    }

    public void setClearColor(int clearColor) {
        this.clearColor = clearColor;
    }

    public void setOnDrawFrameListener(OnDrawFrameListener onDrawFrameListener) {
        this.onDrawFrameListener = onDrawFrameListener;
    }

    public void runOnEndDrawFrame(Runnable runnable) {
        synchronized (onEndDrawFrameQueue) {
            onEndDrawFrameQueue.add(runnable);
        }
    }

    public void runOnBeginDrawFrame(Runnable runnable) {
        synchronized (onBeginDrawFrameQueue) {
            onBeginDrawFrameQueue.add(runnable);
        }
    }

    public OnSurfaceChangedListener getOnSurfaceChangedListener() {
        return onSurfaceChangedListener;
    }

    public void setOnSurfaceChangedListener(OnSurfaceChangedListener onSurfaceChangedListener) {
        this.onSurfaceChangedListener = onSurfaceChangedListener;
    }

    public Scene getScene() {
        return scene;
    }

    public synchronized void setScene(Scene scene) {
        this.scene = scene;
    }

    public Camera getCamera() {
        return camera;
    }

    /**
     * Copies the current surface viewport into the camera so that a camera set after
     * onSurfaceChanged still gets the right size.
     */
    public synchronized void setCamera(Camera camera) {
        if (camera != null) {
            camera.viewport.copy(viewport);
        }
        this.camera = camera;
    }

    public synchronized void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    /**
     * Gives the rating widget this renderer before storing it. onDrawFrame calls its begin and end
     * hooks around each frame.
     */
    public void setFrameRating(FrameRating frameRating) {
        if (frameRating != null) {
            frameRating.setRenderer(this);
        }
        this.frameRating = frameRating;
    }

    public PostProcessManager getPostProcessManager() {
        return postProcessManager;
    }

    /**
     * Derives the program-relevant flags from the object, then finds or builds a matching program.
     * Skinning flags are reset first, so a material reused on a non-skinned object loses its bone
     * settings.
     */
    protected void initMaterial(Material material, Object3D object) {
        material._boneCount = 0;
        material._singleBoneIndex = false;
        if (object instanceof SkinnedMesh) {
            SkinnedMesh skinnedMesh = (SkinnedMesh) object;
            material._boneCount = (byte) skinnedMesh.getBoneCount();
            material._singleBoneIndex = skinnedMesh.getGeometry().boneIndices.getItemSize() == 1;
        }
        // Shadows are used only while a shadow map renderer is installed and the object receives
        // shadows. Such materials are forced to high precision.
        material._useShadowMap = shadowMapRenderer != null && object.isReceiveShadow();
        if (material._useShadowMap) {
            material.setPrecision(Material.Precision.HIGHP);
        }
        // Two objects with equal material hashes under the same lights share one program. Adding a
        // light changes lights.hashValue(), so the next init builds a new program.
        String cacheKeys = material.hashValue() + lights.hashValue();
        GLProgram program = programs.get(cacheKeys);
        if (program == null) {
            program = new GLProgram(this, material);
            programs.put(cacheKeys, program);
            // Clearing the cached program makes the next setCurrentProgram bind the program and
            // upload its per-program uniforms again.
            currentProgram = null;
        }
        material._program = program;
        // Uniform and attribute locations are fetched on every init, even on a cache hit, because
        // they come from the material's own uniform and attribute lists.
        if (material instanceof ShaderMaterial) {
            ((ShaderMaterialUniforms) program.materialUniforms).fetchUniformLocations(((ShaderMaterial) material).getUniforms());
            ((ShaderMaterialAttributes) program.materialAttributes).fetchAttributeLocations(((ShaderMaterial) material).getAttributes());
        }
        // Clearing the flag stops setCurrentProgram from re-running init on later draws of this
        // material.
        material.setNeedsUpdate(false);
    }

    /**
     * Per-program uniforms (view, projection, camera position, fog, lights, shadow) are uploaded
     * only when the program changes. Per-object matrices are uploaded on every call. A location of
     * -1 means the shader lacks that uniform.
     */
    private void setCurrentProgram(Scene scene, Camera camera, Material material, Object3D object) {
        if (material._program == null || material.isNeedsUpdate()) {
            initMaterial(material, object);
        }
        MaterialUniforms u = material._program.materialUniforms;
        if (currentProgram != material._program) {
            currentProgram = material._program;
            // Texture unit assignments from the previous program are dropped before the new one's
            // units, such as the shadow map's, are assigned.
            textures.clear();
            currentProgram.use();
            if (u.viewMatrixId != -1) {
                GLES20.glUniformMatrix4fv(u.viewMatrixId, 1, false, camera.inverseMatrix, 0);
            }
            if (u.projectionMatrixId != -1) {
                GLES20.glUniformMatrix4fv(u.projectionMatrixId, 1, false, camera.projectionMatrix, 0);
            }
            if (u.cameraPositionId != -1) {
                cameraPosition.setFromMatrixPosition(camera.matrix);
                GLES20.glUniform3f(u.cameraPositionId, cameraPosition.x, cameraPosition.y, cameraPosition.z);
            }
            if (u.useFogUniforms) {
                setFogUniforms(scene, u);
            }
            if (u.useLightUniforms) {
                setLightUniforms(u);
            }
            if (u.useShadowMapUniforms) {
                setShadowMapUniforms(u);
            }
            u.onProgramChanged(this, camera, material);
        }
        if (u.modelViewMatrixId != -1) {
            // Model-view is the camera's inverse (view) matrix times the object's world matrix,
            // written into the shared tmpMatrix.
            Matrix4.multiplyMatrices(tmpMatrix, camera.inverseMatrix, object.matrix);
            GLES20.glUniformMatrix4fv(u.modelViewMatrixId, 1, false, tmpMatrix, 0);
        }
        if (u.modelMatrixId != -1) {
            GLES20.glUniformMatrix4fv(u.modelMatrixId, 1, false, object.matrix, 0);
        }
        if (object instanceof SkinnedMesh) {
            SkinnedMesh skinnedMesh = (SkinnedMesh) object;
            if (u.skinnedMeshInverseMatrixId != -1) {
                GLES20.glUniformMatrix4fv(u.skinnedMeshInverseMatrixId, 1, false, skinnedMesh.inverseMatrix, 0);
            }
            if (u.boneMatricesId != -1) {
                // Uploads one 4x4 matrix per bone from the packed boneMatrices array.
                GLES20.glUniformMatrix4fv(u.boneMatricesId, skinnedMesh.getBoneCount(), false, skinnedMesh.boneMatrices, 0);
            }
        }
    }

    /**
     * Each light type uploads parallel arrays sized by its count. Types with no lights, or whose
     * shader has no such uniforms, are skipped. Point and spot positions are vec4, and the spot
     * cone/penumbra pair is vec2. Ambient color is always uploaded.
     */
    private void setLightUniforms(MaterialUniforms u) {
        if (lights.directionalLightCount > 0 && u.directionalLight != null) {
            GLES20.glUniform3fv(u.directionalLight[0], lights.directionalLightCount, lights.directionalLightColor, 0);
            GLES20.glUniform3fv(u.directionalLight[1], lights.directionalLightCount, lights.directionalLightDirection, 0);
        }
        if (lights.pointLightCount > 0 && u.pointLight != null) {
            GLES20.glUniform3fv(u.pointLight[0], lights.pointLightCount, lights.pointLightColor, 0);
            GLES20.glUniform4fv(u.pointLight[1], lights.pointLightCount, lights.pointLightPosition, 0);
        }
        if (lights.hemisphereLightCount > 0 && u.hemisphereLight != null) {
            GLES20.glUniform3fv(u.hemisphereLight[0], lights.hemisphereLightCount, lights.hemisphereLightUpperColor, 0);
            GLES20.glUniform3fv(u.hemisphereLight[1], lights.hemisphereLightCount, lights.hemisphereLightLowerColor, 0);
            GLES20.glUniform3fv(u.hemisphereLight[2], lights.hemisphereLightCount, lights.hemisphereLightDirection, 0);
        }
        if (lights.spotLightCount > 0 && u.spotLight != null) {
            GLES20.glUniform3fv(u.spotLight[0], lights.spotLightCount, lights.spotLightColor, 0);
            GLES20.glUniform4fv(u.spotLight[1], lights.spotLightCount, lights.spotLightPosition, 0);
            GLES20.glUniform3fv(u.spotLight[2], lights.spotLightCount, lights.spotLightDirection, 0);
            GLES20.glUniform2fv(u.spotLight[3], lights.spotLightCount, lights.spotLightConePenumbra, 0);
        }
        GLES20.glUniform3f(u.ambientLightColorId, lights.ambientLightColor[0], lights.ambientLightColor[1], lights.ambientLightColor[2]);
    }

    /**
     * Uploads the light-space matrix, the light's world direction and the depth texture, bound to
     * a texture unit reserved under the name shadowMap.
     */
    private void setShadowMapUniforms(MaterialUniforms u) {
        if (shadowMapRenderer == null) {
            return;
        }
        GLES20.glUniformMatrix4fv(u.shadowMatrixId, 1, false, shadowMapRenderer.matrix, 0);
        Vector3 worldDirection = shadowMapRenderer.light.getWorldDirection();
        GLES20.glUniform3f(u.shadowLightDirectionId, worldDirection.x, worldDirection.y, worldDirection.z);
        int textureUnit = textures.setTextureUnit(u.shadowMapId, "shadowMap");
        GLTextures.bindTexture(shadowMapRenderer.map.depthTexture, textureUnit);
    }

    /**
     * Uploads nothing when the scene has no fog. The range uniform receives scale and end as a
     * vec2.
     */
    protected void setFogUniforms(Scene scene, MaterialUniforms u) {
        Fog fog = scene.getFog();
        if (fog == null) {
            return;
        }
        ColorUtils.glUniformColor(u.fogColorId, fog.getColor());
        GLES20.glUniform2f(u.fogRangeId, fog.getScale(), fog.getEnd());
    }

    /**
     * Returns false only when both the geometry and the program match the last bind. Drawing
     * geometry 7 twice with one program binds attributes once, but a program switch in between
     * forces a rebind.
     */
    protected boolean isUpdateVertexAttributes(Geometry geometry) {
        if (geometry.id == currentGeometryId && currentProgram == currentGeometryProgram) {
            return false;
        }
        currentGeometryId = geometry.id;
        currentGeometryProgram = currentProgram;
        return true;
    }

    public synchronized void setShadowMapRenderer(ShadowMapRenderer shadowMapRenderer) {
        if (shadowMapRenderer != null) {
            shadowMapRenderer.renderer = this;
        }
        this.shadowMapRenderer = shadowMapRenderer;
    }

    public ShadowMapRenderer getShadowMapRenderer() {
        return shadowMapRenderer;
    }

    /**
     * Skips absent locations and empty buffers, and uploads a dirty buffer before binding. A
     * positive divisor makes the attribute advance per instance through the GLES30 call.
     */
    public void bindVertexAttribute(int location, FloatArrayBuffer buffer) {
        if (location == -1 || buffer.isEmpty()) {
            return;
        }
        if (buffer.isNeedsUpdate()) {
            buffer.updateBuffer();
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.getBufferId());
        state.enableAttribute(location);
        GLES20.glVertexAttribPointer(location, buffer.getItemSize(), GLES20.GL_FLOAT, false, buffer.getStride(), 0);
        if (buffer.getDivisor() > 0) {
            GLES30.glVertexAttribDivisor(location, buffer.getDivisor());
        }
    }

    /**
     * Points the attribute at its own slice of a shared buffer using the per-attribute size and
     * byte offset, with the common stride.
     */
    public void bindVertexAttribute(int location, int attribute, InterleavedFloatArrayBuffer buffer) {
        if (location == -1 || buffer.isEmpty()) {
            return;
        }
        if (buffer.isNeedsUpdate()) {
            buffer.updateBuffer();
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.getBufferId());
        state.enableAttribute(location);
        GLES20.glVertexAttribPointer(location, buffer.itemSizes[attribute], GLES20.GL_FLOAT, false, buffer.getStride(), buffer.offsets[attribute]);
        if (buffer.getDivisor() > 0) {
            GLES30.glVertexAttribDivisor(location, buffer.getDivisor());
        }
    }

    public void renderObject(Scene scene, Camera camera, Object3D object, Material material) {
        // Integer.MAX_VALUE as the count is passed on so that geometry.draw can draw the whole
        // range.
        renderObject(scene, camera, object, material, 0, Integer.MAX_VALUE);
    }

    /**
     * The program is set up before the geometry null check, so an object without geometry still
     * updates the current program and its uniforms. Attributes and the index buffer are rebound
     * only when isUpdateVertexAttributes reports a change and the program can assign them.
     */
    public void renderObject(Scene scene, Camera camera, Object3D object, Material material, int drawStart, int drawCount) {
        state.setMaterial(material);
        setCurrentProgram(scene, camera, material, object);
        Geometry geometry = object.getGeometry();
        if (geometry == null) {
            return;
        }
        currentProgram.materialUniforms.assign(this, object, material);
        if (isUpdateVertexAttributes(geometry) && currentProgram.materialAttributes.canAssignAttributes()) {
            state.initAttributes();
            currentProgram.materialAttributes.assign(this, geometry, material);
            state.disableUnusedAttributes();
            ElementArrayBuffer index = geometry.getIndices();
            if (index != null) {
                if (index.isNeedsUpdate()) {
                    index.updateBuffer();
                }
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, index.getBufferId());
            }
        }
        geometry.draw(this, object.getDrawMode().value, drawStart, drawCount);
    }

    /**
     * Sprites go to the sprite renderer. Other objects use the scene's override material when one
     * is set. A MultiMaterial draws one range per group, each wrapped by that group material's pre
     * and post hooks. The list is cleared afterwards for the next frame.
     */
    protected void renderObjects(Scene scene, Camera camera, ArrayList<Object3D> objects) {
        Material overrideMaterial = scene.getOverrideMaterial();
        for (Object3D object : objects) {
            if (object instanceof Sprite) {
                spriteRenderer.render(scene, camera, (Sprite) object);
            } else {
                Material material = overrideMaterial != null ? overrideMaterial : object.getMaterial();
                if (material instanceof MultiMaterial) {
                    for (MultiMaterial.Group group : ((MultiMaterial) material).getGroups()) {
                        renderObject(scene, camera, object, group.material.onPreRenderObject(object), group.drawStart, group.drawCount);
                        group.material.onPostRenderObject(object);
                    }
                } else {
                    renderObject(scene, camera, object, material.onPreRenderObject(object));
                    material.onPostRenderObject(object);
                }
            }
        }
        objects.clear();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Walks the tree depth-first while locking each child list. An invisible object is skipped
     * together with its whole subtree. An object that is not renderable but is a Light is handed
     * to the light setup. Visible children are visited whether or not the parent was renderable.
     */
    private void collectObjects(Camera camera, List<Object3D> objects) {
        synchronized (objects) {
            for (Object3D object : objects) {
                if (object == null || !object.isVisible()) {
                    continue;
                }
                Material material = object.getMaterial();
                if (isObjectRenderable(camera, object, material)) {
                    material.onRender(this);
                    if (material.isTransparent()) {
                        transparentObjectsRenderer.add(camera, object, material);
                    } else {
                        opaqueObjects.add(object);
                    }
                } else if (object instanceof Light) {
                    lights.add((Light) object);
                }
                List<Object3D> children = object.getChildren();
                if (!children.isEmpty()) {
                    collectObjects(camera, children);
                }
            }
        }
    }

    /**
     * Checks the layer mask first, then that a material exists, then the frustum chosen by the
     * object's cull distance index.
     */
    private boolean isObjectRenderable(Camera camera, Object3D object, Material material) {
        return camera.layers.isSet(object.layers) &&
                material != null &&
                getFrustumAt(object.getCullDistanceIndex()).intersects(object);
    }

    /**
     * Builds the mask from the flags. With all three false, glClear runs with mask 0.
     */
    public void clear(boolean color, boolean depth, boolean stencil) {
        int bits = 0;
        if (color) {
            bits = GLES20.GL_COLOR_BUFFER_BIT;
        }
        if (depth) {
            bits |= GLES20.GL_DEPTH_BUFFER_BIT;
        }
        if (stencil) {
            bits |= GLES20.GL_STENCIL_BUFFER_BIT;
        }
        GLES20.glClear(bits);
    }

    public void clear() {
        clear(true, true, true);
    }

    /**
     * Forgets the cached program, geometry and attribute state, so the next draw rebinds
     * everything. Call it after GL state is changed outside these methods.
     */
    public void resetState() {
        currentProgram = null;
        currentGeometryId = -1;
        currentGeometryProgram = null;
        state.reset();
    }

    /**
     * A null target means the default framebuffer with the surface viewport. A target is
     * initialized lazily on first use. The framebuffer is rebound only on change, but the viewport
     * is always applied.
     */
    public void setRenderTarget(RenderTarget renderTarget) {
        Viewport vp = viewport;
        int framebuffer = 0;
        if (renderTarget != null) {
            if (!renderTarget.initialized) {
                renderTarget.init();
            }
            framebuffer = renderTarget.getFramebuffer();
            vp = renderTarget.viewport;
        }
        if (framebuffer != currentFramebuffer) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            currentRenderTarget = renderTarget;
            currentFramebuffer = framebuffer;
        }
        state.viewport(vp);
    }

    /**
     * Order matters here. Matrices are updated before the frustums are set from the camera, and
     * objects are collected before lights.setup so that lights found in the scene are included.
     * The target is bound before clearing. Rendering order is background, then opaque, then
     * transparent. The state is reset and the lights are cleared at the end.
     */
    public void drawFrame(final Scene scene, final Camera camera, RenderTarget renderTarget, boolean clear) {
        scene.updateMatrix();
        camera.updateMatrix();
        for (Frustum frustum : frustums) {
            frustum.setFromCamera(camera);
        }
        collectObjects(camera, scene.getChildren());
        lights.setup(scene, camera);
        setRenderTarget(renderTarget);
        Background background = scene.getBackground();
        // A ColorBackground's color replaces the renderer's clear color only while backgrounds are
        // enabled.
        if (!backgroundEnabled || !(background instanceof ColorBackground)) {
            state.setClearColor(clearColor);
        } else {
            state.setClearColor(((ColorBackground) background).getColor());
        }
        if (clear) {
            clear();
        }
        transparentObjectsRenderer.preRender();
        if (backgroundEnabled && background != null) {
            background.render(this, scene, camera);
        }
        renderObjects(scene, camera, opaqueObjects);
        transparentObjectsRenderer.postRender(scene, camera);
        resetState();
        lights.clear();
    }

    public void drawFrame(Scene scene, Camera camera, RenderTarget renderTarget) {
        drawFrame(scene, camera, renderTarget, true);
    }

    public void drawFrame(Scene scene, Camera camera) {
        drawFrame(scene, camera, null, true);
    }

    public int[] getPixelsARGB(int x, int y, int width, int height, boolean flipVertical) {
        // Allocates 4 bytes per pixel. For example, 2x2 pixels need 16 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bb);
        IntBuffer ib = bb.asIntBuffer();
        int[] pixels = new int[width * height];
        if (flipVertical) {
            for (int row = 0; row < height; row++) {
                // Reads bottom-up to flip. With height 3, output row 0 comes from buffer row 2.
                ib.position((height - row - 1) * width);
                ib.get(pixels, row * width, width);
            }
        } else {
            ib.get(pixels);
        }
        // Swap the red and blue channels to get ARGB
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // On a little-endian device, RGBA bytes read as the int 0xAABBGGRR. Alpha and green
            // are kept, red moves to bits 16-23 and blue to bits 0-7, giving 0xAARRGGBB.
            pixels[i] = (pixel & 0xFF00FF00) | ((pixel & 0x000000FF) << 16) | ((pixel & 0x00FF0000) >> 16);
        }
        return pixels;
    }

    @Override
    public synchronized void onDrawFrame(GL10 gl) {
        if (camera == null || scene == null) {
            return;
        }
        FrameRating frameRating = this.frameRating;
        if (frameRating != null) {
            frameRating.onBeginDrawFrame();
        }
        clock.tick();
        synchronized (onBeginDrawFrameQueue) {
            if (!onBeginDrawFrameQueue.isEmpty()) {
                while (!onBeginDrawFrameQueue.isEmpty()) {
                    // Runs tasks queued before this point, and tasks added by a running task,
                    // before the frame is drawn.
                    onBeginDrawFrameQueue.poll().run();
                }
            }
        }
        OnDrawFrameListener onDrawFrameListener = this.onDrawFrameListener;
        if (onDrawFrameListener != null) {
            onDrawFrameListener.onDrawFrame(clock);
        }
        ShadowMapRenderer shadowMapRenderer = this.shadowMapRenderer;
        if (shadowMapRenderer != null) {
            shadowMapRenderer.render(scene);
        }
        // With post-processing passes, the manager drives the scene rendering itself. Otherwise
        // the scene is drawn straight to the screen.
        if (postProcessManager.hasPasses()) {
            postProcessManager.process(scene, camera);
        } else {
            drawFrame(scene, camera);
        }
        synchronized (onEndDrawFrameQueue) {
            if (!onEndDrawFrameQueue.isEmpty()) {
                while (!onEndDrawFrameQueue.isEmpty()) {
                    onEndDrawFrameQueue.poll().run();
                }
                // End-frame tasks may issue their own GL calls, so the cached state is reset only
                // when at least one task ran.
                resetState();
            }
        }
        frameRating = this.frameRating;
        if (frameRating != null) {
            frameRating.onEndDrawFrame();
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        viewport.set(0, 0, width, height);
        state.viewport(viewport);

        OnSurfaceChangedListener onSurfaceChangedListener = this.onSurfaceChangedListener;
        if (onSurfaceChangedListener != null) {
            onSurfaceChangedListener.onSurfaceChanged(viewport);
        }
        Camera camera = this.camera;
        if (camera != null) {
            camera.viewport.copy(viewport);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        state.setClearColor(clearColor);
        GLCapabilities.getExtensions();
    }

    public float[] getTextureMatrix(Camera camera) {
        // Writes into the shared tmpMatrix, so the result is overwritten by the next model-view
        // upload.
        return getTextureMatrix(camera, tmpMatrix);
    }

    /**
     * Computes bias times projection times view, which maps a world position to texture
     * coordinates. After the perspective divide, clip x of -1 becomes 0.5 * -1 + 0.5 = 0.
     */
    public float[] getTextureMatrix(Camera camera, float[] out) {
        // Bias matrix mapping clip space [-1, 1] to texture space [0, 1]
        Matrix4.set(out, 0.5f, 0.0f, 0.0f, 0.5f,
                0.0f, 0.5f, 0.0f, 0.5f,
                0.0f, 0.0f, 0.5f, 0.5f,
                0.0f, 0.0f, 0.0f, 1.0f);
        Matrix4.multiplyMatrices(out, out, camera.projectionMatrix);
        Matrix4.multiplyMatrices(out, out, camera.inverseMatrix);
        return out;
    }

    @Override
    public void onDestroy() {
        for (int i = programs.size() - 1; i >= 0; i--) {
            programs.valueAt(i).onDestroy();
        }
        programs.clear();
        spriteRenderer.onDestroy();
        transparentObjectsRenderer.onDestroy();
        postProcessManager.onDestroy();
    }
}
