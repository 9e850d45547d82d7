/*
 * Applies one preset filter to a bitmap by rendering it offscreen through the engine's
 * post-processing chain. createPixelBuffer builds a pixel buffer the size of the bitmap, with a
 * renderer whose scene holds a single textured, transparent quad seen through an orthographic
 * camera. apply picks the passes for the requested effect and adds them to that renderer's
 * post-process manager. It then reads the result back with generateBitmap and frees the scene,
 * renderer and buffer through destroyPixelBuffer. Each call builds and tears down its own buffer,
 * so no GL state is kept between calls.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.GLPixelBuffer;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Texture;

public abstract class ImageEffects {
    /**
     * NONE matches no case in apply, so no pass is added and the result is the quad rendered
     * unchanged; a null effect makes the switch throw a NullPointerException.
     */
    public enum Effect {
        NONE, GRAYSCALE, COLORTONE_SEPIA, DUOTONE_RED, DUOTONE_GREEN, DUOTONE_BLUE,
        POSTERIZE, CARTOON, OIL_PAINT, PENCIL_SKETCH, LOMOISH, VIVIDLOMO
    }

    /**
     * The buffer must exist before the renderer is attached with setRenderer, and its size is
     * taken from the bitmap so the read-back keeps the source dimensions.
     */
    private static GLPixelBuffer createPixelBuffer(Context context, Bitmap bitmap) {
        GLPixelBuffer pixelBuffer = new GLPixelBuffer(bitmap.getWidth(), bitmap.getHeight());
        GLRenderer renderer = new GLRenderer(context);
        renderer.setClearColor(Color.TRANSPARENT);
        // The camera spans -1 to 1 on both axes, with near 0 and far 1.
        renderer.setCamera(new OrthographicCamera(-1f, 1f, 1f, -1f, 0f, 1f));

        Scene scene = new Scene();
        // Bitmap.copy with mutable true creates a new bitmap, so the texture holds that copy
        // rather than the caller's bitmap.
        Texture texture = new Texture(bitmap.copy(bitmap.getConfig(), true));
        scene.addChild(new Quad(new MeshMaterial(texture).setTransparent(true)));
        renderer.setScene(scene);

        pixelBuffer.setRenderer(renderer);
        return pixelBuffer;
    }

    /**
     * Scene objects are destroyed first, then the renderer, then the buffer. The renderer is read
     * from the buffer before the buffer's own onDestroy runs.
     */
    private static void destroyPixelBuffer(GLPixelBuffer pixelBuffer) {
        GLRenderer renderer = pixelBuffer.getRenderer();
        renderer.getScene().forEach(object3D -> {
            object3D.onDestroy();
            return true;
        });
        renderer.onDestroy();
        pixelBuffer.onDestroy();
    }

    public static Bitmap apply(Context context, Bitmap bitmap, Effect effect) {
        GLPixelBuffer pixelBuffer = createPixelBuffer(context, bitmap);
        PostProcessManager processManager = pixelBuffer.getRenderer().getPostProcessManager();

        switch (effect) {
            case GRAYSCALE: {
                processManager.addPass(new GrayscalePass());
                break;
            }
            case COLORTONE_SEPIA: {
                // A tone pass is followed by a hue/saturation pass with the same arguments that
                // CARTOON and VIVIDLOMO use.
                processManager.addPass(new ColorTonePass(0xAC7A33));
                HueSaturationPass hueSaturationPass = new HueSaturationPass(0f, 0.5f);
                processManager.addPass(hueSaturationPass);
                break;
            }
            case DUOTONE_RED: {
                // The three duotone cases differ only in the pair of RGB colors, which carry no
                // alpha byte, passed to the gradient map.
                processManager.addPass(new GradientMapPass(0x102771, 0xFF4A52));
                break;
            }
            case DUOTONE_GREEN: {
                processManager.addPass(new GradientMapPass(0x06417A, 0x43F891));
                break;
            }
            case DUOTONE_BLUE: {
                processManager.addPass(new GradientMapPass(0x1F4957, 0x469FC0));
                break;
            }
            case POSTERIZE: {
                PosterizePass posterizePass = new PosterizePass(3);
                posterizePass.setBlendMode(ShaderPass.BlendMode.ADDITIVE, 0.8f);
                processManager.addPass(posterizePass);
                break;
            }
            case CARTOON: {
                // Apply some color effects to divide the colors.
                processManager.addPass(new HueSaturationPass(0f, 0.5f));
                // Apply blur to merge the color transitions.
                processManager.addPass(new BoxBlurPass(4));
                // Apply edge detection to separate the elements in the scene.
                EdgeDetectionPass edgeDetectionPass = new EdgeDetectionPass();
                edgeDetectionPass.setColor(0x404040);
                edgeDetectionPass.setThreshold(0.3f);
                // The edge detector is turned into a ShaderPass sized to the bitmap, and
                // setBlendMode is then called on that ShaderPass, so multiply at 0.9 darkens the
                // image only where edges are found.
                ShaderPass edgeDetectionShaderPass = edgeDetectionPass.toShaderPass(bitmap.getWidth(), bitmap.getHeight());
                edgeDetectionShaderPass.setBlendMode(ShaderPass.BlendMode.MULTIPLY, 0.9f);
                processManager.addPass(edgeDetectionShaderPass);
                break;
            }
            case OIL_PAINT: {
                processManager.addPass(new OilPaintPass());
                break;
            }
            case PENCIL_SKETCH: {
                processManager.addPass(new GrayscalePass());

                // The copy is placed after grayscale, so its buffer holds the gray image, while
                // the chain goes on to invert and blur it. The color-dodge blend then combines the
                // blurred negative with that gray copy.
                CopyPass copyPass = new CopyPass();
                processManager.addPass(copyPass);

                processManager.addPass(new InvertColorPass());
                processManager.addPass(new BoxBlurPass(8));

                ImageBlendPass imageBlendPass = new ImageBlendPass();
                imageBlendPass.setImage(copyPass.getCopyBuffer());
                imageBlendPass.setBlendMode(ShaderPass.BlendMode.COLOR_DODGE, 0.8f);
                processManager.addPass(imageBlendPass);
                break;
            }
            case LOMOISH: {
                // Here the copy is taken before any change, so the final overlay blends the
                // blurred gray image with the untouched source.
                CopyPass copyPass = new CopyPass();
                processManager.addPass(copyPass);

                // Desaturate
                processManager.addPass(new GrayscalePass());

                // Blur
                processManager.addPass(new BoxBlurPass(8));

                ImageBlendPass imageBlendPass = new ImageBlendPass();
                imageBlendPass.setImage(copyPass.getCopyBuffer());
                imageBlendPass.setBlendMode(ShaderPass.BlendMode.OVERLAY, 1f);
                processManager.addPass(imageBlendPass);

                VignettePass vignettePass = new VignettePass();
                processManager.addPass(vignettePass);
                break;
            }
            case VIVIDLOMO: {
                // As in LOMOISH, the copy holds the source before saturation and contrast, and the
                // overlay is followed by a small blur and a vignette.
                CopyPass copyPass = new CopyPass();
                processManager.addPass(copyPass);

                // Saturation
                HueSaturationPass hueSaturationPass = new HueSaturationPass(0f, 0.5f);
                processManager.addPass(hueSaturationPass);

                // Contrast
                BrightContrastPass brightContrastPass = new BrightContrastPass(0f, 0.5f);
                processManager.addPass(brightContrastPass);

                ImageBlendPass imageBlendPass = new ImageBlendPass();
                imageBlendPass.setImage(copyPass.getCopyBuffer());
                imageBlendPass.setBlendMode(ShaderPass.BlendMode.OVERLAY, 1f);
                processManager.addPass(imageBlendPass);

                processManager.addPass(new BoxBlurPass(2));

                VignettePass vignettePass = new VignettePass();
                processManager.addPass(vignettePass);
                break;
            }
        }

        // The bitmap is generated while the GL objects still exist; they are freed only after the
        // read-back.
        Bitmap filteredBitmap = pixelBuffer.generateBitmap();
        destroyPixelBuffer(pixelBuffer);

        return filteredBitmap;
    }
}
