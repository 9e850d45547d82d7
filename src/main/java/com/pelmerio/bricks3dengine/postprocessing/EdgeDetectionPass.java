/*
 * Draws the scene's normals into a full-size offscreen target, copies them into a half-size
 * target, and runs a Sobel filter on their luma to produce an edge image. It then draws the scene,
 * or copies the previous pass's result, into the output buffer and blends the edge image over it.
 * Targets and materials are built on the first render from the current viewport size, so the
 * manager and renderer must exist by then. Color and line width are pushed every frame, but the
 * threshold is read only when the edge material is built.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Format;

/**
 * EdgeDetectionPass is an effect composer pass that can be used to draw edges (contours) of an object.
 * It considers the normal buffer in order to determine how to render edges.
 */
public class EdgeDetectionPass extends Pass {
    /**
     * Set as the scene's override material so every object draws its normals instead of its own
     * shading.
     */
    private final NormalMaterial normalMaterial;
    private ShaderMaterial edgeDetectionMaterial;
    private ShaderMaterial overlayMaterial;
    private boolean initialized;
    private RenderTarget edgeDetectionRenderTarget;
    private RenderTarget normalRenderTarget;
    private RenderTarget normalDownSampleRenderTarget;
    private ShaderMaterial copyMaterial;

    /**
     * Packed color int, white by default, copied into the edge material on every render.
     */
    private int color;
    private float lineWidth;
    /**
     * Zero or below adds no THRESHOLD define, so edges get soft intensity rather than a hard cut.
     */
    private float threshold;

    public EdgeDetectionPass() {
        normalMaterial = new NormalMaterial();
        color = 0xFFFFFF;
        lineWidth = 1.0f;
        threshold = 0.0f;
        initialized = false;
    }

    /**
     * Lazy initialization, executed only once.
     */
    private void init() {
        if (initialized) {
            return;
        }
        // Integer division, so an odd size rounds down: a 1081-wide viewport gives 540.
        int widthHalf = manager.renderer.viewport.width / 2;
        int heightHalf = manager.renderer.viewport.height / 2;

        edgeDetectionRenderTarget = new RenderTarget(widthHalf, heightHalf);
        edgeDetectionRenderTarget.setUseDepthBuffer(false);

        // The scene's geometry is drawn into this target, so unlike the two half-size targets it
        // does not turn off its depth buffer.
        normalRenderTarget = new RenderTarget(manager.renderer.viewport.width, manager.renderer.viewport.height);
        normalRenderTarget.setFormat(Format.RGB8);

        normalDownSampleRenderTarget = new RenderTarget(widthHalf, heightHalf);
        normalDownSampleRenderTarget.setFormat(Format.RGB8);
        normalDownSampleRenderTarget.setUseDepthBuffer(false);

        // The half size is baked into the shader so each sampling offset steps one texel of the
        // half-size normal texture.
        edgeDetectionMaterial = getEdgeDetectionMaterial(widthHalf, heightHalf);

        copyMaterial = new CopyPass().getMaterial();
        overlayMaterial = getOverlayMaterial();
        // Bound once, because the same target object is reused until onDestroy.
        overlayMaterial.uniform("edgeTexture").value = edgeDetectionRenderTarget;

        initialized = true;
    }

