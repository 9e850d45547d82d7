/*
 * Uploads the Phong mesh material's normal map, specular color, emissive color and shininess after
 * the uniforms handled by MeshMaterialUniforms. The constructor reads the four locations once.
 * assign first lets the parent bind the diffuse and environment textures, then binds the normal
 * map through the renderer's texture-unit allocator and sets the lighting terms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

public class MeshPhongMaterialUniforms extends MeshMaterialUniforms {
    private final int normalMapId;
    private final int specularColorId;
    private final int emissiveColorId;
    private final int shininessId;

    public MeshPhongMaterialUniforms(int programId) {
        super(programId);
        normalMapId = glGetUniformLocation(programId, "normalMap");
        specularColorId = glGetUniformLocation(programId, "specularColor");
        emissiveColorId = glGetUniformLocation(programId, "emissiveColor");
        shininessId = glGetUniformLocation(programId, "shininess");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        MeshPhongMaterial meshPhongMaterial = (MeshPhongMaterial) material;
        Texture normalTexture = meshPhongMaterial.getNormalTexture();
        // Only a present normal texture takes a texture unit; the colors and shininess below are
        // sent either way.
        if (normalTexture != null) {
            int textureUnit = renderer.textures.setTextureUnit(normalMapId, "normalMap");
            GLTextures.bindTexture(normalTexture, textureUnit);
        }
        ColorUtils.glUniformColor(specularColorId, meshPhongMaterial.getSpecularColor());
        ColorUtils.glUniformColor(emissiveColorId, meshPhongMaterial.getEmissiveColor());
        // glUniform1f ignores a location of -1, so a program without a shininess uniform raises no
        // error here.
        glUniform1f(shininessId, meshPhongMaterial.getShininess());
    }
}
