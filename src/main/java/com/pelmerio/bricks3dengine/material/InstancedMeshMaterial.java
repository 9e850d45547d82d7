/*
 * Mesh material whose colour and tile offset come per instance from two buffers. Both buffers
 * advance once per instance (divisor 1) and are marked dynamic. The shader source comes from raw
 * resources. The Shading mode becomes a define named after the enum constant and is part of
 * hashValue, so each mode compiles its own program.
 */
package com.pelmerio.bricks3dengine.material;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.R;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.InstancedMeshMaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.InstancedMeshMaterialUniforms;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialAttributes;
import com.pelmerio.bricks3dengine.renderer.shader.MaterialUniforms;

public class InstancedMeshMaterial extends MeshMaterial {

    /**
     * Holds three floats per instance, red, green and blue in 0..1; getColorAt reads them back.
     */
    public final FloatArrayBuffer colors = new FloatArrayBuffer(3);
    /**
     * Holds two floats per instance.
     */
    public final FloatArrayBuffer tileOffsets = new FloatArrayBuffer(2);

    private Shading shading = Shading.LAMBERT;
    
    private int specularColor = 0x808080;
    private float shininess = 30f;

    public InstancedMeshMaterial() {
        colors.setDivisor(1);
        colors.setDynamic(true);

        tileOffsets.setDivisor(1);
        tileOffsets.setDynamic(true);
    }

    public int getSpecularColor() {
        return specularColor;
    }

    public void setSpecularColor(int specularColor) {
        this.specularColor = specularColor;
    }

    public float getShininess() {
        return shininess;
    }

    public void setShininess(float shininess) {
        this.shininess = shininess;
    }

    @Override
    public int getColorAt(int index) {
        // Each channel is scaled by 255 and truncated, so 0.5 becomes 127, not 128.
        return Color.rgb(
                (int) (colors.getX(index) * 255),
                (int) (colors.getY(index) * 255),
                (int) (colors.getZ(index) * 255));
    }

    @Override
    public String hashValue() {
        return super.hashValue() + shading.ordinal();
    }

    @Override
    public MaterialUniforms getMaterialUniforms(int program) {
        // Creates a new uniform binding for the given program on each call.
        return new InstancedMeshMaterialUniforms(program);
    }

    @Override
    public MaterialAttributes getMaterialAttributes(int program) {
        return new InstancedMeshMaterialAttributes(program);
    }

    @Override
    public String getVertexShader(Context context) {
        return FileUtils.readString(context, R.raw.instanced_mesh_material_vert);
    }

    @Override
    public String getFragmentShader(Context context) {
        return FileUtils.readString(context, R.raw.instanced_mesh_material_frag);
    }

    @Override
    public void onCompileShader(Defines defines) {
        super.onCompileShader(defines);
        defines.put(shading.name());
    }

    public Shading getShading() {
        return shading;
    }

    public void setShading(Shading shading) {
        this.shading = shading;
        // Marks the material for rebuild, because the shading name is a shader define.
        this.needsUpdate = true;
    }

}