    /**
     * Set edge color.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Set line width for the edges.
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }

    /**
     * Specify a sensitivity threshold when determining how to render edges.
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    @Override
    public void render(Scene scene, Camera camera) {
        // init also checks the flag, so this check only skips the call.
        if (!initialized) {
            init();
        }

        // Background drawing is turned off and the clear color set to white so uncovered pixels
        // give a uniform normal image. Both are restored before the visible draw.
        boolean backgroundEnabled = manager.renderer.isBackgroundEnabled();
        manager.renderer.setBackgroundEnabled(false);

        int currentBackground = manager.renderer.getClearColor();
        manager.renderer.setClearColor(Color.WHITE);

        // Render normals
        scene.setOverrideMaterial(normalMaterial);
        {
            manager.renderer.drawFrame(scene, camera, normalRenderTarget);
        }
        // Cleared so the later scene draw into the output buffer uses the objects' own materials.
        scene.setOverrideMaterial(null);

        // Downsample normals
        copyMaterial.uniform("sceneTexture").value = normalRenderTarget;
        // Copying the full-size normals into the half-size target is what downsamples them.
        manager.renderQuad(copyMaterial, normalDownSampleRenderTarget);

        // Edge detection
        edgeDetectionMaterial.uniform("sceneTexture").value = normalDownSampleRenderTarget;
        // Pushed every frame so setColor takes effect without rebuilding the material.
        edgeDetectionMaterial.setColor(color);
        manager.renderQuad(edgeDetectionMaterial, edgeDetectionRenderTarget);

        manager.renderer.setClearColor(currentBackground);
        manager.renderer.setBackgroundEnabled(backgroundEnabled);

        // Render the scene and the edges to the screen or to a frame buffer.
        RenderTarget buffer = !renderToScreen ? manager.writeBuffer : manager.screenBuffer;

        // If the scene has not been rendered yet in this frame, draw it directly; otherwise copy the
        // readBuffer, which may already contain effects added by previous passes.
        if (manager.needsRenderToReadBuffer) {
            manager.renderer.drawFrame(scene, camera, buffer);
            // Cleared so later passes copy this result instead of drawing the scene again.
            manager.needsRenderToReadBuffer = false;
        } else {
            copyMaterial.uniform("sceneTexture").value = manager.readBuffer;
            manager.renderQuad(copyMaterial, buffer);
        }

        // Overrides the value given when the overlay material was created, so setLineWidth applies
        // on the next frame.
        overlayMaterial.uniform("lineWidth").value = lineWidth;

        manager.renderQuad(overlayMaterial, buffer, false);
    }

    /**
     * Create the edge detection material.
     *
     * @param width  the source texture width.
     * @param height the source texture height.
     */
    private ShaderMaterial getEdgeDetectionMaterial(int width, int height) {
        ShaderMaterial material = new ShaderMaterial("EdgeDetectionPassMaterial");

        // Each of the nine taps is reduced to luma, and Gx and Gy weight them into horizontal and
        // vertical gradients. G is their magnitude. In a flat region all taps are equal, so both
        // sums are 0 and G is 0. Without THRESHOLD this gives transparent black (alpha is G too),
        // so that pixel adds nothing to the overlay. With THRESHOLD set to 0.5, a pixel with G of
        // 0.8 gets the edge color and one with 0.3 gets white.
        material.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                "uniform vec3 color;",
                "in vec2 vUV;",
                "const mat3 Gx = mat3(-1.0, -2.0, -1.0,  0.0, 0.0, 0.0,  1.0, 2.0, 1.0);",
                "const mat3 Gy = mat3(-1.0,  0.0,  1.0, -2.0, 0.0, 2.0, -1.0, 0.0, 1.0);",
                "const vec3 luma = vec3(0.299, 0.587, 0.114);",
                "const vec2 invRes = vec2(" + 1 / (float) width + ", " + 1 / (float) height + ");",
                "void main() {",
                "float tx0y0 = dot(texture(sceneTexture, vUV + invRes * vec2(-1.0, -1.0)).rgb, luma);",
                "float tx0y1 = dot(texture(sceneTexture, vUV + invRes * vec2(-1.0,  0.0)).rgb, luma);",
                "float tx0y2 = dot(texture(sceneTexture, vUV + invRes * vec2(-1.0,  1.0)).rgb, luma);",
                "float tx1y0 = dot(texture(sceneTexture, vUV + invRes * vec2( 0.0, -1.0)).rgb, luma);",
                "float tx1y1 = dot(texture(sceneTexture, vUV + invRes * vec2( 0.0,  0.0)).rgb, luma);",
                "float tx1y2 = dot(texture(sceneTexture, vUV + invRes * vec2( 0.0,  1.0)).rgb, luma);",
                "float tx2y0 = dot(texture(sceneTexture, vUV + invRes * vec2( 1.0, -1.0)).rgb, luma);",
                "float tx2y1 = dot(texture(sceneTexture, vUV + invRes * vec2( 1.0,  0.0)).rgb, luma);",
                "float tx2y2 = dot(texture(sceneTexture, vUV + invRes * vec2( 1.0,  1.0)).rgb, luma);",
                "float valueGx = Gx[0][0] * tx0y0 + Gx[1][0] * tx1y0 + Gx[2][0] * tx2y0 + ",
                "Gx[0][1] * tx0y1 + Gx[1][1] * tx1y1 + Gx[2][1] * tx2y1 + ",
                "Gx[0][2] * tx0y2 + Gx[1][2] * tx1y2 + Gx[2][2] * tx2y2; ",
                "float valueGy = Gy[0][0] * tx0y0 + Gy[1][0] * tx1y0 + Gy[2][0] * tx2y0 + ",
                "Gy[0][1] * tx0y1 + Gy[1][1] * tx1y1 + Gy[2][1] * tx2y1 + ",
                "Gy[0][2] * tx0y2 + Gy[1][2] * tx1y2 + Gy[2][2] * tx2y2; ",
                "float G = sqrt((valueGx * valueGx) + (valueGy * valueGy));",
                "#ifdef THRESHOLD",
                "outFragColor = vec4(G > THRESHOLD ? color : vec3(1.0), 1.0);",
                "#else",
                "outFragColor = vec4(color, 1.0) * vec4(G);",
                "#endif",
                "}"
        );
        material.addUniform("sceneTexture", Uniform.Type.t);

