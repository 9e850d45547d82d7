/*
 * Adds a glow to bright parts of the frame. The first render builds the resources, sized from the
 * viewport's current size. onDestroy frees the render targets and clears the flag, so the next
 * render rebuilds everything. Each render extracts pixels above the threshold into a half-size
 * target. Each level then gets a horizontal and a vertical blur, reading the previous level's
 * output at half its size. A composite shader built for the level count weights and sums the
 * levels, scales them by intensity and tint, and adds them to the scene colour.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;

/**
 * Bloom effect.
 */
public class BloomPass extends Pass {

    /**
     * At least 2, so BloomPass(1) still builds two levels; fixed for the object's life because the
     * composite shader declares one sampler per level.
     */
    private final int numberOfMips;

    private RenderTarget luminanceRenderTarget;
    private ShaderMaterial luminanceMaterial;

    private ShaderMaterial compositeMaterial;

    private RenderTarget[] blurXRenderTargets;
    private RenderTarget[] blurYRenderTargets;

    private ShaderMaterial[] separableBlurMaterials;

    private final Vector2 blurDirectionX = new Vector2(1, 0);
    private final Vector2 blurDirectionY = new Vector2(0, 1);

    private boolean initialized = false;

    private float threshold = 0.80f;
    private float intensity = 1.0f;
    private float radius = 0.5f;
    private int color = 0xffffff;

    public BloomPass() {
        this(3);
    }

    public BloomPass(int numberOfMips) {
        this.numberOfMips = Math.max(numberOfMips, 2);
    }

    /**
     * Initializes the pass.
     */
    private void init() {
        if (initialized) {
            return;
        }

        // Read only during init, so a later viewport change takes effect only after onDestroy
        // resets initialized.
        int width = manager.renderer.viewport.width / 2;
        int height = manager.renderer.viewport.height / 2;

        RenderTarget renderTarget = new RenderTarget(width, height);
        luminanceRenderTarget = renderTarget;
        LuminancePass luminancePass = new LuminancePass();
        luminanceMaterial = luminancePass.getMaterial();

        compositeMaterial = getCompositeMaterial();

        blurXRenderTargets = new RenderTarget[numberOfMips];
        blurYRenderTargets = new RenderTarget[numberOfMips];

        separableBlurMaterials = new ShaderMaterial[numberOfMips];

        // Each level halves the size and widens the kernel by 2: a 1920 by 1080 viewport with
        // three levels gives 960 by 540 with kernel 3, 480 by 270 with kernel 5, and 240 by 135
        // with kernel 7.
        for (int i = 0, kernelRadius = 3; i < numberOfMips; i++) {
            blurXRenderTargets[i] = new RenderTarget(width, height);
            blurYRenderTargets[i] = new RenderTarget(width, height);

            blurXRenderTargets[i].setUseDepthBuffer(false);
            blurYRenderTargets[i].setUseDepthBuffer(false);

            // Composite sampler i reads the vertical-blur output of level i.
            compositeMaterial.uniform("blurTexture" + i).value = blurYRenderTargets[i];

            separableBlurMaterials[i] = new SeparableBlurPass(manager.renderer.getContext()).getMaterial();
            separableBlurMaterials[i].uniform("kernelSize").value = kernelRadius;
            ((Vector2) separableBlurMaterials[i].uniform("texSize").value).set(1f / width, 1f / height);

            // Integer halving rounds odd sizes down.
            width /= 2;
            height /= 2;
            kernelRadius += 2;
        }

        initialized = true;
    }

