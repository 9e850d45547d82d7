package com.pelmerio.bricks3dengine;

import android.opengl.GLSurfaceView;

import com.pelmerio.bricks3dengine.renderer.GLCapabilities;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Holds the EGL context factory of the engine's GL surfaces (GLView, GLPixelBuffer).
 */
public class GLTextureView {
    /**
     * The EGL attribute that picks the OpenGL ES major version of a new context; EGL10 has no
     * constant for it.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

    /**
     * Creates an OpenGL ES 3 context when {@link GLCapabilities#supportsGLES3}, else or if that fails
     * (then clearing the flag) an OpenGL ES 2 context.
     */
    public static class EGLContextFactory implements GLSurfaceView.EGLContextFactory {

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            if (GLCapabilities.supportsGLES3) {
                EGLContext context = createContext(egl, display, config, 3);
                if (context != EGL10.EGL_NO_CONTEXT) {
                    return context;
                }
                // The flag is cleared so that it matches the ES 2 context that is actually created
                // below.
                GLCapabilities.supportsGLES3 = false;
            }
            return createContext(egl, display, config, 2);
        }

        private static EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, int version) {
            // EGL attribute lists are key-value pairs and must end with EGL_NONE.
            int[] attributes = {EGL_CONTEXT_CLIENT_VERSION, version, EGL10.EGL_NONE};
            return egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, attributes);
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            egl.eglDestroyContext(display, context);
        }
    }
}
