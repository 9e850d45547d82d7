/*
 * Renders offscreen into a width-by-height EGL pbuffer and reads the result back as an ARGB_8888
 * Bitmap. The constructor sets up the display, an 8-8-8 colour and 24-bit depth config, a context
 * and the pbuffer, makes them current on the calling thread and records that thread's name.
 * setRenderer then runs the renderer's surface-created and surface-changed callbacks, and
 * generateBitmap draws a frame and copies its pixels. Both do their work only on that same thread.
 * onDestroy unbinds and releases the EGL objects.
 */
package com.pelmerio.bricks3dengine;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLPixelBuffer implements EventListeners.OnDestroyListener {
    private GLRenderer renderer;

    private final String threadOwner;
    private final int width;
    private final int height;
    private final EGL10 egl;
    private final EGLDisplay eglDisplay;
    private final EGLConfig eglConfig;
    private final EGLContext eglContext;
    private final EGLSurface eglSurface;
    private final GL10 gl;

    public GLPixelBuffer(int width, int height) {
        this.width = width;
        this.height = height;

        // Pbuffer size attributes, terminated by EGL_NONE as EGL requires.
        int[] attrib = new int[]{EGL10.EGL_WIDTH, width, EGL10.EGL_HEIGHT, height, EGL10.EGL_NONE};

        BaseEGLConfigChooser eglConfigChooser = new BaseEGLConfigChooser(8, 8, 8, 0, 24, 0, false, 0);
        GLTextureView.EGLContextFactory eglContextFactory = new GLTextureView.EGLContextFactory();

        egl = (EGL10) EGLContext.getEGL();
        eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        // The two-element array receives the EGL major and minor version, which are not read
        // afterwards.
        egl.eglInitialize(eglDisplay, new int[2]);
        eglConfig = eglConfigChooser.chooseConfig(egl, eglDisplay);
        eglContext = eglContextFactory.createContext(egl, eglDisplay, eglConfig);
        eglSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attrib);
        // Binding the context here ties later GL calls to the constructing thread, which is why
        // the other methods check threadOwner.
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        gl = (GL10) eglContext.getGL();

        // Name of the thread the context was made current on; setRenderer and generateBitmap
        // compare the current thread's name against it.
        threadOwner = Thread.currentThread().getName();
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public void setRenderer(GLRenderer renderer) {
        this.renderer = renderer;

        // The renderer is stored even when called from another thread, but its setup callbacks run
        // only on the owning thread, and generateBitmap does not repeat them.
        if (!Thread.currentThread().getName().equals(threadOwner)) return;

        renderer.onSurfaceCreated(gl, eglConfig);
        renderer.onSurfaceChanged(gl, width, height);
    }

    public Bitmap generateBitmap() {
        if (renderer == null) return null;
        if (!Thread.currentThread().getName().equals(threadOwner)) return null;

        renderer.onDrawFrame(gl);

        // Reads the whole frame starting at the origin; createBitmap needs an array of at least
        // width*height entries.
        int[] pixelsARGB = renderer.getPixelsARGB(0, 0, width, height, true);
        Bitmap bitmap = Bitmap.createBitmap(pixelsARGB, width, height, Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    @Override
    public void onDestroy() {
        // Unbinds the context before destroying the surface and the context, then terminates the
        // display, so no rendering is possible afterwards.
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
    }
}
