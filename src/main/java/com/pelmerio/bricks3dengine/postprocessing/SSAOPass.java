/*
 * Computes screen-space ambient occlusion and multiplies it over the scene image. The constructor
 * builds a random sample kernel and a 4x4 tiled rotation-noise texture. The first render lazily
 * allocates downsampled render targets and the materials that read them. Each render draws
 * layer-24 objects with a normal material into a normal-plus-depth target, runs the occlusion
 * shader into a single-channel target and box-blurs that into another. It then fills the output
 * buffer by redrawing or copying the scene and multiplies the blurred occlusion over it.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.NormalMaterial;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;
import com.pelmerio.bricks3dengine.renderer.RenderTarget;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.nio.FloatBuffer;

/**
 * SSAO Pass.
 */
public class SSAOPass extends Pass {

    /**
     * Side length of the rotation-noise texture, so it holds 4 * 4 = 16 rotation vectors that
     * repeat across the screen.
     */
    private final static int NOISE_TEXTURE_SIZE = 4;

    /**
     * Packs radius (x), power (y), minZ (z) and maxZ (w) into the vector that is handed to the
     * shader's parameters uniform; the accessors below read and write these components.
     */
    private final Vector4 parameters = new Vector4(16.0f, 1.0f, 0.005f, 0.1f);
    private ShaderMaterial ssaoMaterial;
    private ShaderMaterial blurMaterial;
    private ShaderMaterial copyMaterial;
    private ShaderMaterial overlayMaterial;
    private RenderTarget normalRenderTarget;
    private RenderTarget ssaoRenderTarget;
    private RenderTarget blurRenderTarget;
    private DataTexture noiseTexture;
    private float[] kernel;
    /**
     * Set by init and cleared by onDestroy, so the render after a destroy allocates the targets
     * again.
     */
    private boolean initialized = false;

    /**
     * Divisor applied to the viewport size when the targets are created, for example 1920x1080
     * with ratio 2 gives 960x540; it is read only in init, and integer division truncates odd
     * sizes.
     */
    private int downsampleRatio = 2;
    /**
     * Blending is off so the encoded normals replace the clear colour instead of mixing with it.
     */
    private final Material normalMaterial = new NormalMaterial()
            .setBlending(Material.Blending.NONE);
    /**
     * Side length of the square blur window; 4 averages 16 texels per output pixel.
     */
    private int blurSize = 4;

    /**
     * kernelSize sets both the sample count and the KERNEL_SIZE define compiled into the occlusion
     * shader.
     */
    public SSAOPass(int kernelSize) {
        this.generateSampleKernel(kernelSize);
        this.generateRandomKernelRotations();
    }

    public SSAOPass() {
        this(16);
    }

    /**
     * Generate a random kernel to sample the view space normal.
     */
    private void generateSampleKernel(int kernelSize) {
        // Three floats per sample, stored flat as x, y, z for the fv3 kernel uniform.
        kernel = new float[kernelSize * 3];

        Vector3 vector3 = new Vector3();

        for (int i = 0, offset = 0; i < kernelSize; i++, offset += 3) {
            vector3.x = (float) (Math.random() * 2.0 - 1.0);
            vector3.y = (float) (Math.random() * 2.0 - 1.0);
            // z in [0, 1) keeps every sample in the +z hemisphere, which the shader later turns to
            // face the surface normal.
            vector3.z = (float) Math.random();

            vector3.normalize();

            // Lengths grow quadratically so samples cluster near the origin: with 16 samples, i =
            // 0 gives 0.1, i = 8 gives lerp(0.1, 1, 0.25) = 0.325, and i = 15 gives about 0.891.
            float scale = i / (float) kernelSize;
            vector3.multiply(Mathf.lerp(0.1f, 1.0f, scale * scale));

            vector3.toArray(kernel, offset);
        }
    }

    /**
     * Generate a series of random rotation vectors in the XY plane,
     * using them to create a noise texture that is shared among all pixels in the screen,
     * to expand the unique sample vectors, and finally use them to produce random hemispheres.
     */
    private void generateRandomKernelRotations() {
        Vector3 vector3 = new Vector3();

        // Four floats per texel, one RGBA texel per rotation vector.
        float[] noiseBuffer = new float[NOISE_TEXTURE_SIZE * NOISE_TEXTURE_SIZE * 4];

        for (int i = 0, j = 0; i < NOISE_TEXTURE_SIZE * NOISE_TEXTURE_SIZE; i++, j += 4) {
            vector3.x = (float) (Math.random() * 2.0 - 1.0);
            vector3.y = (float) (Math.random() * 2.0 - 1.0);
            // Zero z keeps each rotation in the XY plane; the shader projects it off the normal to
            // build a tangent.
            vector3.z = 0.0f;

            vector3.normalize();

            noiseBuffer[j] = vector3.x;
            noiseBuffer[j + 1] = vector3.y;
            noiseBuffer[j + 2] = vector3.z;
            noiseBuffer[j + 3] = 1.0f;
        }

        noiseTexture = new DataTexture(FloatBuffer.wrap(noiseBuffer),
                NOISE_TEXTURE_SIZE, NOISE_TEXTURE_SIZE, Format.FLOAT);
        // REPEAT lets the 4x4 pattern tile the whole target when the shader scales UVs by
        // noiseScale.
        noiseTexture.setWrapMode(WrapMode.REPEAT);
    }

