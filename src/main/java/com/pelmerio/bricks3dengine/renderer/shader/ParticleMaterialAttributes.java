/*
 * Binds the vertex attributes of a particle program. For a non-instanced material, positions come
 * from the geometry. For an instanced material, they come from the base geometry, and the
 * instanced geometry's own vertices feed offset. The material's acceleration, velocity, colors,
 * sizes and parameters arrays are then bound in both cases. The parent's assign is never called,
 * so only these attributes are set.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetAttribLocation;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ParticleMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

public class ParticleMaterialAttributes extends MaterialAttributes {
    private final int accelerationId;
    private final int velocityId;
    private final int colorsId;
    private final int sizeId;
    private final int parametersId;
    private final int offsetId;

    public ParticleMaterialAttributes(int programId) {
        super(programId);
        accelerationId = glGetAttribLocation(programId, "acceleration");
        velocityId = glGetAttribLocation(programId, "velocity");
        colorsId = glGetAttribLocation(programId, "colors");
        sizeId = glGetAttribLocation(programId, "size");
        parametersId = glGetAttribLocation(programId, "parameters");
        offsetId = glGetAttribLocation(programId, "offset");
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Geometry geometry, @NonNull Material material) {
        ParticleMaterial particleMaterial = (ParticleMaterial) material;
        // The branch follows the material's isInstanced flag, not the geometry's type, so an
        // instanced material with a non-instanced geometry fails the cast below with
        // ClassCastException.
        if (particleMaterial.isInstanced()) {
            Geometry baseGeometry = ((InstancedGeometry) geometry).getBaseGeometry();
            renderer.bindVertexAttribute(positionId, baseGeometry.vertices);
            renderer.bindVertexAttribute(offsetId, geometry.vertices);
        } else
            renderer.bindVertexAttribute(positionId, geometry.vertices);
        // These five arrays are held by the material, not by the geometry.
        renderer.bindVertexAttribute(accelerationId, particleMaterial.acceleration);
        renderer.bindVertexAttribute(velocityId, particleMaterial.velocity);
        renderer.bindVertexAttribute(colorsId, particleMaterial.colors);
        renderer.bindVertexAttribute(sizeId, particleMaterial.sizes);
        renderer.bindVertexAttribute(parametersId, particleMaterial.parameters);
    }
}
