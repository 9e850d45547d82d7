package com.pelmerio.bricks3dengine.renderer;

import android.opengl.GLES20;
import android.opengl.GLES30;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * A RenderTarget is an abstraction used to render graphics to a texture.
 */
public class RenderTarget extends Texture {
    /**
     * The viewport holds the size that getWidth and getHeight return, so the size is fixed at
     * construction.
     */
    protected final Viewport viewport;
    protected DepthTexture depthTexture;
    protected boolean initialized;

    private boolean useDepthBuffer;
    private boolean useColorBuffer;
    private boolean useStencilBuffer;

    private int framebuffer;
    private int renderbuffer;

    /**
     * Creates a new RenderTarget.
     *
     * @param width  The width of the render target.
     * @param height The height of the render target.
     */
    public RenderTarget(int width, int height) {
        this.useColorBuffer = true;
        this.useDepthBuffer = true;
        this.useStencilBuffer = false;
        this.viewport = new Viewport();
        this.viewport.set(0, 0, width, height);
        this.initialized = false;

        // Only mip level 0 is allocated in init, so mipmaps stay off and the filters must not need
        // them.
        minFilter = Filter.LINEAR;
        magFilter = Filter.LINEAR;
        generateMipmaps = false;
    }

    /**
     * Sets up the storage for the renderbuffer.
     *
     * @param renderbuffer Specifies the renderbuffer for which to set up storage.
     */
    protected void setupRenderbuffer(int renderbuffer) {
        // Attachments go to whichever framebuffer is bound, so call this only while init has this
        // target's framebuffer bound. With a depth texture, the renderbuffer argument is unused.
        if (depthTexture != null) {
            // A textureId of 0 means the depth texture has no GL storage yet, so it is uploaded
            // before being attached.
            if (depthTexture.textureId == 0) {
                GLTextures.uploadTexture(depthTexture, 0);
            }
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, depthTexture.textureId);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_TEXTURE_2D, depthTexture.textureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        } else {
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbuffer);
            // The combined depth-stencil format is checked first. If neither depth nor stencil is
            // on, nothing is allocated.
            if (useDepthBuffer && useStencilBuffer) {
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH24_STENCIL8, getWidth(), getHeight());
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES30.GL_DEPTH_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
            } else if (!useDepthBuffer && useStencilBuffer) {
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_STENCIL_INDEX8, getWidth(), getHeight());
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES30.GL_STENCIL_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
            } else if (useDepthBuffer) {
                GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES30.GL_DEPTH_COMPONENT24, getWidth(), getHeight());
                GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES30.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbuffer);
            }
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
    }

    /**
     * Invalidates the contents of attachments of a render target.
     *
     * @param attachment The attachments to invalidate.
     */
    public void invalidate(Attachment attachment) {
        // This acts on the currently bound framebuffer, so bind this target first. It needs OpenGL
        // ES 3.0.
        GLES30.glInvalidateFramebuffer(GLES20.GL_FRAMEBUFFER, attachment.values.length, attachment.values, 0);
    }

    /**
     * Initialize a render target.
     */
    protected void init() {
        // Runs only once. Changes to the buffer flags or the depth texture made after this have no
        // effect.
        if (initialized) return;

        int[] buffers = new int[1];
        GLES20.glGenFramebuffers(1, buffers, 0);
        // The framebuffer stays bound until the end of init, so every attachment below goes to it.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer = buffers[0]);

        // Color attachment.
        if (useColorBuffer) {
            Format format = getFormat();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            textureId = GLTextures.generateTextureId();
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLTextures.setTextureParameters(this);
            // A null pixel buffer allocates storage at the target size without uploading any data.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format.internalValue, getWidth(), getHeight(), 0, format.value, format.dataType, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }

        // This stays 0 when a depth texture is used, so onDestroy deletes no renderbuffer.
        renderbuffer = 0;

        // Depth and stencil attachments.
        if (useDepthBuffer || useStencilBuffer) {
            // If there's no target texture for that depth and stencil buffers
            // we need to add render buffers and make a render buffers storage.
            if (depthTexture == null) {
                buffers = new int[1];
                GLES20.glGenRenderbuffers(1, buffers, 0);
                renderbuffer = buffers[0];
            }

            setupRenderbuffer(renderbuffer);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Set only after all attachments exist.
        initialized = true;
    }

    /**
     * Returns 0 before init and after onDestroy.
     */
    public int getFramebuffer() {
        return framebuffer;
    }

    /**
     * @see #setUseDepthBuffer(boolean).
     */
    public boolean isUseDepthBuffer() {
        return useDepthBuffer;
    }

    /**
     * Inform if a render target uses the depth buffer.
     *
     * @param useDepthBuffer True to use the depth buffer.
     */
    public void setUseDepthBuffer(boolean useDepthBuffer) {
        // Only init reads this, so set it before the first init.
        this.useDepthBuffer = useDepthBuffer;
    }

    /**
     * @see #setUseColorBuffer(boolean).
     */
    public boolean isUseColorBuffer() {
        return useColorBuffer;
    }

    /**
     * Inform if a render target uses the color buffer.
     *
     * @param useColorBuffer True to use the color buffer.
     */
    public void setUseColorBuffer(boolean useColorBuffer) {
        // Only init reads this, so set it before the first init.
        this.useColorBuffer = useColorBuffer;
    }

    /**
     * @see #setUseStencilBuffer(boolean).
     */
    public boolean isUseStencilBuffer() {
        return useStencilBuffer;
    }

    /**
     * Inform if a render target uses the stencil buffer.
     *
     * @param useStencilBuffer True to use the stencil buffer.
     */
    public void setUseStencilBuffer(boolean useStencilBuffer) {
        // Only init reads this, so set it before the first init.
        this.useStencilBuffer = useStencilBuffer;
    }

    @Override
    public short getWidth() {
        return viewport.width;
    }

    @Override
    public short getHeight() {
        return viewport.height;
    }

    /**
     * Sets the target texture of the depth and stencil buffers.
     *
     * @param depthTexture The target texture of the depth and stencil buffers.
     */
    public void setDepthTexture(DepthTexture depthTexture) {
        // Must be set before init to be attached. This target then owns it and destroys it in
        // onDestroy.
        this.depthTexture = depthTexture;
    }

    /**
     * @see #setDepthTexture(DepthTexture).
     */
    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    @Override
    public void onDestroy() {
        // 0 is the GL name for no object, so these guards make a repeated onDestroy call harmless.
        if (framebuffer > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }

        if (renderbuffer > 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{renderbuffer}, 0);
            renderbuffer = 0;
        }

        if (depthTexture != null) {
            depthTexture.onDestroy();
            depthTexture = null;
        }

        super.onDestroy();
    }

    /**
     * Each constant holds the attachment enums that invalidate passes as one array to
     * glInvalidateFramebuffer. Varargs lets a constant list several.
     */
    public enum Attachment {
        COLOR(GLES20.GL_COLOR_ATTACHMENT0),
        DEPTH(GLES20.GL_DEPTH_ATTACHMENT),
        DEPTH_STENCIL(GLES30.GL_DEPTH_STENCIL_ATTACHMENT);

        private final int[] values;

        Attachment(int... values) {
            this.values = values;
        }
    }
}