        // Only a positive threshold switches the shader to the hard-cut branch.
        if (threshold > 0f) {
            material.defines.put("THRESHOLD", threshold);
        }

        // Gives the color uniform an initial value; render overwrites it each frame.
        material.setColor(color);
        material.setDepthWrite(false);
        material.setDepthTest(false);

        return material;
    }

    /**
     * Create overlay material.
     */
    private ShaderMaterial getOverlayMaterial() {
        ShaderMaterial material = new ShaderMaterial("EdgeDetectionPassOverlayMaterial");

        // All four channels are scaled by lineWidth, so 1.0 leaves the edge image unchanged and
        // 2.0 doubles both color and alpha before blending.
        material.setFragmentShader(
                "in vec2 vUV;",
                "uniform sampler2D edgeTexture;",
                "uniform float lineWidth;",
                "void main() {",
                "vec4 edgeColor = texture(edgeTexture, vUV);",
                "outFragColor = vec4(lineWidth * edgeColor);",
                "}"
        );
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        // The shader output is treated as already premultiplied, which matches its scaling of
        // alpha along with color.
        material.setPremultipliedAlpha(true);

        material.addUniform("edgeTexture", Uniform.Type.t);
        material.addUniform("lineWidth", Uniform.Type.f, lineWidth);

        return material;
    }

    /**
     * Convert this edge detection pass to a shader pass using the edge detection material.
     */
    public ShaderPass toShaderPass(final int width, final int height) {
        // The returned pass gets a fresh edge material built with the caller's width and height.
        // It uses the threshold and color held at the time the material is created.
        return new ShaderPass(null) {
            @Override
            protected ShaderMaterial createMaterial(Context context) {
                return EdgeDetectionPass.this.getEdgeDetectionMaterial(width, height);
            }
        };
    }

    @Override
    public void onDestroy() {
        // Skips the release before init has created the targets. Resetting the flag makes the next
        // render rebuild them at the then-current viewport size.
        if (initialized) {
            edgeDetectionRenderTarget.onDestroy();
            normalRenderTarget.onDestroy();
            normalDownSampleRenderTarget.onDestroy();
            initialized = false;
        }
    }
}
