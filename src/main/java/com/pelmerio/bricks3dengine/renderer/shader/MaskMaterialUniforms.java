/*
 * Sets up depth-based masking once per program switch rather than per object: with a depth texture
 * present it sends the camera near and far planes and the camera's texture matrix, then binds the
 * depth texture to a texture unit.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;

public class MaskMaterialUniforms extends MaterialUniforms {
    private final int depthMapId;
    private final int cameraNearFarId;
    private final int textureMatrixId;

    public MaskMaterialUniforms(int programId) {
        super(programId);

        depthMapId = GLES20.glGetUniformLocation(programId, "depthMap");
        cameraNearFarId = GLES20.glGetUniformLocation(programId, "cameraNearFar");
        textureMatrixId = GLES20.glGetUniformLocation(programId, "textureMatrix");
    }

    @Override
    public void onProgramChanged(GLRenderer renderer, Camera camera, Material material) {
        MaskMaterial maskMaterial = (MaskMaterial) material;

        // Without a depth texture none of these uniforms are set.
        if (maskMaterial.getDepthTexture() != null) {
            // A location of -1 means the compiled shader does not use the uniform, so its upload
            // is skipped.
            if (cameraNearFarId != -1) {
                GLES20.glUniform2f(cameraNearFarId, camera.getNear(), camera.getFar());
            }

            if (textureMatrixId != -1) {
                GLES20.glUniformMatrix4fv(textureMatrixId, 1, false, renderer.getTextureMatrix(camera), 0);
            }

            // The unit is obtained from the renderer's texture bookkeeping for the depthMap
            // sampler, and then the depth texture is bound to that unit.
            int unit = renderer.textures.setTextureUnit(depthMapId, "depthMap");
            GLTextures.bindTexture(maskMaterial.getDepthTexture(), unit);
        }
    }
}
