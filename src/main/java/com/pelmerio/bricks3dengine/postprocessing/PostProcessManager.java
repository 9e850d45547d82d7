/*
 * Runs a chain of post-processing passes with two off-screen buffers that swap roles after each
 * pass, and a full-screen quad drawn by an orthographic camera spanning -1 to 1. process finds the
 * last enabled pass, lets only that one render to the screen, and swaps read and write buffers
 * after a pass whenever needsSwapBuffers is still set. The needsRenderToReadBuffer flag tells the
 * first enabled pass that no earlier pass has filled the read buffer yet.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.scene.Scene;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PostProcessManager implements EventListeners.OnDestroyListener {
    public final GLRenderer renderer;
    public final Scene scene = new Scene();
    public final OrthographicCamera camera = new OrthographicCamera(-1.0f, 1.0f, 1.0f, -1.0f, 0f, 1f);
    public final Quad quad = new Quad();
    /**
     * Ping-pong pair: a pass reads readBuffer and writes writeBuffer, then swapBuffers exchanges
     * them. initBuffers creates them only when null, so they keep their first size.
     */
    protected RenderTarget writeBuffer = null;
    protected RenderTarget readBuffer = null;
    /**
     * Set from the canvas in process(GLCanvas); passes write to it as the final target, and
     * renderToReadBuffer copies from it.
     */
    protected RenderTarget screenBuffer = null;
    protected boolean needsRenderToReadBuffer = false;
    protected boolean needsSwapBuffers = false;
    private final List<Pass> passes = Collections.synchronizedList(new ArrayList<Pass>());
    private ShaderMaterial copyMaterial;

    public PostProcessManager(GLRenderer renderer) {
        this.renderer = renderer;
        this.scene.addChild(quad);
        this.camera.updateMatrix();
        // The quad scene and camera never move, so the camera matrix is computed once here and
        // automatic updates are turned off.
        this.scene.setMatrixAutoUpdate(false);
        this.camera.setMatrixAutoUpdate(false);
    }

    /**
     * A pass that is already in the list is ignored; otherwise it gets this manager as its owner.
     */
    public synchronized PostProcessManager addPass(Pass pass) {
        if (passes.contains(pass)) return this;
        pass.manager = this;
        passes.add(pass);
        return this;
    }

    /**
     * Clears the pass's owner even when the pass is not in the list.
     */
    public synchronized PostProcessManager removePass(Pass pass) {
        if (pass == null) return this;
        pass.manager = null;
        passes.remove(pass);
        return this;
    }

    public synchronized boolean hasPass(Pass pass) {
        return passes.contains(pass);
    }

    public synchronized boolean hasPasses() {
        return !passes.isEmpty();
    }

    /**
     * Acts only while needsSwapBuffers is set and then clears it, so a second call in the same
     * step does not swap back.
     */
    protected void swapBuffers() {
        if (!needsSwapBuffers) return;
        RenderTarget tempBuffer = writeBuffer;
        writeBuffer = readBuffer;
        readBuffer = tempBuffer;
        needsSwapBuffers = false;
    }

    private void initBuffers() {
        initBuffers(renderer.viewport.width, renderer.viewport.height);
    }

    private void initBuffers(int width, int height) {
        if (writeBuffer == null || readBuffer == null) {
            writeBuffer = new RenderTarget(width, height);
            readBuffer = new RenderTarget(width, height);
        }
    }

    public void renderQuad(Material material, RenderTarget renderTarget) {
        renderQuad(material, renderTarget, true);
    }

    /**
     * clear=false lets a pass draw over what a target already holds, as the outline composite
     * does; resetState follows every quad draw.
     */
    public void renderQuad(Material material, RenderTarget renderTarget, boolean clear) {
        quad.setMaterial(material);
        renderer.setRenderTarget(renderTarget);
        if (clear) renderer.clear();
        renderer.renderObject(scene, camera, quad, material);
        renderer.resetState();
    }

    /**
     * Draws the scene into the read buffer when both scene and camera are given, otherwise copies
     * the screen buffer there; the flag is cleared either way, so this happens at most once per
     * process.
     */
    protected void renderToReadBuffer(Scene scene, Camera camera) {
        if (!needsRenderToReadBuffer) return;

        if (scene != null && camera != null) {
            renderer.drawFrame(scene, camera, readBuffer);
        } else if (screenBuffer != null) {
            if (copyMaterial == null)
                copyMaterial = new CopyPass().material;
            copyMaterial.uniform("sceneTexture").value = screenBuffer;
            renderQuad(copyMaterial, readBuffer);
        }
        needsRenderToReadBuffer = false;
    }

    public RenderTarget getWriteBuffer() {
        initBuffers();
        return writeBuffer;
    }

    public RenderTarget getReadBuffer() {
        initBuffers();
        return readBuffer;
    }

    /**
     * Example: with passes A enabled, B disabled and C enabled, C is lastPass, so only C writes to
     * the screen.
     */
    public synchronized void process(Scene scene, Camera camera) {
        initBuffers();
        needsRenderToReadBuffer = true;
        Pass lastPass = null;
        for (Pass p : passes)
            if (p.isEnabled()) lastPass = p;

        for (Pass pass : passes) {
            if (!pass.isEnabled()) {
                pass.renderToScreen = false;
                continue;
            }
            // Set before each pass so the default is to swap afterwards; a pass that swaps on its
            // own clears it.
            needsSwapBuffers = true;
            pass.renderToScreen = lastPass == pass;
            pass.render(scene, camera);

            if (needsSwapBuffers)
                swapBuffers();
            // After the first enabled pass the read buffer holds that pass's output, so later
            // passes work from it instead of drawing the scene.
            needsRenderToReadBuffer = false;
        }
    }

    /**
     * Buffers are sized from the canvas, and scene and camera are passed as null, the case in
     * which renderToReadBuffer copies the canvas target instead of drawing a scene.
     */
    public synchronized void process(GLCanvas glCanvas) {
        initBuffers(glCanvas.getWidth(), glCanvas.getHeight());
        screenBuffer = glCanvas.getRenderTarget();
        process(null, null);
    }

    @Override
    public synchronized void onDestroy() {
        if (writeBuffer != null) {
            writeBuffer.onDestroy();
            writeBuffer = null;
        }
        if (readBuffer != null) {
            readBuffer.onDestroy();
            readBuffer = null;
        }
        for (Pass pass : passes)
            pass.onDestroy();
        passes.clear();
    }
}
