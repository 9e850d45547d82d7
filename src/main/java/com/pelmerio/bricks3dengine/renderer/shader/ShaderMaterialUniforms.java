package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform2f;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

/**
 * Contém a referência de todas unidades(uniforms) de um material de shader para um determinado shader.
 */
public class ShaderMaterialUniforms extends MaterialUniforms {
    /**
     * O id do programa.
     */
    private final int programId;
    /**
     * A referência do uniforme da camera.
     */
    private int cameraNearFarId = -1;
    /**
     * A referência do uniforme da resolução do viewport.
     */
    private int resolutionId = -1;

    public ShaderMaterialUniforms(final int programId) {
        super(programId);
        this.programId = programId;
    }

    /**
     * Localiza as referências dos uniformes do shader material.
     *
     * @param uniforms Uma lista contendo todos uniformes do material.
     */
    public void fetchUniformLocations(@NonNull ArrayList<Uniform> uniforms) {
        // A location is fetched again when it is unresolved or belongs to another program. A name
        // absent from this program stays -1 and is looked up again on every call.
        for (Uniform uniform : uniforms) {
            if (uniform.location == -1 || uniform.programId != programId) {
                uniform.fetchLocation(programId);
            }
        }
        // These are looked up lazily. If the program lacks them they stay -1 and the lookup
        // repeats on each call.
        if (cameraNearFarId == -1)
            cameraNearFarId = glGetUniformLocation(programId, "cameraNearFar");
        if (resolutionId == -1)
            resolutionId = glGetUniformLocation(programId, "resolution");
    }

    @Override
    public void onProgramChanged(@NonNull GLRenderer renderer, @NonNull Camera camera, @NonNull Material material) {
        // Near/far and viewport size depend only on the camera and viewport, so they are sent once
        // per program switch and skipped when the program lacks them.
        if (cameraNearFarId != -1)
            glUniform2f(cameraNearFarId, camera.getNear(), camera.getFar());
        if (resolutionId != -1)
            glUniform2f(resolutionId, renderer.viewport.width, renderer.viewport.height);
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        // The base uniforms are written first, then the material's hook runs.
        super.assign(renderer, object, material);
        ((ShaderMaterial) material).onAssignMaterialUniforms(renderer);
    }
}
