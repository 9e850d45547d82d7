/*
 * Holds a material's render state and the hooks around shader compilation and per-object drawing.
 * The render state covers blending, depth, culling, transparency, precision, an optional color
 * palette and clipping planes. hashValue builds a key from the state that selects shader variants,
 * and onCompileShader turns the same state into preprocessor defines. Subclasses supply shader
 * sources and uniform or attribute binders and extend both methods. setTransparency, setColors and
 * setClippingPlanes raise needsUpdate because they change the defines, while most other setters
 * only store their value.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLProgram;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

import java.util.Locale;

public class Material implements com.pelmerio.bricks3dengine.core.Cloneable<Material>,
        EventListeners.OnDestroyListener {
    /**
     * Shared counter, pre-incremented, so ids start at 1 and follow creation order.
     */
    private static int instanceCount;
    public final int id = ++instanceCount;
    /**
     * These public underscore fields are set from outside; _boneCount and _singleBoneIndex feed
     * both hashValue and the defines.
     */
    public boolean _useShadowMap = false;
    public boolean _singleBoneIndex = false;
    public byte _boneCount = 0;
    public GLProgram _program;
    private Blending blending = Blending.NORMAL;
    private boolean depthTest = true;
    private boolean depthWrite = true;
    private boolean colorWrite = true;
    private boolean alphaTest = false;
    private boolean polygonOffset = false;
    private float polygonOffsetFactor = 0;
    private float polygonOffsetUnits = 0;
    private boolean flatShading = false;
    private boolean premultipliedAlpha = false;
    private boolean fog = false;
    private float[] colors;
    private float[] clippingPlanes;
    private Object tag;
    /**
     * Used as the prefix of hashValue, so different material classes never share a key; the
     * protected constructor lets a subclass choose this name.
     */
    private final String className;
    private String name = "";
    protected FaceCulling faceCulling = FaceCulling.BACK;
    protected Precision precision = Precision.MEDIUMP;
    protected Transparency transparency = Transparency.DISABLED;
    protected boolean needsUpdate = false;
    protected int color = 0xffffff;
    protected float opacity = 1f;

    public Material() {
        this.className = this.getClass().getSimpleName();
    }

    protected Material(String className) {
        this.className = className;
    }

    public float getOpacity() {
        return this.opacity;
    }

    /**
     * Opacity below 1 switches a DISABLED material to Z_ORDER. Raising it back to 1 leaves
     * transparency on. For example, setOpacity(0.5f) on an opaque material yields Z_ORDER and
     * needsUpdate true.
     */
    public Material setOpacity(float value) {
        this.opacity = value;
        if (value < 1 && this.transparency == Transparency.DISABLED) {
            this.setTransparency(Transparency.Z_ORDER);
        }
        return this;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value == null ? "" : value;
    }

    public boolean isTransparent() {
        return this.transparency != Transparency.DISABLED;
    }

    public Material setTransparent(boolean value) {
        this.setTransparency(value ? Transparency.Z_ORDER : Transparency.DISABLED);
        return this;
    }

    public Transparency getTransparency() {
        return this.transparency;
    }

    /**
     * needsUpdate is assigned rather than or-ed, so setting the current value again leaves it
     * false.
     */
    public Material setTransparency(Transparency value) {
        boolean needsUpdate = value != this.transparency;
        this.transparency = value;
        this.needsUpdate = needsUpdate;
        return this;
    }

    public int getColor() {
        return this.color;
    }

    public void setColor(int value) {
        this.color = value;
    }

    /**
     * Each color becomes 3 floats, and the slot count is the next power of two but at least 4.
     * Three colors give 4 slots, or 12 floats, with the last 3 left at zero. Null or empty input
     * clears the palette.
     */
    public void setColors(int... colors) {
        int count = 0;
        if (colors != null && colors.length > 0) {
            count = Math.max(4, Mathf.nextPowerOfTwo(colors.length)) * 3;
        }
        float[] colorArray = null;
        if (count > 0) {
            colorArray = new float[count];
            for (int i = 0, j = 0; i < colors.length; i++, j += 3) {
                ColorUtils.toFloatArray(colors[i], colorArray, j);
            }
        }
        this.setColors(colorArray);
    }

    /**
     * The array is stored by reference; COLOR_COUNT becomes its length divided by 3, so padded
     * slots count too.
     */
    public void setColors(float[] value) {
        this.colors = value;
        this.needsUpdate = true;
    }

    public float[] getColors() {
        return this.colors;
    }

    /**
     * Reads the 3 floats at index*3; returns 0 when no palette is set.
     */
    public int getColorAt(int index) {
        return this.colors == null ? 0 : ColorUtils.toIntColor(this.colors, index * 3);
    }

    /**
     * Packs 4 floats per plane; with two planes the second starts at offset 4, giving 8 floats.
     * Null or empty input removes all planes.
     */
    public void setClippingPlanes(Plane... planes) {
        int count = 0;
        if (planes != null && planes.length > 0) {
            count = planes.length * 4;
        }
        float[] planeArray = null;
        if (count > 0) {
            planeArray = new float[count];
            for (int i = 0; i < planes.length; i++) {
                planes[i].toArray(planeArray, i * 4);
            }
        }
        this.setClippingPlanes(planeArray);
    }

    /**
     * The array is kept by reference, and its length divided by 4 becomes CLIPPING_PLANE_COUNT.
     */
    public void setClippingPlanes(float[] planes) {
        this.clippingPlanes = planes;
        this.needsUpdate = true;
    }

    public float[] getClippingPlanes() {
        return this.clippingPlanes;
    }

    public boolean isPremultipliedAlpha() {
        return this.premultipliedAlpha;
    }

    public void setPremultipliedAlpha(boolean value) {
        this.premultipliedAlpha = value;
    }

    public FaceCulling getFaceCulling() {
        return this.faceCulling;
    }

    public Material setFaceCulling(FaceCulling faceCulling) {
        this.faceCulling = faceCulling;
        return this;
    }

    public Blending getBlending() {
        return this.blending;
    }

    public Material setBlending(Blending value) {
        this.blending = value;
        return this;
    }

    public boolean isDepthTest() {
        return this.depthTest;
    }

    public Material setDepthTest(boolean value) {
        this.depthTest = value;
        return this;
    }

    public boolean isDepthWrite() {
        return this.depthWrite;
    }

    public Material setDepthWrite(boolean value) {
        this.depthWrite = value;
        return this;
    }

    public boolean isColorWrite() {
        return this.colorWrite;
    }

    public void setColorWrite(boolean value) {
        this.colorWrite = value;
    }

    public boolean isAlphaTest() {
        return this.alphaTest;
    }

    public Material setAlphaTest(boolean value) {
        this.alphaTest = value;
        return this;
    }

    public boolean isPolygonOffset() {
        return this.polygonOffset;
    }

    public Material setPolygonOffset(boolean value) {
        this.polygonOffset = value;
        return this;
    }

    public float getPolygonOffsetFactor() {
        return this.polygonOffsetFactor;
    }

    public Material setPolygonOffsetFactor(float value) {
        this.polygonOffsetFactor = value;
        return this;
    }

    public float getPolygonOffsetUnits() {
        return this.polygonOffsetUnits;
    }

    public Material setPolygonOffsetUnits(float value) {
        this.polygonOffsetUnits = value;
        return this;
    }

    public boolean isNeedsUpdate() {
        return this.needsUpdate;
    }

    public void setNeedsUpdate(boolean value) {
        this.needsUpdate = value;
    }

    public Material setFlatShading(boolean value) {
        this.flatShading = value;
        return this;
    }

    public boolean isFlatShading() {
        return this.flatShading;
    }

    public Precision getPrecision() {
        return this.precision;
    }

    public void setPrecision(Material.Precision value) {
        this.precision = value;
    }

    public MaterialUniforms getMaterialUniforms(int attributesHandle) {
        return new MaterialUniforms(attributesHandle);
    }

    public MaterialAttributes getMaterialAttributes(int program) {
        return new MaterialAttributes(program);
    }

    /**
     * Placeholder shader sources that subclasses replace with real code.
     */
    public String getVertexShader(Context context) {
        return "void main() {}";
    }

    public String getFragmentShader(Context context) {
        return "void main() {}";
    }

    @Override
    public void onDestroy() {

    }

    /**
     * Each state flag maps to one character and each count is padded to a fixed width, so fields
     * never run together. A default Material yields "Material" + "0" + six "f" + "00" + "1" +
     * "000" + "00", which is "Material0ffffff00100000".
     */
    public String hashValue() {
        return this.className +
                this.transparency.ordinal() +
                (this.faceCulling == FaceCulling.NONE ? "t" : "f") +
                (this.alphaTest ? "t" : "f") +
                (this.flatShading ? "t" : "f") +
                (this._useShadowMap ? "t" : "f") +
                (this._singleBoneIndex ? "t" : "f") +
                (!this.fog ? "f" : "t") +
                StringUtils.padStart(this._boneCount, 2, '0') +
                this.precision.ordinal() +
                StringUtils.padStart(this.colors != null ? this.colors.length : 0, 3, '0') +
                StringUtils.padStart(this.clippingPlanes != null ? this.clippingPlanes.length : 0, 2, '0');
    }

    public void onRender(GLRenderer renderer) {
        // Nothing to do by default.
    }

    /**
     * Returns the material that draws this object; the base draws with itself, and a subclass may
     * hand back another.
     */
    public Material onPreRenderObject(Object3D object) {
        return this;
    }

    public void onPostRenderObject(Object3D object) {
        // Nothing to do by default.
    }

    /**
     * Transparency uses the enum name, so Z_ORDER becomes Z_ORDER_TRANSPARENCY; the counts are
     * palette slots and planes.
     */
    public void onCompileShader(Defines defines) {
        if (this.faceCulling == FaceCulling.NONE)
            defines.put("FACE_CULLING_NONE");
        if (this.transparency != Transparency.DISABLED)
            defines.put(this.transparency + "_TRANSPARENCY");
        if (this._boneCount > 0)
            defines.put("BONE_COUNT", this._boneCount);
        if (this._singleBoneIndex)
            defines.put("SINGLE_BONE_INDEX");
        if (this.colors != null)
            defines.put("COLOR_COUNT", this.colors.length / 3);
        if (this.clippingPlanes != null)
            defines.put("CLIPPING_PLANE_COUNT", this.clippingPlanes.length / 4);
        if (this.alphaTest)
            defines.put("ALPHA_TEST");
        if (this.fog)
            defines.put("FOG");
    }

    @Override
    public Material clone() {
        return new Material().copy(this);
    }

    @Override
    public Material copy(Material source) {
        this.name = source.name;
        this.opacity = source.opacity;
        this.transparency = source.transparency;
        this.color = source.color;
        this.colors = source.colors != null ? source.colors.clone() : null;
        this.clippingPlanes = source.clippingPlanes != null ? source.clippingPlanes.clone() : null;
        this.blending = source.blending;
        this.depthTest = source.depthTest;
        this.depthWrite = source.depthWrite;
        this.colorWrite = source.colorWrite;
        this.faceCulling = source.faceCulling;
        this.alphaTest = source.alphaTest;
        this.polygonOffset = source.polygonOffset;
        this.polygonOffsetFactor = source.polygonOffsetFactor;
        this.polygonOffsetUnits = source.polygonOffsetUnits;
        this.flatShading = source.flatShading;
        this.precision = source.precision;
        this.tag = source.tag;
        this.needsUpdate = source.needsUpdate;
        this.premultipliedAlpha = source.premultipliedAlpha;
        this.fog = source.fog;
        this._boneCount = source._boneCount;
        this._singleBoneIndex = source._singleBoneIndex;
        return this;
    }

    public boolean isFog() {
        return this.fog;
    }

    public void setFog(boolean value) {
        this.fog = value;
    }

    public Object getTag() {
        return this.tag;
    }

    public void setTag(Object value) {
        this.tag = value;
    }

    public enum Blending {
        NONE,
        NORMAL,
        ADDITIVE,
        SUBTRACTIVE,
        MULTIPLY,
        COPY
    }

    public enum Shading {
        LAMBERT,
        GOURAUD,
        PHONG
    }

    public enum FaceCulling {
        NONE,
        FRONT,
        BACK
    }

    public enum Transparency {
        DISABLED,
        Z_ORDER,
        WEIGHTED_BLENDED
    }

    public enum TextureCombine {
        MULTIPLY,
        ADD,
        DIFFERENCE,
        MIX;

        /**
         * Gives each mode its ordinal as a define, for example TEXTURE_COMBINE_MIX as 3, so shader
         * code matches the Java enum order.
         */
        public static void setDefines(Defines defines) {
            defines.put("USE_TEXTURE_COMBINE");
            TextureCombine[] values = TextureCombine.values();
            for (TextureCombine textureCombine : values) {
                defines.put("TEXTURE_COMBINE_" + textureCombine, textureCombine.ordinal());
            }
        }
    }

    public enum Precision {
        LOWP,
        MEDIUMP,
        HIGHP;

        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ENGLISH);
        }
    }
}
