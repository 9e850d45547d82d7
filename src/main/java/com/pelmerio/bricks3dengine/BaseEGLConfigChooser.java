/*
 * Picks an EGL frame-buffer configuration for OpenGL ES 2.0 rendering from the channel, depth and
 * stencil bit sizes given at construction. chooseConfig first asks EGL for one config matching the
 * full attribute list, which includes multisampling when antialias is on. If none matches, it
 * retries once without the multisampling attributes and returns null when that also fails.
 */
package com.pelmerio.bricks3dengine;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class BaseEGLConfigChooser implements GLSurfaceView.EGLConfigChooser {
    /**
     * Value of the EGL renderable-type bit for OpenGL ES 2.0, which EGL10 does not define as a
     * constant.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;
    private final boolean antialias;
    private final int depthSize;
    private final int stencilSize;
    private final int redSize;
    private final int greenSize;
    private final int blueSize;
    private final int alphaSize;
    private final int antialiasSamples;

    public BaseEGLConfigChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize, boolean antialias, int antialiasSamples) {
        this.redSize = redSize;
        this.greenSize = greenSize;
        this.blueSize = blueSize;
        this.alphaSize = alphaSize;
        this.depthSize = depthSize;
        this.stencilSize = stencilSize;
        this.antialias = antialias;
        this.antialiasSamples = antialiasSamples;
    }

    /**
     * Builds an EGL_NONE-terminated list of key/value pairs, where EGL treats each size as a
     * minimum. With antialias true it also asks for one sample buffer with antialiasSamples
     * samples, for example 4 for 4x multisampling.
     */
    private int[] getAttribList(boolean antialias) {
        if (antialias) {
            return new int[]{
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_SAMPLE_BUFFERS, 1,
                EGL10.EGL_SAMPLES, antialiasSamples,
                EGL10.EGL_NONE
            };
        } else {
            return new int[]{
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_RED_SIZE, redSize,
                EGL10.EGL_GREEN_SIZE, greenSize,
                EGL10.EGL_BLUE_SIZE, blueSize,
                EGL10.EGL_ALPHA_SIZE, alphaSize,
                EGL10.EGL_DEPTH_SIZE, depthSize,
                EGL10.EGL_STENCIL_SIZE, stencilSize,
                EGL10.EGL_NONE
            };
        }
    }

    @Override
    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        // With a capacity of one, only the first config EGL returns is used, and numConfigs[0]
        // reports how many were written (0 or 1).
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        egl.eglChooseConfig(display, getAttribList(antialias), configs, 1, numConfigs);

        if (numConfigs[0] > 0) {
            return configs[0];
        } else {
            // Fallback when no multisampled config exists; when antialias is already false, this
            // repeats the same query.
            egl.eglChooseConfig(display, getAttribList(false), configs, 1, numConfigs);

            if (numConfigs[0] > 0) {
                return configs[0];
            } else {
                // Reached when not even the plain attributes match; callers receive null.
                return null;
            }
        }
    }
}
