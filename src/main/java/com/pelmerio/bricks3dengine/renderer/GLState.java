/*
 * Caches the OpenGL ES state it last sent, so each setter calls GLES20 only when the value
 * changes. Unknown values are held as null, or NaN for the polygon offset numbers; these never
 * match a requested value, so the next call always goes through. reset() returns every cached
 * value to unknown. Vertex attribute arrays are tracked per draw: initAttributes() clears the used
 * marks, enableAttribute() marks and enables each location needed, and disableUnusedAttributes()
 * turns off the rest. The stencil function, stencil op and scissor box are passed straight to
 * OpenGL without caching.
 */
package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Color;
import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.material.Material;

import java.util.Arrays;

/**
 * Keeps the OpenGL state set last, so that a value is sent to OpenGL only when it changes.
 */
public class GLState {
    /**
     * Attribute locations must be below this, else the boolean arrays throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final int MAX_VERTEX_ATTRIBUTES = 32;

    /**
     * Locations marked as used since the last initAttributes(), compared against the array below.
     */
    private final boolean[] newAttributes = new boolean[MAX_VERTEX_ATTRIBUTES];
    private final boolean[] enabledAttributes = new boolean[MAX_VERTEX_ATTRIBUTES];
    private final Viewport currentViewport = new Viewport();

    // null while unknown: the next call sends its value.
    private Integer clearColor;
    private Material.Blending blending;
    private boolean premultipliedAlpha;
    private Material.FaceCulling faceCulling;
    private Boolean depthTest;
    private Boolean depthWrite;
    private Boolean colorWrite;
    private Boolean stencilTest;
    private Boolean scissorTest;
    private Boolean polygonOffset;
    private float polygonOffsetFactor;
    private float polygonOffsetUnits;

    public GLState() {
        reset();
    }

    /**
     * Disables the enabled vertex attributes and forgets the cached state.
     */
    public void reset() {
        // Only arrays that this object enabled are disabled here.
        for (int i = 0; i < MAX_VERTEX_ATTRIBUTES; i++) {
            if (enabledAttributes[i]) {
                GLES20.glDisableVertexAttribArray(i);
                enabledAttributes[i] = false;
            }
        }
        // A negative size is meant to differ from any real viewport, so the next viewport() call
        // sees a change and sends glViewport.
        currentViewport.set(0, 0, -1, -1);
        clearColor = null;
        blending = null;
        faceCulling = null;
        depthTest = null;
        depthWrite = null;
        colorWrite = null;
        stencilTest = null;
        scissorTest = null;
        polygonOffset = null;
        // NaN never equals any float, so the next enabled polygon offset is always sent.
        polygonOffsetFactor = Float.NaN;
        polygonOffsetUnits = Float.NaN;
    }

    public void viewport(Viewport viewport) {
        if (!currentViewport.equals(viewport)) {
            currentViewport.copy(viewport);
            GLES20.glViewport(viewport.x, viewport.y, viewport.width, viewport.height);
        }
    }

    public void setClearColor(int color) {
        // The null check must come first, because comparing a null Integer with an int unboxes it
        // and throws NullPointerException.
        if (clearColor == null || clearColor != color) {
            clearColor = color;
            // Color channels 0..255 map to 0..1. For example, 0xFF808080 gives 128/255 ≈ 0.502 for
            // red, green and blue, and 1.0 for alpha.
            GLES20.glClearColor(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f,
                    Color.alpha(color) / 255f);
        }
    }

    /**
     * Sets the blending, depth, color write, face culling and polygon offset of a material.
     * An opaque material with normal blending is drawn without blending.
     */
    public void setMaterial(Material material) {
        Material.Blending blending = material.getBlending();
        // Normal blending on an opaque material becomes NONE, so GL_BLEND is disabled for that
        // draw. Transparent materials and the other modes keep their blending.
        if (blending == Material.Blending.NORMAL && !material.isTransparent()) {
            blending = Material.Blending.NONE;
        }
        setBlending(blending, material.isPremultipliedAlpha());
        setFaceCulling(material.getFaceCulling());
        setDepthTest(material.isDepthTest());
        setDepthWrite(material.isDepthWrite());
        setColorWrite(material.isColorWrite());
        setPolygonOffset(material.isPolygonOffset(), material.getPolygonOffsetFactor(), material.getPolygonOffsetUnits());
    }

