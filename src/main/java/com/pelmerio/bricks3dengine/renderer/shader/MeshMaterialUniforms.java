package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;
import static android.opengl.GLES20.glUniform4f;
import static android.opengl.GLES20.glUniform4fv;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.Texture;

/**
 * Contém a referência de todas unidades(uniforms) do material para um determinado shader.
 */
public class MeshMaterialUniforms extends MaterialUniforms {
    /**
     * A referência do uniforme da textura do material.
     */
    private final int mapId;
    /**
     * O uniforme para mover e dimensionar o UV baseado na textura.
     */
    private final int uvOffsetScaleId;
    /**
     * A refência do uniforme da textura refletora do material.
     */
    private final int environmentMapId;
    /**
     * O nivel de refleção do material de 0.0 à 1.0.
     */
    private final int reflectivityId;
    /**
     * O uniforme para mover e dimensionar o UV baseado na textura lado à lado.
     */
    private final int tileOffsetScaleId;
    /**
     * O método aplicado para combinar a textura do material.
     */
    private final int textureCombineId;

    public MeshMaterialUniforms(int programId) {
        super(programId);
        mapId = glGetUniformLocation(programId, "map");
        uvOffsetScaleId = glGetUniformLocation(programId, "uvOffsetScale");
        environmentMapId = glGetUniformLocation(programId, "environmentMap");
        reflectivityId = glGetUniformLocation(programId, "reflectivity");
        tileOffsetScaleId = glGetUniformLocation(programId, "tileOffsetScale");
        textureCombineId = glGetUniformLocation(programId, "textureCombine");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        // Every subclass relies on this cast, so the material must be a MeshMaterial.
        MeshMaterial meshMaterial = (MeshMaterial) material;
        Texture texture = meshMaterial.getTexture();
        // UV offset/scale and the combine mode are written only when there is a texture. Without
        // one they keep their previous values in this program.
        if (texture != null) {
            // Offset goes in xy and scale in zw, e.g. offset (0.5, 0) and scale (2, 2) are sent as
            // (0.5, 0, 2, 2).
            glUniform4f(uvOffsetScaleId, texture.offset.x, texture.offset.y, texture.scale.x, texture.scale.y);
            // The texture is bound to the unit returned here, which keeps the sampler uniform and
            // the binding on the same unit.
            int textureUnit = renderer.textures.setTextureUnit(mapId, "map");
            GLTextures.bindTexture(texture, textureUnit);

            // MeshMaterial: Atualiza o uniforme do método de combinação da textura.
            Material.TextureCombine textureCombine = meshMaterial.getTextureCombine();
            // MULTIPLY is never sent, so textureCombine keeps whatever value it already had. Any
            // other mode is sent as its enum ordinal, so reordering Material.TextureCombine
            // changes the numbers the shader receives.
            if (textureCombine != Material.TextureCombine.MULTIPLY) {
                glUniform1i(textureCombineId, textureCombine.ordinal());
            }
        }
        Texture environmentTexture = meshMaterial.getEnvironmentTexture();
        if (environmentTexture != null) {
            // Reflectivity is sent only together with an environment texture.
            glUniform1f(reflectivityId, meshMaterial.getReflectivity());
            int textureUnit = renderer.textures.setTextureUnit(environmentMapId, "environmentMap");
            GLTextures.bindTexture(environmentTexture, textureUnit);
        }
        float[] tileOffsetScale = meshMaterial.getTileOffsetScale();
        if (tileOffsetScale != null) {
            // Four floats per vec4, e.g. 8 floats upload 2 entries.
            glUniform4fv(tileOffsetScaleId, tileOffsetScale.length / 4, tileOffsetScale, 0);
        }
    }
}
