/*
 * Renders objects with a mask shader, either through this material or through the object's own
 * material. For each object, onPreRenderObject checks the object's material. If it implements
 * OnSetMaskListener, the hook switches that material into mask mode and returns it. Otherwise it
 * returns this material, after flagging a recompile when the instancing state or bone count
 * differs from the last compile. The object's clipping planes are copied in before the draw and
 * cleared in onPostRenderObject, so the two hooks must be called as a pair around each object.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaskMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;
import com.pelmerio.bricks3dengine.texture.DepthTexture;

public class MaskMaterial extends Material {

    private boolean instanced = false;
    private DepthTexture depthTexture;

    /**
     * Mask geometry is drawn from both sides, and low precision is enough until a depth texture is
     * attached.
     */
    public MaskMaterial() {
        this.faceCulling = FaceCulling.NONE;
        this.precision = Precision.LOWP;
    }

    public DepthTexture getDepthTexture() {
        return depthTexture;
    }

    /**
     * Attaching a depth texture raises LOWP to MEDIUMP, but clearing it never lowers the precision
     * again. The needsUpdate flag is raised because USE_DEPTH_MAP changes the shader.
     */
    public void setDepthTexture(DepthTexture depthTexture) {
        this.depthTexture = depthTexture;
        if (depthTexture != null && this.precision == Precision.LOWP)
            this.precision = Precision.MEDIUMP;
        this.needsUpdate = true;
    }

    @Override
    public String hashValue() {
        // The two flags are appended so instanced and depth-map variants get separate program
        // keys, for example suffix "tf" for instanced without a depth texture.
        return super.hashValue() +
                (this.instanced ? "t" : "f") +
                (this.depthTexture == null ? "f" : "t");
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int handle) {
        return new MaskMaterialUniforms(handle);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int handle) {
        return new MaskMaterialAttributes(handle);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.mask_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.mask_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (this.instanced)
            defines.put("INSTANCED");
        if (this.depthTexture != null)
            defines.put("USE_DEPTH_MAP");
    }

    @Override
    public Material onPreRenderObject(Object3D object) {
        Material material = object.getMaterial();
        int boneCount = object instanceof SkinnedMesh ? ((SkinnedMesh) object).getBoneCount() : 0;
        // Materials that can draw their own mask are used directly, so the instancing and bone
        // checks below apply only when this material draws.
        if (material instanceof OnSetMaskListener) {
            ((OnSetMaskListener) material).setMask(true);
            return material;
        } else {
            boolean updateNeeded = false;
            // The instanced flag follows the current object, so alternating instanced and plain
            // meshes recompiles on each switch.
            if (object instanceof InstancedMesh != this.instanced) {
                this.instanced = !this.instanced;
                updateNeeded = true;
            }
            // A bone count that differs from _boneCount only raises needsUpdate here; _boneCount
            // itself is not changed in this method.
            if (boneCount != this._boneCount)
                updateNeeded = true;
            if (updateNeeded)
                this.needsUpdate = true;
        }
        // Setting planes raises needsUpdate, so every object with clipping planes marks this
        // material for update.
        float[] planes = material.getClippingPlanes();
        if (planes != null)
            this.setClippingPlanes(planes);
        // The object's planes are also copied when the listener material is returned, but they are
        // applied to this material, not to that one.
        return this;
    }

    @Override
    public void onPostRenderObject(Object3D object) {
        Material material = object.getMaterial();
        if (material instanceof OnSetMaskListener) {
            ((OnSetMaskListener) material).setMask(false);
        }
        if (this.getClippingPlanes() != null)
            this.setClippingPlanes((float[]) null);
    }

    /**
     * Implemented by materials that can render themselves as a mask; setMask receives true before
     * the draw and false after it.
     */
    public interface OnSetMaskListener {
        void setMask(boolean value);
    }
}
