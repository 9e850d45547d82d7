/*
 * Renders a scene into the six faces of a cube render target through six child perspective
 * cameras. For each face, update selects that face, draws it from the matching child and runs the
 * optional listener; afterwards it clears the renderer's target. When post-processing passes are
 * present, a temporary pass copies each processed frame into the active face.
 */
package com.pelmerio.bricks3dengine.camera;

import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.postprocessing.CopyPass;
import com.pelmerio.bricks3dengine.postprocessing.Pass;
import com.pelmerio.bricks3dengine.postprocessing.PostProcessManager;
import com.pelmerio.bricks3dengine.renderer.CubeRenderTarget;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

public class CubeCamera extends Camera {

    private final PerspectiveCamera[] cameras = new PerspectiveCamera[6];
    private final CubeRenderTarget renderTarget;
    private Runnable onEndDrawFrameListener;
    private RenderPass renderPass;

    public CubeCamera(float near, float far, int size) {
        // At 90 degrees with aspect 1, each child covers exactly one cube face, so the six
        // together see every direction.
        int fov = 90;

        cameras[0] = new PerspectiveCamera(fov, 1, near, far);
        // Faces are ordered +X, -X, +Y, -Y, +Z, -Z; each child looks from its own position toward
        // a unit axis point.
        cameras[0].up.set(0, -1, 0);
        cameras[0].lookAt(new Vector3(1, 0, 0));
        addChild(cameras[0]);

        cameras[1] = new PerspectiveCamera(fov, 1, near, far);
        cameras[1].up.set(0, -1, 0);
        cameras[1].lookAt(new Vector3(-1, 0, 0));
        addChild(cameras[1]);

        cameras[2] = new PerspectiveCamera(fov, 1, near, far);
        cameras[2].up.set(0, 0, 1);
        cameras[2].lookAt(new Vector3(0, 1, 0));
        addChild(cameras[2]);

        cameras[3] = new PerspectiveCamera(fov, 1, near, far);
        cameras[3].up.set(0, 0, -1);
        cameras[3].lookAt(new Vector3(0, -1, 0));
        addChild(cameras[3]);

        cameras[4] = new PerspectiveCamera(fov, 1, near, far);
        cameras[4].up.set(0, -1, 0);
        cameras[4].lookAt(new Vector3(0, 0, 1));
        addChild(cameras[4]);

        cameras[5] = new PerspectiveCamera(fov, 1, near, far);
        cameras[5].up.set(0, -1, 0);
        cameras[5].lookAt(new Vector3(0, 0, -1));
        addChild(cameras[5]);

        renderTarget = new CubeRenderTarget(size, size);
    }

    public void setOnEndDrawFrameListener(Runnable onEndDrawFrameListener) {
        this.onEndDrawFrameListener = onEndDrawFrameListener;
    }

    public CubeRenderTarget getRenderTarget() {
        return renderTarget;
    }

    public void update(GLRenderer renderer, Scene scene) {
        // Only a root camera updates its own matrix here; one with a parent is left as is.
        if(parent == null) {
            updateMatrix();
        }

        PostProcessManager postProcessManager = renderer.getPostProcessManager();
        if(postProcessManager.hasPasses()) {
            if(renderPass == null) {
                renderPass = new RenderPass(renderTarget);
            }

            // The pass is added only for these six renders and removed afterwards, so the
            // renderer's post-processing chain ends up as it was.
            postProcessManager.addPass(renderPass);
            for(int i = 0; i < 6; i++) {
                renderTarget.setActiveCubeFace(i);
                postProcessManager.process(scene, cameras[i]);
                if(onEndDrawFrameListener != null) {
                    onEndDrawFrameListener.run();
                }
            }
            postProcessManager.removePass(renderPass);
        } else {
            for (int i = 0; i < 6; i++) {
                renderTarget.setActiveCubeFace(i);
                renderer.drawFrame(scene, cameras[i], renderTarget);
                if(onEndDrawFrameListener != null) {
                    onEndDrawFrameListener.run();
                }
            }
        }

        // Resets the renderer to its default target so later frames do not draw into the cube.
        renderer.setRenderTarget(null);
    }

    private static class RenderPass extends Pass {

        private ShaderMaterial copyMaterial;
        private final RenderTarget renderTarget;

        private RenderPass(RenderTarget renderTarget) {
            this.renderTarget = renderTarget;
        }

        /**
         * Copies the manager's read buffer into the cube render target by drawing a quad; the copy
         * material is created on first use and then reused.
         */
        @Override
        public void render(Scene scene, Camera camera) {
            if(copyMaterial == null) {
                copyMaterial = new CopyPass().getMaterial();
            }
            copyMaterial.uniform("sceneTexture").value = manager.getReadBuffer();
            manager.renderQuad(copyMaterial, renderTarget);
        }
    }
}
