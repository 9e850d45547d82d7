/*
 * Draws transparent objects after the opaque scene by one of two paths, chosen per object in add:
 * a sorted Z-order list drawn directly, or weighted blended order-independent transparency when
 * GLES3 is available. For the weighted path, preRender redirects scene drawing into an offscreen
 * target and remembers the previous target, so add must run before preRender in a frame, and
 * postRender must follow it. postRender then builds an accumulation pass and an alpha pass and
 * composites them with the scene onto the remembered target. The offscreen targets and materials
 * are built lazily once and released by onDestroy.
 */
package com.pelmerio.bricks3dengine.renderer;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class TransparentObjectsRenderer implements EventListeners.OnDestroyListener {
    private final GLRenderer renderer;
    /**
     * Objects drawn back-to-front by the comparator below; filled by add and emptied only by
     * clear.
     */
    private final ArrayList<Object3D> zOrderObjects = new ArrayList<>();
    /**
     * Objects for the weighted blended passes; emptied at the end of each weighted render as well
     * as by clear.
     */
    private final ArrayList<Object3D> weightedBlendedObjects = new ArrayList<>();
    private RenderTarget sceneRenderTarget;
    private RenderTarget accumRenderTarget;
    private RenderTarget alphaRenderTarget;
    /**
     * Target that was current when preRender redirected drawing, and where the composite is
     * finally drawn.
     */
    private RenderTarget oldRenderTarget;
    private ShaderMaterial alphaMaterial;
    private ShaderMaterial compositeMaterial;
    private boolean initialized = false;
    private final Vector3 tmpVector = new Vector3();
    /**
     * Sorts by ascending render order, then by larger projected z first, then by ascending id so
     * ties keep a stable order. For example, with equal render orders, z 0.9 is placed before z
     * 0.2.
     */
    private final Comparator<Object3D> comparator = (object1, object2) -> {
        if (object1._renderOrder != object2._renderOrder) {
            return object1._renderOrder - object2._renderOrder;
        } else if (object1._z != object2._z) {
            return Float.compare(object2._z, object1._z);
        } else {
            return object1.id - object2.id;
        }
    };

    public TransparentObjectsRenderer(GLRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Builds the three targets and two materials once. All three targets share one depth texture,
     * so the transparent passes are depth-tested against what the opaque scene drew.
     */
    private void init() {
        if (initialized) return;

        DepthTexture texture = new DepthTexture(renderer.viewport.width, renderer.viewport.height);
        sceneRenderTarget = new RenderTarget(renderer.viewport.width, renderer.viewport.height);
        sceneRenderTarget.setDepthTexture(texture);
        accumRenderTarget = new RenderTarget(renderer.viewport.width, renderer.viewport.height);
        accumRenderTarget.setFilter(Filter.NEAREST);
        // Half-float storage lets the additive sums of colour and weight exceed 1.
        accumRenderTarget.setFormat(Format.HALF_FLOAT);
        accumRenderTarget.setDepthTexture(texture);
        alphaRenderTarget = new RenderTarget(renderer.viewport.width, renderer.viewport.height);
        alphaRenderTarget.setFormat(Format.ALPHA8);
        alphaRenderTarget.setDepthTexture(texture);

        alphaMaterial = new ShaderMaterial("AlphaMaterial");
        // Writes the object's opacity into every channel; with subtractive blending on a target
        // cleared to white, the composite later reads coverage as one minus this alpha.
        alphaMaterial.setFragmentShader("uniform float opacity;",
                "void main() {",
                "outFragColor = vec4(opacity);",
                "}");
        alphaMaterial.setDepthWrite(false);
        alphaMaterial.setTransparent(true);
        alphaMaterial.setPrecision(Material.Precision.LOWP);
        alphaMaterial.setBlending(Material.Blending.SUBTRACTIVE);

        ShaderMaterial measurementsMaterial = new ShaderMaterial("SceneMaterial");
        measurementsMaterial.addUniform("sceneTexture", Uniform.Type.t, sceneRenderTarget);
        compositeMaterial = new ShaderMaterial("WBOITCompositeMaterial");
        compositeMaterial.setFragmentShader("uniform sampler2D accumTexture;",
                "uniform sampler2D alphaTexture;",
                "uniform sampler2D sceneTexture;",
                "in vec2 vUV;",
                "void main() {",
                "vec4 sceneColor = texture(sceneTexture, vUV);",
                "vec4 accum = texture(accumTexture, vUV);",
                "float alpha = 1.0 - texture(alphaTexture, vUV).a;",
                "outFragColor = mix(sceneColor, vec4(accum.rgb / max(accum.a, 1e-4), 1.0), alpha);",
                "}");
        compositeMaterial.addUniform("accumTexture", Uniform.Type.t, accumRenderTarget);
        compositeMaterial.addUniform("alphaTexture", Uniform.Type.t, alphaRenderTarget);
        compositeMaterial.addUniform("sceneTexture", Uniform.Type.t, sceneRenderTarget);
        compositeMaterial.setDepthTest(false);
        compositeMaterial.setDepthWrite(false);

        initialized = true;
    }

    /**
     * Records a transparent object for postRender. Without GLES3 every object takes the Z-order
     * path, and its projected z and render order are cached here for the comparator. A
     * transparency setting that matches neither branch queues nothing.
     */
    protected void add(Camera camera, Object3D object, Material material) {
        Material.Transparency transparency = material.getTransparency();
        if (transparency == Material.Transparency.Z_ORDER || !GLCapabilities.supportsGLES3) {
            object._z = tmpVector.setFromMatrixPosition(object.matrix)
                    .applyMatrix4(camera.projectionViewMatrix).z;
            object._renderOrder = object.getRenderOrder();
            zOrderObjects.add(object);
        } else if (transparency == Material.Transparency.WEIGHTED_BLENDED) {
            weightedBlendedObjects.add(object);
        }
    }

    /**
     * Three passes: accumulate colour additively, accumulate coverage into the alpha target, then
     * composite onto the target saved by preRender.
     */
    private void renderWeightedBlendedObjects(Scene scene, Camera camera) {
        if (!initialized) init();

        // A scene override material replaces each object's material in the colour pass only; the
        // alpha pass below always reads the object's own opacity.
        Material currentSceneMaterial = scene.getOverrideMaterial();

        renderer.setRenderTarget(accumRenderTarget);
        // Clearing to zero makes the additive sums start from nothing.
        renderer.state.setClearColor(0);
        renderer.clear(true, false, true);

        for (Object3D object : weightedBlendedObjects) {
            Material material = currentSceneMaterial != null ? currentSceneMaterial : object.getMaterial();
            boolean currentMaterialDepthWrite = material.isDepthWrite();
            Material.Blending currentMaterialBlending = material.getBlending();
            boolean currentMaterialPremultiplyAlpha = material.isPremultipliedAlpha();

            // Forced settings for accumulation: no depth writes, so overlapping layers all add up,
            // plus premultiplied additive blending. The original values are restored after each
            // draw because the material is shared outside this pass.
            material.setDepthWrite(false);
            material.setPremultipliedAlpha(true);
            material.setBlending(Material.Blending.ADDITIVE);
            renderer.renderObject(scene, camera, object, material.onPreRenderObject(object));
            material.onPostRenderObject(object);

            material.setDepthWrite(currentMaterialDepthWrite);
            material.setBlending(currentMaterialBlending);
            material.setPremultipliedAlpha(currentMaterialPremultiplyAlpha);
        }

        // Render the alpha in a separate render target.
        renderer.setRenderTarget(alphaRenderTarget);
        renderer.state.setClearColor(0xFFFFFFFF);
        renderer.clear(true, false, true);

        for (Object3D object : weightedBlendedObjects) {
            Material material = object.getMaterial();
            alphaMaterial.setOpacity(material.getOpacity());
            alphaMaterial.setFaceCulling(material.getFaceCulling());
            renderer.renderObject(scene, camera, object, alphaMaterial);
        }
        // The depth contents of this target are not needed after the pass.
        alphaRenderTarget.invalidate(RenderTarget.Attachment.DEPTH);

        weightedBlendedObjects.clear();

        // Render the composite material.
        renderer.setRenderTarget(oldRenderTarget);
        renderer.renderObject(renderer.postProcessManager.scene, renderer.postProcessManager.camera,
                renderer.postProcessManager.quad, compositeMaterial);
    }

    /**
     * Only redirects when weighted objects are already queued and GLES3 is present, so opaque
     * drawing lands in the scene target sampled by the composite.
     */
    public void preRender() {
        if (!weightedBlendedObjects.isEmpty() && GLCapabilities.supportsGLES3) {
            if (!initialized) init();

            oldRenderTarget = renderer.currentRenderTarget;
            renderer.setRenderTarget(sceneRenderTarget);
            renderer.clear();
        }
    }

    /**
     * Z-order objects draw first, into whatever target is current, which is the scene target when
     * preRender redirected it, so they are part of the scene colour that the composite mixes under
     * the weighted layers.
     */
    public void postRender(Scene scene, Camera camera) {
        if (!zOrderObjects.isEmpty()) {
            Collections.sort(zOrderObjects, comparator);
            renderer.renderObjects(scene, camera, zOrderObjects);
        }

        if (!weightedBlendedObjects.isEmpty()) {
            renderWeightedBlendedObjects(scene, camera);
        }
    }

    public void clear() {
        zOrderObjects.clear();
        weightedBlendedObjects.clear();
    }

    @Override
    public void onDestroy() {
        // Releases the targets only if they were built; resetting the flag makes the next weighted
        // render rebuild them.
        if (!initialized) return;

        sceneRenderTarget.onDestroy();
        accumRenderTarget.onDestroy();
        alphaRenderTarget.onDestroy();

        initialized = false;
    }
}