    public int getDownsampleRatio() {
        return downsampleRatio;
    }

    public void setDownsampleRatio(int downsampleRatio) {
        this.downsampleRatio = downsampleRatio;
    }

    public int getBlurSize() {
        return blurSize;
    }

    public void setBlurSize(int blurSize) {
        this.blurSize = blurSize;
    }

    public float getRadius() {
        return parameters.x;
    }

    public void setRadius(float value) {
        parameters.x = value;
    }

    public float getMinZ() {
        return parameters.z;
    }

    public void setMinZ(float value) {
        parameters.z = value;
    }

    public float getMaxZ() {
        return parameters.w;
    }

    public void setMaxZ(float value) {
        parameters.w = value;
    }

    public float getPower() {
        return parameters.y;
    }

    public void setPower(float value) {
        parameters.y = value;
    }

    private void init() {
        if (initialized) return;

        // Targets are sized from the viewport only here, so later viewport or ratio changes do not
        // resize them.
        int width = manager.renderer.viewport.width / downsampleRatio;
        int height = manager.renderer.viewport.height / downsampleRatio;

        {   // Normal render target.
            normalRenderTarget = new RenderTarget(width, height);
            normalRenderTarget.setFormat(Format.RGB8);
            // Attaching a depth texture lets the occlusion shader rebuild view-space positions
            // from the same draw that wrote the normals.
            normalRenderTarget.setDepthTexture(new DepthTexture(width, height));
        }

        {   // SSAO render target.
            ssaoMaterial = getSSAOMaterial();
            ssaoMaterial.uniform("normalTexture").value = normalRenderTarget;
            ssaoMaterial.uniform("depthTexture").value = normalRenderTarget.getDepthTexture();
            // noiseScale is the target size divided by 4, for example (240, 135) at 960x540, so
            // each noise texel lands on one pixel and the pattern repeats every 4x4 block.
            ssaoMaterial.uniform("noiseTexture").value = noiseTexture;
            ((Vector2) ssaoMaterial.uniform("noiseScale").value)
                    .set(width / (float) NOISE_TEXTURE_SIZE, height / (float) NOISE_TEXTURE_SIZE);

            ssaoRenderTarget = new RenderTarget(width, height);
            // Occlusion is a single scalar, so one 8-bit channel is enough; a full-screen quad
            // needs no depth buffer.
            ssaoRenderTarget.setFormat(Format.R8);
            ssaoRenderTarget.setFilter(Filter.NEAREST);
            ssaoRenderTarget.setUseDepthBuffer(false);
        }

        {   // Blur render target.
            blurMaterial = getBlurMaterial();
            // The blur reads the raw occlusion target, and texSize is set to one texel's UV step
            // so the shader's offsets count whole texels.
            blurMaterial.uniform("ssaoTexture").value = ssaoRenderTarget;
            ((Vector2) blurMaterial.uniform("texSize").value)
                    .set(1.0f / width, 1.0f / height);

            blurRenderTarget = new RenderTarget(width, height);
            blurRenderTarget.setFormat(Format.R8);
            blurRenderTarget.setFilter(Filter.NEAREST);
            blurRenderTarget.setUseDepthBuffer(false);
        }

        {   // Other materials.
            copyMaterial = new CopyPass().getMaterial();
            overlayMaterial = getOverlayMaterial();
            // The overlay reads the blurred occlusion, not the raw result.
            overlayMaterial.uniform("ssaoTexture").value = blurRenderTarget;
        }

        initialized = true;
    }