    @Override
    public synchronized void render(Scene scene, Camera camera) {
        if (!initialized) {
            init();
        }

        if (manager.needsRenderToReadBuffer) {
            manager.renderToReadBuffer(scene, camera);
        }

        // Background drawing is off and the clear colour is opaque white during the offscreen
        // passes; both are reset after the blur loop.
        manager.renderer.setBackgroundEnabled(false);

        int prevColor = manager.renderer.getClearColor();
        manager.renderer.setClearColor(0xffffffff);

        // Render the luminance buffer.
        luminanceMaterial.uniform("sceneTexture").value = manager.readBuffer;
        luminanceMaterial.uniform("threshold").value = threshold;
        manager.renderQuad(luminanceMaterial, luminanceRenderTarget);

        // The luminance pass's depth contents are discarded once drawn.
        luminanceRenderTarget.invalidate(RenderTarget.Attachment.DEPTH);

        // Render blur buffers.
        RenderTarget renderTarget = luminanceRenderTarget;
        // Level 0 blurs the luminance target and each later level blurs the previous level's
        // vertical output, so the levels must run in this order.
        for (int i = 0; i < numberOfMips; i++) {
            // One material serves both directions, so its input and direction uniforms are
            // reassigned between the two draws.
            separableBlurMaterials[i].uniform("colorTexture").value = renderTarget;
            separableBlurMaterials[i].uniform("direction").value = blurDirectionX;
            manager.renderQuad(separableBlurMaterials[i], blurXRenderTargets[i]);

            separableBlurMaterials[i].uniform("colorTexture").value = blurXRenderTargets[i];
            separableBlurMaterials[i].uniform("direction").value = blurDirectionY;
            manager.renderQuad(separableBlurMaterials[i], blurYRenderTargets[i]);

            renderTarget = blurYRenderTargets[i];
        }

        manager.renderer.setClearColor(prevColor);
        // Set back to true whatever it was before this pass.
        manager.renderer.setBackgroundEnabled(true);

        // Composite all the mips.
        compositeMaterial.setColor(color);
        compositeMaterial.uniform("sceneTexture").value = manager.readBuffer;
        compositeMaterial.uniform("bloomIntensity").value = intensity;
        compositeMaterial.uniform("bloomRadius").value = radius;

        // Goes to the write buffer for a following pass, or to the screen buffer when this is the
        // last pass.
        manager.renderQuad(compositeMaterial, !renderToScreen ? manager.writeBuffer : manager.screenBuffer);
    }

    public float getThreshold() {
        return threshold;
    }

    public void setThreshold(float threshold) {
        // Clamped to 0..1, matching the range of the luminance cut-off.
        this.threshold = Mathf.clamp01(threshold);
    }

    public float getIntensity() {
        return intensity;
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    private ShaderMaterial getCompositeMaterial() {
        String[] uniformTerms = new String[numberOfMips];
        for (int i = 0; i < numberOfMips; i++) {
            uniformTerms[i] = "uniform sampler2D blurTexture" + i + ";";
        }

        String[] blurTerms = new String[numberOfMips];
        // With three levels the weight is 1/3 and the mix pairs are (1, 1/3), (2/3, 2/3) and (1/3,
        // 1). A radius of 0 therefore favours the finest level and a radius of 1 the coarsest.
        float weight = 1.0f / numberOfMips;
        float totalWeight = weight;
        for (int i = 0; i < numberOfMips; i++) {
            blurTerms[i] = "mix(" + (weight + 1 - totalWeight) + ", " + totalWeight + ", bloomRadius) * color * texture(blurTexture" + i + ", vUV).rgb";
            totalWeight += weight;
        }

        ShaderMaterial shaderMaterial = new ShaderMaterial("BloomPassCompositeMaterial");

        shaderMaterial.setFragmentShader(
                "uniform sampler2D sceneTexture;",
                String.join("\n", uniformTerms),
                "uniform float bloomIntensity;",
                "uniform float bloomRadius;",
                "uniform vec3 color;",
                "in vec2 vUV;",
                "void main() {",
                "vec3 bloomColor = bloomIntensity * (" + String.join("+", blurTerms) + ");",
                "outFragColor = vec4(texture(sceneTexture, vUV).rgb + bloomColor, 1.0);",
                "}"
        );

        // The full-screen quad neither tests nor writes depth.
        shaderMaterial.setDepthTest(false);
        shaderMaterial.setDepthWrite(false);

        shaderMaterial.addUniform("sceneTexture", Uniform.Type.t);
        for (int i = 0; i < numberOfMips; i++) {
            shaderMaterial.addUniform("blurTexture" + i, Uniform.Type.t);
        }
        // These starting values are replaced from the fields on every render.
        shaderMaterial.addUniform("bloomIntensity", Uniform.Type.f, intensity);
        shaderMaterial.addUniform("bloomRadius", Uniform.Type.f, radius);

        return shaderMaterial;
    }

    @Override
    public void onDestroy() {
        // Only render targets are freed; materials are rebuilt on the next init.
        if (initialized) {
            luminanceRenderTarget.onDestroy();

            for (int i = 0; i < numberOfMips; i++) {
                blurXRenderTargets[i].onDestroy();
                blurYRenderTargets[i].onDestroy();
            }

            initialized = false;
        }
    }
}
