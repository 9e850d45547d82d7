/*
 * Draws colored outlines around selected scene objects as a post-processing pass. Selections are
 * grouped by color. For each group, render() draws only the selected objects, tagged with layer
 * 30, into a white-cleared mask, shrinks it to half size and runs an edge shader tinted with the
 * group color. It then copies the current frame into the write buffer, blends the outline shader
 * over it and swaps buffers. With depth testing on, a depth-only draw of the scene without the
 * selection comes first. init() sizes every render target from the viewport once, on the first
 * render.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.util.ArrayList;

public class OutlinePass extends Pass {
    /**
     * Shared by every draw here: it is the scene override for the depth-only draw (color writes
     * off) and the mask draw, and it is also the material on the helper meshes for instanced
     * sub-meshes.
     */
    private final MaskMaterial maskMaterial = new MaskMaterial();
    private ShaderMaterial copyMaterial;
    private ShaderMaterial edgeDetectionMaterial;
    private ShaderMaterial outlineMaterial;
    private boolean initialized = false;
    /**
     * Fixed at construction: it decides in init() whether depthRenderTarget exists, and render()
     * copies it into both shaders each frame.
     */
    private boolean depthTest;
    /**
     * Scales edge strength in the outline shader; render() re-sends it every frame, so
     * setLineWidth takes effect on the next frame.
     */
    private float lineWidth = 4f;
    /**
     * One entry per distinct ARGB color, in insertion order; the last entry is the one allowed to
     * write to the screen buffer.
     */
    private final ArrayList<Outline> outlines = new ArrayList<>();
    private RenderTarget depthRenderTarget;
    private RenderTarget maskRenderTarget;
    private RenderTarget maskDownSampleRenderTarget;
    private RenderTarget edgeDetectionRenderTarget;

    /**
     * @param depthTest Use the depth buffer to make the selected objects show the outline only
     *                  when they are visible.
     */
    public OutlinePass(boolean depthTest) {
        this.depthTest = depthTest;
    }

    /**
     * Uses sub-mesh id -1, the same key the two-argument removeSelectedObject uses, so the
     * matching overloads must be paired.
     */
    public synchronized boolean addSelectedObject(Object3D object, int outlineColor) {
        return addSelectedObject(object, -1, outlineColor);
    }

    /**
     * Returns false when this object and sub-mesh id are already in the group for this color; the
     * same object may still sit in groups of other colors.
     */
    public synchronized boolean addSelectedObject(Object3D object, int subMeshId, int outlineColor) {
        final int outlineColorARGB = ColorUtils.toARGB(outlineColor);
        ArrayList<SelectedObject> selectedObjects = null;

        for (Outline outline : outlines) {
            // Colors are unique per group, so the first match is the only group to search, and the
            // break that follows stops the scan there.
            if (outline.color != outlineColorARGB) continue;
            selectedObjects = outline.selectedObjects;

            for (SelectedObject selectedObject : selectedObjects) {
                if (selectedObject.object == object && selectedObject.subMeshId == subMeshId)
                    return false;
            }
            break;
        }
        // Still null means no group has this color yet, so a new one is appended after the
        // existing groups.
        if (selectedObjects == null) {
            Outline outline = new Outline(outlineColorARGB);
            selectedObjects = outline.selectedObjects;
            outlines.add(outline);
        }
        selectedObjects.add(new SelectedObject(object, subMeshId));
        return true;
    }

    public synchronized void removeSelectedObject(Object3D object, int outlineColor) {
        removeSelectedObject(object, -1, outlineColor);
    }

    /**
     * Scans from the end so removing by index is safe; only the first matching entry in the
     * matching color group goes, and an unknown object or color is a no-op.
     */
    public synchronized void removeSelectedObject(Object3D object, int subMeshId, int outlineColor) {
        final int outlineColorARGB = ColorUtils.toARGB(outlineColor);

        for (int i = outlines.size() - 1; i >= 0; --i) {
            Outline outline = outlines.get(i);

            if (outline.color == outlineColorARGB) {
                for (int j = outline.selectedObjects.size() - 1; j >= 0; --j) {
                    SelectedObject selectedObject = outline.selectedObjects.get(j);

                    if (selectedObject.object == object && selectedObject.subMeshId == subMeshId) {
                        outline.selectedObjects.remove(j);
                        break;
                    }
                }
                // An emptied group is dropped so render() runs no mask passes for it, and an empty
                // list lets render() take its plain-copy path.
                if (outline.selectedObjects.isEmpty())
                    outlines.remove(i);
                break;
            }
        }
    }

    public synchronized void removeAllSelectedObjects() {
        for (Outline outline : outlines)
            outline.selectedObjects.clear();
        outlines.clear();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    @Override
    public synchronized void render(Scene scene, Camera camera) {
        if (!initialized)
            init();

        if (outlines.isEmpty()) {
            final RenderTarget writeBuffer = !this.renderToScreen ? manager.writeBuffer : manager.screenBuffer;

            if (manager.needsRenderToReadBuffer) {
                manager.renderer.drawFrame(scene, camera, writeBuffer);
                manager.needsRenderToReadBuffer = false;
            } else {
                copyMaterial.uniform("sceneTexture").value = manager.readBuffer;
                manager.renderQuad(copyMaterial, writeBuffer);
            }
            return;
        }
        edgeDetectionMaterial.uniform("depthTest").value = depthTest;
        outlineMaterial.uniform("depthTest").value = depthTest;
        outlineMaterial.uniform("lineWidth").value = lineWidth;

        // Each group ends by compositing into a buffer and swapping, so the next group copies the
        // previous group's result and outlines of all colors pile up.
        for (Outline outline : outlines) {
            // Background and clear color are saved here and restored after the edge pass, so only
            // the mask draws see them changed.
            final boolean backgroundEnabled = manager.renderer.isBackgroundEnabled();
            manager.renderer.setBackgroundEnabled(false);
            final int clearColor = manager.renderer.getClearColor();
            // A white clear gives red and green of 1 wherever nothing was drawn: the edge shader
            // then finds no gradient, and the outline shader adds no fill there.
            manager.renderer.setClearColor(0xFFFFFFFF);
            scene.setOverrideMaterial(maskMaterial);

            // The selection is hidden and color writes are off, so depthRenderTarget receives only
            // the depth of everything else; setVisible(true) restores the saved visibility right
            // after.
            if (depthTest) {
                outline.setVisible(false);
                maskMaterial.setColorWrite(false);
                manager.renderer.drawFrame(scene, camera, depthRenderTarget);
                maskMaterial.setColorWrite(true);
                outline.setVisible(true);
            }

            for (SelectedObject selectedObject : outline.selectedObjects)
                selectedObject.onPreRender(scene);

            // The mask draw gets the depth of the rest of the scene, which the shaders later read
            // through the mask's green channel.
            if (depthTest)
                maskMaterial.setDepthTexture(depthRenderTarget.getDepthTexture());

            // Render only the selected objects, which are moved to layer 30
            final int layersMask = camera.layers.clear();
            camera.layers.set(30);
            manager.renderer.drawFrame(scene, camera, maskRenderTarget);
            camera.layers.setBits(layersMask);

            // Detached again because the next group's depth-only draw uses the same material and
            // writes into depthRenderTarget.
            if (depthTest)
                maskMaterial.setDepthTexture(null);

            for (SelectedObject selectedObject : outline.selectedObjects)
                selectedObject.onPostRender(scene);

            scene.setOverrideMaterial(null);

            // Copying the full-size mask into the half-size target shrinks it; the edge shader's
            // texel offsets are computed for that half size.
            copyMaterial.uniform("sceneTexture").value = maskRenderTarget;
            manager.renderQuad(copyMaterial, maskDownSampleRenderTarget);
            edgeDetectionMaterial.uniform("maskTexture").value = maskDownSampleRenderTarget;
            edgeDetectionMaterial.setColor(outline.color);
            manager.renderQuad(edgeDetectionMaterial, edgeDetectionRenderTarget);

            manager.renderer.setClearColor(clearColor);
            manager.renderer.setBackgroundEnabled(backgroundEnabled);

            // With two groups and renderToScreen set, the first group writes to writeBuffer and
            // the second to screenBuffer; without renderToScreen both use writeBuffer.
            final RenderTarget writeBuffer = this.renderToScreen && outlines.get(outlines.size() - 1) == outline ?
                    manager.screenBuffer : manager.writeBuffer;

            // Only the first group can find needsRenderToReadBuffer set, because it is cleared
            // here, so later groups copy the read buffer instead.
            if (manager.needsRenderToReadBuffer) {
                manager.renderer.drawFrame(scene, camera, writeBuffer);
                manager.needsRenderToReadBuffer = false;
            } else {
                copyMaterial.uniform("sceneTexture").value = manager.readBuffer;
                manager.renderQuad(copyMaterial, writeBuffer);
            }
            // The outline material is transparent with premultiplied alpha, so it blends over the
            // frame just copied into writeBuffer.
            manager.renderQuad(outlineMaterial, writeBuffer, false);
            manager.needsSwapBuffers = true;
            manager.swapBuffers();
        }
    }

    /**
     * Returns early once initialized; it reads the renderer through manager, so it can run only
     * after the pass is attached. Example: a 1920x1080 viewport gives halfWidth 960 and halfHeight
     * 540.
     */
    public void init() {
        if (initialized) return;
        Context context = manager.renderer.getContext();
        final int halfWidth = manager.renderer.viewport.width / 2;
        final int halfHeight = manager.renderer.viewport.height / 2;

        maskMaterial.setPrecision(Material.Precision.HIGHP);
        // Kept at full viewport size so the mask matches the scene; it holds no depth buffer
        // because the mask draw relies on the separate depth texture.
        maskRenderTarget = new RenderTarget(manager.renderer.viewport.width, manager.renderer.viewport.height);
        maskRenderTarget.setFormat(Format.RGB8);
        maskRenderTarget.setUseDepthBuffer(false);

        if (depthTest) {
            // A quarter of the viewport on each side, e.g. 480x270 for 1920x1080, read with
            // nearest filtering.
            depthRenderTarget = new RenderTarget(halfWidth / 2, halfHeight / 2);
            depthRenderTarget.setFilter(Filter.NEAREST);
            depthRenderTarget.setUseColorBuffer(false);
            depthRenderTarget.setDepthTexture(new DepthTexture(depthRenderTarget.getWidth(), depthRenderTarget.getHeight()));
        }
        edgeDetectionMaterial = getEdgeDetectionMaterial(halfWidth, halfHeight);
        outlineMaterial = getOutlineMaterial(context);
        copyMaterial = new CopyPass().getMaterial();
        edgeDetectionRenderTarget = new RenderTarget(halfWidth, halfHeight);
        edgeDetectionRenderTarget.setUseDepthBuffer(false);
        maskDownSampleRenderTarget = new RenderTarget(halfWidth, halfHeight);
        maskDownSampleRenderTarget.setFormat(Format.RGB8);
        maskDownSampleRenderTarget.setUseDepthBuffer(false);
        // The targets live for the whole pass, so the outline shader's texture uniforms are bound
        // once here rather than every frame.
        outlineMaterial.uniform("maskTexture").value = maskDownSampleRenderTarget;
        outlineMaterial.uniform("edgeTexture").value = edgeDetectionRenderTarget;
        initialized = true;
    }

    /**
     * Samples the mask one texel right, left, up and down; for texWidth 960 the offset is about
     * 0.00104. Edge strength is the length of the halved red differences: a white-to-black step in
     * one direction gives 0.5, and a flat area gives 0. With depth testing, strength is dimmed to
     * 0.05 unless some neighbour's green is below 1.
     */
    private ShaderMaterial getEdgeDetectionMaterial(int texWidth, int texHeight) {
        ShaderMaterial material = new ShaderMaterial("OutlinePassEdgeDetectionMaterial");
        material.setFragmentShader(
                "in vec2 vUV;",
                "uniform vec3 color;",
                "uniform bool depthTest;",
                "uniform sampler2D maskTexture;",
                "const vec4 uvOffset = vec4(" + (1f / texWidth) + ", 0.0, 0.0, " + (1f / texHeight) + ");",
                "void main() {",
                "vec4 c1 = texture(maskTexture, vUV + uvOffset.xy);",
                "vec4 c2 = texture(maskTexture, vUV - uvOffset.xy);",
                "vec4 c3 = texture(maskTexture, vUV + uvOffset.yw);",
                "vec4 c4 = texture(maskTexture, vUV - uvOffset.yw);",
                "float visibilityFactor = depthTest ? ((1.0 - min(min(c1.g, c2.g), min(c3.g, c4.g))) > 0.001 ? 1.0 : 0.05) : 1.0;",
                "outFragColor = vec4(color, 1.0) * vec4(length(vec2((c1.r - c2.r) * 0.5, (c3.r - c4.r) * 0.5)) * visibilityFactor);",
                "}"
        );
        material.addUniform("maskTexture", Uniform.Type.t);
        material.addUniform("depthTest", Uniform.Type.b, depthTest);
        material.setDepthWrite(false);
        material.setDepthTest(false);
        return material;
    }

    /**
     * Keeps edges only where the mask's red is nonzero, scaled by lineWidth, so a 0.5 edge becomes
     * 2.0 at the default width of 4. Where red is below 1, it adds a gray fill. The fill is masked
     * by a pattern repeated 32 times across the screen and weighted 0.25, or 0.05 when depth
     * testing finds green at 1.
     */
    private ShaderMaterial getOutlineMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("OutlinePassMaterial");
        material.setFragmentShader(
                "in vec2 vUV;",
                "uniform sampler2D maskTexture;",
                "uniform sampler2D edgeTexture;",
                "uniform sampler2D patternTexture;",
                "uniform bool depthTest;",
                "uniform float lineWidth;",
                "void main() {",
                "vec4 edgeColor = texture(edgeTexture, vUV);",
                "vec4 maskColor = texture(maskTexture, vUV);",
                "vec4 finalColor = lineWidth * maskColor.r * edgeColor;",
                "float visibilityFactor = depthTest ? ((1.0 - maskColor.g) > 0.001 ? 0.25 : 0.05) : 0.25;",
                "vec4 patternColor = texture(patternTexture, vUV * 32.0);",
                "finalColor += (1.0 - maskColor.r) * (1.0 - patternColor.r) * visibilityFactor;",
                "outFragColor = finalColor;",
                "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        material.addUniform("edgeTexture", Uniform.Type.t);
        material.addUniform("maskTexture", Uniform.Type.t);
        material.addUniform("lineWidth", Uniform.Type.f, lineWidth);
        material.addUniform("depthTest", Uniform.Type.b, depthTest);

        // REPEAT wrapping is what lets the shader's vUV * 32 tile the pattern instead of clamping
        // at the edge.
        final Texture fillPatternTexture = new Texture(context, R.drawable.outline_pattern);
        fillPatternTexture.setWrapMode(WrapMode.REPEAT);
        material.addUniform("patternTexture", Uniform.Type.t, fillPatternTexture);
        return material;
    }

    private static class Outline {
        private final int color;
        private final ArrayList<SelectedObject> selectedObjects = new ArrayList<>();

        private Outline(int color) {
            this.color = color;
        }

        /**
         * setVisible(false) saves each object's visibility, or sub-mesh visibility for instanced
         * meshes, then hides it; setVisible(true) restores the saved value, so calls must come in
         * that order.
         */
        private void setVisible(boolean visible) {
            for (SelectedObject selectedObject : selectedObjects) {
                if (selectedObject.object instanceof InstancedMesh) {
                    InstancedMesh instancedMesh = (InstancedMesh) selectedObject.object;

                    if (!visible) {
                        selectedObject.visible = instancedMesh.isSubMeshVisible(selectedObject.subMeshId);
                        instancedMesh.updateSubMesh(selectedObject.subMeshId, false);
                    } else
                        instancedMesh.updateSubMesh(selectedObject.subMeshId, selectedObject.visible);
                } else {
                    if (!visible) {
                        selectedObject.visible = selectedObject.object.isVisible();
                        selectedObject.object.setVisible(false);
                    } else
                        selectedObject.object.setVisible(selectedObject.visible);
                }
            }
        }
    }

    /**
     * Non-static because its helper mesh uses the enclosing pass's maskMaterial; the helper mesh
     * exists only for InstancedMesh selections.
     */
    private class SelectedObject {
        private final Object3D object;
        private final int subMeshId;
        private final Mesh dummyMesh;
        private boolean visible;

        private SelectedObject(Object3D object, int subMeshId) {
            this.object = object;
            this.subMeshId = subMeshId;
            dummyMesh = object instanceof InstancedMesh ? new Mesh() : null;
        }

        /**
         * An instanced sub-mesh is drawn through the helper mesh: it copies the sub-mesh
         * transform, takes the base geometry and maskMaterial, and joins layer 30 and the scene.
         * Any other object is simply tagged with layer 30.
         */
        private void onPreRender(Scene scene) {
            final Object3D object = this.object;

            if (object instanceof InstancedMesh) {
                InstancedMesh instancedMesh = (InstancedMesh) object;
                instancedMesh.getSubMeshTransform(subMeshId, dummyMesh.position, dummyMesh.quaternion, dummyMesh.scale);
                dummyMesh.setMaterial(maskMaterial);
                dummyMesh.setGeometry(((InstancedGeometry) instancedMesh.getGeometry()).getBaseGeometry());
                dummyMesh.layers.set(30);
                scene.addChild(dummyMesh);
            } else {
                object.layers.set(30);
            }
        }

        /**
         * Reverses onPreRender: the helper mesh leaves the scene and loses its layers, material
         * and geometry until the next frame, while other objects have the layer 30 bit unset.
         */
        private void onPostRender(Scene scene) {
            final Object3D object = this.object;

            if (object instanceof InstancedMesh) {
                scene.removeChild(dummyMesh);
                dummyMesh.layers.clear();
                dummyMesh.setMaterial(null);
                dummyMesh.setGeometry(null);
            } else {
                object.layers.unset(30);
            }
        }
    }
}