    @Override
    public void render(Scene scene, Camera camera) {
        if (!initialized) init();

        manager.renderer.setBackgroundEnabled(false);
        int originalClearColor = manager.renderer.getClearColor();
        // The renderer's clear colour is swapped for the normal pass and restored at the next
        // block, so later draws clear as before.
        manager.renderer.setClearColor(0xFF7777FF);

        // The override makes every drawn object output its normal; it is removed again before the
        // scene can be drawn into the output buffer below.
        scene.setOverrideMaterial(normalMaterial);

        // Only objects on layer 24 are drawn into the normal buffer.
        int originalLayerMask = camera.layers.clear();
        camera.layers.set(24);
        manager.renderer.drawFrame(scene, camera, normalRenderTarget);
        camera.layers.setBits(originalLayerMask);

        scene.setOverrideMaterial(null);

        manager.renderer.setClearColor(originalClearColor);
        manager.renderer.setBackgroundEnabled(true);

        // Camera matrices and near/far are set on every frame because the shader needs the current
        // projection to turn depth into view positions and back.
        ssaoMaterial.uniform("cameraProjectionMatrix").value = camera.projectionMatrix;
        ssaoMaterial.uniform("cameraInvProjectionMatrix").value = camera.inverseProjectionMatrix;
        ((Vector2) ssaoMaterial.uniform("cameraNearFar").value).set(camera.getNear(), camera.getFar());

        // Order matters: the occlusion quad reads the normal target just drawn, and the blur quad
        // reads the occlusion target.
        manager.renderQuad(ssaoMaterial, ssaoRenderTarget);
        manager.renderQuad(blurMaterial, blurRenderTarget);

        RenderTarget writeBuffer = !renderToScreen ? manager.writeBuffer : manager.screenBuffer;

        // When the manager flags that the read buffer holds no scene yet, the scene is drawn
        // straight into the output and the flag is cleared; otherwise the previous pass result in
        // readBuffer is copied across.
        if (manager.needsRenderToReadBuffer) {
            manager.renderer.drawFrame(scene, camera, writeBuffer);
            manager.needsRenderToReadBuffer = false;
        } else {
            copyMaterial.uniform("sceneTexture").value = manager.readBuffer;
            manager.renderQuad(copyMaterial, writeBuffer);
        }

        // MULTIPLY blending scales the colour already in writeBuffer by the occlusion value, so 1
        // leaves a pixel unchanged and 0 turns it black.
        manager.renderQuad(overlayMaterial, writeBuffer, false);
    }

    private ShaderMaterial getSSAOMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassMaterial");
        // For each fragment the shader rebuilds the view position from depth, decodes the normal
        // from [0,1] to [-1,1], and builds a basis whose z axis is the normal. Each kernel sample
        // is rotated into that basis, scaled by the radius, projected to UV and counted as
        // occluded when the stored depth is at least minZ nearer than the sample but no more than
        // maxZ away. rangeCheck fades samples whose stored depth differs strongly from the origin
        // depth. The output is 1 minus the mean occlusion, raised to the power parameter.
        material.setFragmentShader(
                "uniform sampler2D normalTexture;",
                "uniform sampler2D depthTexture;",
                "uniform sampler2D noiseTexture;",
                "uniform vec3 kernel[KERNEL_SIZE];",
                "uniform vec2 noiseScale;",
                "uniform vec2 cameraNearFar;",
                "uniform mat4 cameraProjectionMatrix;",
                "uniform mat4 cameraInvProjectionMatrix;",
                "uniform vec4 parameters;",

                "in vec2 vUV;",

                "#include <utils>",

                "vec3 getViewPosition(highp sampler2D depthMap, vec2 uv, float near, float far, mat4 projectionMatrix, mat4 inverseProjectionMatrix) {",
                "float depth = texture(depthMap, uv).r;",
                "float viewZ = perspectiveDepthToViewZ(depth, near, far);",
                "float clipW = projectionMatrix[2][3] * viewZ + projectionMatrix[3][3];",
                "vec4 clipPosition = vec4((vec3(uv, depth) - 0.5) * 2.0, 1.0);",
                "clipPosition *= clipW;",
                "return (inverseProjectionMatrix * clipPosition).xyz;",
                "}",

                "void main() {",
                "vec3 originPos = getViewPosition(depthTexture, vUV, cameraNearFar.x, cameraNearFar.y, cameraProjectionMatrix, cameraInvProjectionMatrix);",
                "vec3 normal = texture(normalTexture, vUV).rgb * 2.0 - 1.0;",
                "vec3 random = texture(noiseTexture, vUV * noiseScale).xyz;",
                "vec3 tangent = normalize(random - normal * dot(random, normal));",
                "vec3 bitangent = cross(normal, tangent);",
                "mat3 kernelMatrix = mat3(tangent, bitangent, normal);",
                "float occlusion = 0.0;",
                "float originDepth = viewZToOrthographicDepth(originPos.z, cameraNearFar.x, cameraNearFar.y);",
                "float minZ = parameters.z;",
                "float maxZ = parameters.w;",
                "for (int i = 0; i < KERNEL_SIZE; i++) {",
                "vec3 samplePos = kernelMatrix * kernel[i];",
                "samplePos = samplePos * parameters.x + originPos;",
                "vec4 offsetUV = cameraProjectionMatrix * vec4(samplePos, 1.0);",
                "offsetUV /= offsetUV.w;",
                "offsetUV.xy = offsetUV.xy * 0.5 + 0.5;",
                "float depth = readDepth(depthTexture, offsetUV.xy, cameraNearFar.x, cameraNearFar.y);",
                "float sampleDepth = viewZToOrthographicDepth(samplePos.z, cameraNearFar.x, cameraNearFar.y);",
                "float rangeCheck = smoothstep(0.0, 1.0, parameters.x / abs(originDepth - depth));",
                "occlusion += step(depth, sampleDepth - minZ) * step(sampleDepth, depth + maxZ) * rangeCheck;",
                "}",
                "occlusion = 1.0 - clamp(occlusion / float(KERNEL_SIZE), 0.0, 1.0);",
                "outFragColor = vec4(pow(occlusion, parameters.y));",
                "}"
        );
        // KERNEL_SIZE is derived from the kernel length, for example 48 floats give 16 samples,
        // and it sizes both the uniform array and the loop.
        material.defines.put("KERNEL_SIZE", kernel.length / 3);

