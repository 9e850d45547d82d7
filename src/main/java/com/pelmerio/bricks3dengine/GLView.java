package com.pelmerio.bricks3dengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.concurrent.CountDownLatch;

/**
 * The view the engine renders into, with its {@link GLRenderer}. Set it up, then call {@link #init()}.
 */
public class GLView extends GLSurfaceView {
    private final GLRenderer renderer;
    private boolean antialias = false;
    private int antialiasSamples = 4;
    private boolean renderContinuously = true;
    private boolean initialized = false;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new GLRenderer(context);
    }

    /**
     * Creates the OpenGL ES context (3 where the device has it, else 2) with 8 bits per color and alpha,
     * a 24-bit depth and 8-bit stencil buffer and, if set, multisample antialiasing, and starts rendering.
     */
    public void init() {
        GLCapabilities.supportsGLES3 = GLCapabilities.getGLESVersion(getContext()) >= 3;
        setEGLContextFactory(new GLTextureView.EGLContextFactory());
        setEGLConfigChooser(new BaseEGLConfigChooser(8, 8, 8, 8, 24, 8, antialias, antialiasSamples));
        // The renderer keeps its programs and buffers, so the context must outlive a pause.
        setPreserveEGLContextOnPause(true);
        setRenderer(renderer);
        initialized = true;
        setRenderContinuously(renderContinuously);
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public void setAntialias(boolean antialias) {
        this.antialias = antialias;
    }

    public void setAntialiasSamples(int antialiasSamples) {
        this.antialiasSamples = antialiasSamples;
    }

    public boolean isRenderContinuously() {
        return renderContinuously;
    }

    /**
     * @param renderContinuously True to render frame after frame, false to render on {@link #requestRender()}.
     */
    public void setRenderContinuously(boolean renderContinuously) {
        this.renderContinuously = renderContinuously;
        if (initialized) {
            setRenderMode(renderContinuously ? RENDERMODE_CONTINUOUSLY : RENDERMODE_WHEN_DIRTY);
        }
    }

    /**
     * Renders a frame and reads it back. Not to be called on the rendering thread.
     *
     * @return The frame, the size of the view.
     */
    public Bitmap generateBitmap() {
        int[] pixels = readFrame(null);
        return Bitmap.createBitmap(pixels, getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    }

    /**
     * Renders a frame without the scene background on a background color and reads back its centered square,
     * scaled to the size. Not to be called on the rendering thread.
     *
     * @return The square image, size by size.
     */
    public Bitmap generateBitmap(int size, int backgroundColor) {
        int width = getWidth();
        int height = getHeight();
        int side = Math.min(width, height);
        Bitmap frame = Bitmap.createBitmap(readFrame(backgroundColor), width, height, Bitmap.Config.ARGB_8888);
        Bitmap square = Bitmap.createBitmap(frame, (width - side) / 2, (height - side) / 2, side, side);
        return Bitmap.createScaledBitmap(square, size, size, true);
    }

    /**
     * Renders a frame on the rendering thread and reads its ARGB pixels, top row first.
     *
     * @param backgroundColor The clear color, drawn instead of the scene background, or null for the frame as is.
     */
    private int[] readFrame(Integer backgroundColor) {
        final int[][] pixels = new int[1][];
        final CountDownLatch done = new CountDownLatch(1);
        queueEvent(() -> {
            int clearColor = renderer.getClearColor();
            boolean backgroundEnabled = renderer.isBackgroundEnabled();
            try {
                if (backgroundColor != null) {
                    renderer.setBackgroundEnabled(false);
                    renderer.setClearColor(backgroundColor);
                }
                renderer.onDrawFrame(null);
                pixels[0] = renderer.getPixelsARGB(0, 0, getWidth(), getHeight(), true);
            } finally {
                if (backgroundColor != null) {
                    renderer.setClearColor(clearColor);
                    renderer.setBackgroundEnabled(backgroundEnabled);
                }
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return pixels[0];
    }
}