    public void setBlending(Material.Blending blending, boolean premultipliedAlpha) {
        // After reset() the cached blending is null, so the first call with a non-null blending
        // passes this check whatever premultipliedAlpha holds.
        if (blending == this.blending && premultipliedAlpha == this.premultipliedAlpha) {
            return;
        }
        this.blending = blending;
        this.premultipliedAlpha = premultipliedAlpha;
        if (blending == Material.Blending.NONE || blending == Material.Blending.COPY) {
            GLES20.glDisable(GLES20.GL_BLEND);
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
        switch (blending) {
            case NORMAL:
                if (premultipliedAlpha) {
                    GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                } else {
                    // Color is weighted by source alpha, but alpha is weighted by ONE, so
                    // destination alpha builds up coverage. For example, a source alpha of 0.5
                    // over a destination alpha of 1 stays 1 (0.5 + 1 × 0.5), where SRC_ALPHA would
                    // give 0.75.
                    GLES20.glBlendFuncSeparate(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA,
                            GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                }
                break;
            case ADDITIVE:
                GLES20.glBlendFunc(premultipliedAlpha ? GLES20.GL_ONE : GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
                break;
            case SUBTRACTIVE:
                // The result is destination × (1 − source color): a white source gives black, and
                // a black source leaves the destination unchanged.
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_ONE_MINUS_SRC_COLOR);
                break;
            case MULTIPLY:
                GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_COLOR);
                break;
        }
    }

    public void setFaceCulling(Material.FaceCulling faceCulling) {
        if (faceCulling == this.faceCulling) {
            return;
        }
        this.faceCulling = faceCulling;
        if (faceCulling == Material.FaceCulling.NONE) {
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        } else {
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            // Any value other than NONE and FRONT culls back faces.
            GLES20.glCullFace(faceCulling == Material.FaceCulling.FRONT ? GLES20.GL_FRONT : GLES20.GL_BACK);
        }
    }

    public void setDepthTest(boolean enabled) {
        depthTest = setCapability(GLES20.GL_DEPTH_TEST, enabled, depthTest);
    }

    public void setDepthWrite(boolean enabled) {
        if (depthWrite == null || depthWrite != enabled) {
            depthWrite = enabled;
            GLES20.glDepthMask(enabled);
        }
    }

    public void setColorWrite(boolean enabled) {
        if (colorWrite == null || colorWrite != enabled) {
            colorWrite = enabled;
            GLES20.glColorMask(enabled, enabled, enabled, enabled);
        }
    }

    public void setStencilTest(boolean enabled) {
        stencilTest = setCapability(GLES20.GL_STENCIL_TEST, enabled, stencilTest);
    }

    public void setStencilFunc(int func, int ref, int mask) {
        GLES20.glStencilFunc(func, ref, mask);
    }

    public void setStencilOp(int fail, int zFail, int zPass) {
        GLES20.glStencilOp(fail, zFail, zPass);
    }

    public void setScissorTest(boolean enabled) {
        scissorTest = setCapability(GLES20.GL_SCISSOR_TEST, enabled, scissorTest);
    }

    public void scissor(int x, int y, int width, int height) {
        GLES20.glScissor(x, y, width, height);
    }

    private void setPolygonOffset(boolean enabled, float factor, float units) {
        polygonOffset = setCapability(GLES20.GL_POLYGON_OFFSET_FILL, enabled, polygonOffset);
        // Factor and units are compared only while the offset is enabled. While it is disabled the
        // cached numbers stay as they are, so enabling it again with the same numbers sends
        // nothing.
        if (enabled && (factor != polygonOffsetFactor || units != polygonOffsetUnits)) {
            polygonOffsetFactor = factor;
            polygonOffsetUnits = units;
            GLES20.glPolygonOffset(factor, units);
        }
    }

    private static Boolean setCapability(int capability, boolean enabled, Boolean current) {
        // Returns the requested value, which the caller stores as the new cache. The GL call is
        // made only when the cache is null or holds a different value.
        if (current == null || current != enabled) {
            if (enabled) {
                GLES20.glEnable(capability);
            } else {
                GLES20.glDisable(capability);
            }
        }
        return enabled;
    }

    /**
     * Starts a new set of vertex attributes: those not enabled again before
     * {@link #disableUnusedAttributes()} are disabled then.
     */
    public void initAttributes() {
        Arrays.fill(newAttributes, false);
    }

    public void enableAttribute(int location) {
        // Marked on every call, even when already enabled, so that disableUnusedAttributes() keeps
        // this location.
        newAttributes[location] = true;
        if (!enabledAttributes[location]) {
            enabledAttributes[location] = true;
            GLES20.glEnableVertexAttribArray(location);
        }
    }

    public void disableUnusedAttributes() {
        for (int i = 0; i < MAX_VERTEX_ATTRIBUTES; i++) {
            // A location enabled in OpenGL but not requested since initAttributes() is disabled
            // here, so the next draw does not read an array it did not set up.
            if (enabledAttributes[i] && !newAttributes[i]) {
                enabledAttributes[i] = false;
                GLES20.glDisableVertexAttribArray(i);
            }
        }
    }
}
