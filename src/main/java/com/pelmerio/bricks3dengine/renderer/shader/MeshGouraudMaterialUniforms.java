/*
 * Uploads the Gouraud mesh material's specular color, emissive color and shininess on top of the
 * uniforms handled by MeshMaterialUniforms. The constructor looks up the three locations once per
 * program. assign runs the parent chain first, so base color, opacity, clipping planes and
 * textures are set before these lighting terms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class MeshGouraudMaterialUniforms extends MeshMaterialUniforms {
    private final int specularColorId;
    private final int emissiveColorId;
    private final int shininessId;

    public MeshGouraudMaterialUniforms(int programId) {
        super(programId);
        specularColorId = glGetUniformLocation(programId, "specularColor");
        emissiveColorId = glGetUniformLocation(programId, "emissiveColor");
        shininessId = glGetUniformLocation(programId, "shininess");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        // The cast throws ClassCastException if a material of any other type is paired with this
        // program.
        MeshGouraudMaterial meshGouraudMaterial = (MeshGouraudMaterial) material;
        ColorUtils.glUniformColor(specularColorId, meshGouraudMaterial.getSpecularColor());
        ColorUtils.glUniformColor(emissiveColorId, meshGouraudMaterial.getEmissiveColor());
        glUniform1f(shininessId, meshGouraudMaterial.getShininess());
    }
}
