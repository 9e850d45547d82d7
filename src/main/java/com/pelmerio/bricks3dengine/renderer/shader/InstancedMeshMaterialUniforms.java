/*
 * Adds instanced-mesh uniforms after the standard mesh ones: the six planes of the frustum chosen
 * by the object's cull distance index, the base geometry's bounding radius, and the specular terms
 * for lit shading. The cached frustumPlanes array is reused on every call.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Frustum;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class InstancedMeshMaterialUniforms extends MeshMaterialUniforms {
    private final int specularColorId;
    private final int shininessId;
    private final int boundingRadiusId;
    private final int frustumPlanesId;
    /**
     * Six planes of four floats each, filled by frustum.toArray and uploaded as six vec4 values.
     */
    private final float[] frustumPlanes = new float[24];

    public InstancedMeshMaterialUniforms(int programId) {
        super(programId);

        frustumPlanesId = GLES20.glGetUniformLocation(programId, "frustumPlanes");
        boundingRadiusId = GLES20.glGetUniformLocation(programId, "boundingRadius");
        specularColorId = GLES20.glGetUniformLocation(programId, "specularColor");
        shininessId = GLES20.glGetUniformLocation(programId, "shininess");
    }

    @Override
    public void assign(GLRenderer renderer, Object3D object, Material material) {
        super.assign(renderer, object, material);

        Frustum frustum = renderer.getFrustumAt(object.getCullDistanceIndex());
        GLES20.glUniform4fv(frustumPlanesId, 6, frustum.toArray(frustumPlanes), 0);

        InstancedGeometry instancedGeometry = (InstancedGeometry) object.getGeometry();
        Geometry baseGeometry = instancedGeometry.getBaseGeometry();
        GLES20.glUniform1f(boundingRadiusId, baseGeometry.getBoundingRadius());
        InstancedMeshMaterial instancedMaterial = (InstancedMeshMaterial) material;
        Material.Shading shading = instancedMaterial.getShading();
        // Specular colour and shininess are sent only for Gouraud or Phong shading; other shading
        // modes leave those uniforms untouched.
        if (shading == Material.Shading.GOURAUD || shading == Material.Shading.PHONG) {
            ColorUtils.glUniformColor(specularColorId, instancedMaterial.getSpecularColor());
            GLES20.glUniform1f(shininessId, instancedMaterial.getShininess());
        }
    }
}
