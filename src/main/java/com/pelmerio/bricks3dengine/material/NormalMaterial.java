/*
 * Renders objects with the normal_material shaders and adapts itself to each object just before it
 * is drawn. onPreRenderObject takes the object's own face culling and switches instanced mode,
 * requesting a recompile when instancing or the bone count changes. onPostRenderObject then resets
 * culling to BACK, so each pre call needs a matching post call.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.NormalMaterialAttributes;

public class NormalMaterial extends Material {

    private boolean instanced = false;

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.normal_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.normal_material_frag);
    }

    @Override
    public String hashValue() {
        return super.hashValue() + (this.instanced ? "t" : "f");
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int location) {
        return new NormalMaterialAttributes(location);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        if (this.instanced) {
            defines.put("INSTANCED");
        }
    }

    @Override
    public Material onPreRenderObject(Object3D object) {
        // Objects that are not skinned count as zero bones, so switching between a skinned and a
        // plain mesh can flag a recompile.
        int boneCount = object instanceof SkinnedMesh ? ((SkinnedMesh) object).getBoneCount() : 0;

        Material material = object.getMaterial();
        if (material != null) {
            this.faceCulling = material.getFaceCulling();
        }

        boolean instanced = object instanceof InstancedMesh;
        // The instanced flag feeds both the INSTANCED define and hashValue, so setting needsUpdate
        // keeps the compiled program in line with it.
        if (instanced != this.instanced || boneCount != this._boneCount) {
            this.instanced = instanced;
            this.needsUpdate = true;
        }

        return this;
    }

    @Override
    public void onPostRenderObject(Object3D object) {
        this.faceCulling = FaceCulling.BACK;
    }
}
