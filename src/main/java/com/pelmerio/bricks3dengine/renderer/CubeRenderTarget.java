package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.texture.Format;

/**
 * Render target with one framebuffer per cube face. All six framebuffers share one cube map
 * texture. getFramebuffer picks the framebuffer for activeCubeFace, so the renderer draws into
 * that face only.
 */
public class CubeRenderTarget extends RenderTarget {

    private int[] framebuffers;
    private int activeCubeFace = 0;

    /**
     * CubeRenderTarget constructor.
     *
     * @param width  Width.
     * @param height Height.
     */
    public CubeRenderTarget(int width, int height) {
        super(width, height);
    }

    /**
     * Set the active cube face.
     *
     * @param cubeFace Cube face.
     */
    public void setActiveCubeFace(int cubeFace) {
        // cubeFace indexes framebuffers directly, so it must be 0..5, in face order starting at
        // POSITIVE_X. No range check is made here.
        activeCubeFace = cubeFace;
    }

    /**
     * Get the active cube face.
     *
     * @return Cube face.
     */
    public int getActiveCubeFace() {
        return activeCubeFace;
    }

    /**
     * Initialize the render target.
     */
    @Override
    public void init() {
        framebuffers = new int[6];
        GLES20.glGenFramebuffers(6, framebuffers, 0);

        int[] renderbuffers = new int[6];
        GLES20.glGenRenderbuffers(6, renderbuffers, 0);

        textureId = GLTextures.generateTextureId();

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, textureId);
        GLTextures.setTextureParameters(this);

        Format format = getFormat();

        // Assumes the six GL_TEXTURE_CUBE_MAP_* face targets are consecutive from POSITIVE_X to
        // NEGATIVE_Z, so i (0..5) stays in step with target.
        for (int i = 0, target = GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X; target <= GLES20.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z; ++target, ++i) {
            GLES20.glTexImage2D(target, 0, format.internalValue, getWidth(), getHeight(), 0, format.value, format.dataType, null);

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, target, textureId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, 0);

        // Set up the renderbuffer attachment of each framebuffer.
        for (int i = 0; i < 6; ++i) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
            setupRenderbuffer(renderbuffers[i]);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        initialized = true;
    }

    /**
     * Get the OpenGL handle of the frame buffer object that will be used to set the buffer that the GPU will render.
     *
     * @return Frame buffer handle.
     */
    @Override
    public int getFramebuffer() {
        // framebuffers is only assigned in init(), so calling this earlier throws. A face outside
        // 0..5 throws as well.
        return framebuffers[activeCubeFace];
    }
}