        material.addUniform("normalTexture", Uniform.Type.t);
        material.addUniform("depthTexture", Uniform.Type.t);
        material.addUniform("noiseTexture", Uniform.Type.t);
        material.addUniform("noiseScale", Uniform.Type.v2, new Vector2());
        material.addUniform("kernel", Uniform.Type.fv3, kernel);
        material.addUniform("parameters", Uniform.Type.v4, parameters);
        material.addUniform("cameraNearFar", Uniform.Type.v2, new Vector2());
        material.addUniform("cameraProjectionMatrix", Uniform.Type.m4);
        material.addUniform("cameraInvProjectionMatrix", Uniform.Type.m4);
        material.setBlending(Material.Blending.NONE);
        material.setPrecision(Material.Precision.HIGHP);

        return material;
    }

    private ShaderMaterial getBlurMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassBlurMaterial");
        // hlim centres the window on the pixel: with blurSize 4 it is -1.5, giving offsets of
        // -1.5, -0.5, 0.5 and 1.5 texels on each axis, and the sum is divided by 16.
        material.setFragmentShader(
                "uniform sampler2D ssaoTexture;",
                "uniform vec2 texSize;",
                "uniform int blurSize;",

                "in vec2 vUV;",

                "void main() {",
                "float result = 0.0;",
                "float hlim = float(-blurSize) * 0.5 + 0.5;",
                "for (int x = 0; x < blurSize; x++) {",
                "for (int y = 0; y < blurSize; y++) {",
                "vec2 offset = (vec2(float(x) + hlim, float(y) + hlim)) * texSize;",
                "result += texture(ssaoTexture, vUV + offset).r;",
                "}",
                "}",
                "outFragColor = vec4(result / float(blurSize * blurSize));",
                "}"
        );
        material.addUniform("ssaoTexture", Uniform.Type.t);
        material.addUniform("texSize", Uniform.Type.v2, new Vector2());
        // The blur size is captured when the material is built in init.
        material.addUniform("blurSize", Uniform.Type.i, blurSize);
        material.setBlending(Material.Blending.NONE);

        return material;
    }

    private ShaderMaterial getOverlayMaterial() {
        ShaderMaterial material = new ShaderMaterial("SSAOPassOverlayMaterial");
        material.setFragmentShader(
                "in vec2 vUV;",
                "uniform sampler2D ssaoTexture;",

                "void main() {",
                "outFragColor = vec4(texture(ssaoTexture, vUV).r);",
                "}"
        );
        // Depth test and write are off so the overlay covers the whole quad whatever depth the
        // scene left behind.
        material.setDepthTest(false);
        material.setDepthWrite(false);
        material.setTransparent(true);
        material.setPremultipliedAlpha(true);
        material.setBlending(Material.Blending.MULTIPLY);
        material.addUniform("ssaoTexture", Uniform.Type.t);

        return material;
    }

    @Override
    public void onDestroy() {
        // Only the three render targets are released, and only if init ran; clearing the flag
        // makes the next render build new ones.
        if (initialized) {
            normalRenderTarget.onDestroy();
            ssaoRenderTarget.onDestroy();
            blurRenderTarget.onDestroy();

            initialized = false;
        }
    }
}
