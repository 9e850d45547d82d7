/*
 * Sets the dash uniforms for dashed lines and the GL line width after the common material
 * uniforms.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class LineMaterialUniforms extends MaterialUniforms {
    private final int dashSizeId;
    private final int totalSizeId;

    public LineMaterialUniforms(int programId) {
        super(programId);

        dashSizeId = GLES20.glGetUniformLocation(programId, "dashSize");
        totalSizeId = GLES20.glGetUniformLocation(programId, "totalSize");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        LineMaterial lineMaterial = (LineMaterial) material;
        if (lineMaterial.isDashedLine()) {
            GLES20.glUniform1f(dashSizeId, lineMaterial.getDashSize());
            // The shader receives the period of one dash plus one gap; for example, dash 2 and gap
            // 1 give a total of 3.
            GLES20.glUniform1f(totalSizeId, lineMaterial.getDashSize() + lineMaterial.getGapSize());
        }
        // Line width is applied for every line, dashed or not.
        GLES20.glLineWidth(lineMaterial.getLineWidth());
    }
}
