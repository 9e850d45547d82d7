/*
 * Copies the current frame from the manager's read buffer into a buffer that this pass owns, so
 * the image at this point in the chain can still be read through getCopyBuffer. The material turns
 * off depth test, depth write and blending, so the full-screen quad overwrites the target texel
 * for texel.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

public class CopyPass extends ShaderPass {
    private RenderTarget copyBuffer;

    public CopyPass() {
        super(null);
    }

    /**
     * Get the copy buffer, created lazily with the viewport size.
     */
    public RenderTarget getCopyBuffer() {
        // The size comes from the viewport at the first call, so the manager must already be set
        // by then, and later viewport changes do not resize the buffer.
        if (copyBuffer == null) {
            copyBuffer = new RenderTarget(
                    manager.renderer.viewport.width,
                    manager.renderer.viewport.height
            );
        }
        return copyBuffer;
    }

    @Override
    protected ShaderMaterial createMaterial(Context context) {
        ShaderMaterial material = new ShaderMaterial("CopyPassMaterial");
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setBlending(Material.Blending.NONE);
        material.addUniform("sceneTexture", Uniform.Type.t);
        return material;
    }

    @Override
    public void render(Scene scene, Camera camera) {
        // If no earlier pass has drawn the scene this frame, it is rendered into the read buffer
        // first so there is something to copy.
        if (manager.needsRenderToReadBuffer) {
            manager.renderToReadBuffer(scene, camera);
        }
        material.uniform("sceneTexture").value = manager.readBuffer;
        manager.renderQuad(material, getCopyBuffer());
        // The result went to the copy buffer rather than the write buffer, so the manager is told
        // not to swap buffers after this pass.
        manager.needsSwapBuffers = false;
    }

    @Override
    public void onDestroy() {
        if (copyBuffer != null) {
            copyBuffer.onDestroy();
        }
    }
}
