/*
 * Sets a particle program's uniforms: a point scale each time the program is switched in, and, per
 * object, the external forces and the particle texture. assign runs after the color, opacity and
 * clipping uniforms of MaterialUniforms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform3f;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.texture.TextureArray;

public class ParticleMaterialUniforms extends MaterialUniforms {
    /**
     * A refência do uniforme da textura do material.
     */
    private final int mapId;
    /**
     * A referência do uniforme de escala do material usado para calcular o tamanho da partícula.
     */
    private final int scaleId;
    /**
     * A referência do uniforme de forças externas do partícula.
     */
    private final int externalForcesId;

    public ParticleMaterialUniforms(int programId) {
        super(programId);
        mapId = glGetUniformLocation(programId, "map");
        scaleId = glGetUniformLocation(programId, "scale");
        externalForcesId = glGetUniformLocation(programId, "externalForces");
    }

    @Override
    public void onProgramChanged(@NonNull GLRenderer renderer, @NonNull Camera camera, @NonNull Material material) {
        if (!((ParticleMaterial) material).isInstanced()) {
            // The scale is the viewport height times element 5 of the camera projection matrix; a
            // 1080-pixel-high viewport with element 5 equal to 1.5 gives 1620. Instanced particles
            // skip this, and the uniform keeps any earlier value.
            glUniform1f(scaleId, renderer.viewport.height * camera.projectionMatrix[5]);
        }
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        glUniform3f(externalForcesId, particleMaterial.externalForces.x, particleMaterial.externalForces.y, particleMaterial.externalForces.z);
        // On GLES3 the texture gets a single unit from the allocator. Otherwise it must be a
        // TextureArray, because the cast throws ClassCastException for any other texture, and the
        // renderer binds it against map itself.
        if (GLCapabilities.supportsGLES3) {
            int textureUnit = renderer.textures.setTextureUnit(mapId, "map");
            GLTextures.bindTexture(particleMaterial.getTexture(), textureUnit);
        } else
            renderer.textures.bindTextureArray((TextureArray) particleMaterial.getTexture(), mapId, "map");
    }
}
