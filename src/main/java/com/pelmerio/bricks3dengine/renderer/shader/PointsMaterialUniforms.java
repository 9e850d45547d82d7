package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform1i;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

/**
 * assign casts to PointsMaterial, so any other material type throws ClassCastException.
 */
public class PointsMaterialUniforms extends MaterialUniforms {
    /**
     * A refência do uniforme da textura do material.
     */
    private final int mapId;
    /**
     * A referência do uniforme de usar tamanhos de vértices para ponto.
     */
    private final int useSizesId;
    /**
     * A referência o uniforme do tamanho do ponto.
     */
    private final int sizeId;
    /**
     * A referência do uniforme de escala do material usado para calcular o tamanho do ponto.
     */
    private final int scaleId;

    public PointsMaterialUniforms(int programId) {
        super(programId);
        mapId = glGetUniformLocation(programId, "map");
        useSizesId = glGetUniformLocation(programId, "useSizes");
        sizeId = glGetUniformLocation(programId, "size");
        scaleId = glGetUniformLocation(programId, "scale");
    }

    @Override
    public void onProgramChanged(@NonNull GLRenderer renderer, @NonNull Camera camera, @NonNull Material material) {
        // Unlike particles, the scale is always set. It uses the same viewport-height times
        // projection-element-5 product.
        glUniform1f(scaleId, renderer.viewport.height * camera.projectionMatrix[5]);
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        super.assign(renderer, object, material);
        PointsMaterial pointsMaterial = (PointsMaterial) material;
        // useSizes is 1 only when the per-vertex sizes list is non-empty. The single size is still
        // sent in both cases.
        glUniform1i(useSizesId, !pointsMaterial.sizes.isEmpty() ? 1 : 0);
        glUniform1f(sizeId, pointsMaterial.getSize());
        // A texture unit is claimed only when the material has a texture.
        if (pointsMaterial.getTexture() != null) {
            int textureUnit = renderer.textures.setTextureUnit(mapId, "map");
            GLTextures.bindTexture(pointsMaterial.getTexture(), textureUnit);
        }
    }
}
