package com.pelmerio.bricks3dengine.renderer.shader;

import static android.opengl.GLES20.glGetUniformLocation;
import static android.opengl.GLES20.glUniform1f;
import static android.opengl.GLES20.glUniform3fv;
import static android.opengl.GLES20.glUniform4fv;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Contém a referência de todas unidades(uniforms) do material para um determinado shader.
 */
public class MaterialUniforms {
    // Matrizes
    /**
     * Matriz de conversão para coordenadas de visualização.
     */
    public final int viewMatrixId;
    /**
     * Matriz de conversão para coordenadas de recorte.
     */
    public final int projectionMatrixId;
    /**
     * Matriz de conversão para coordenadas de exibição.
     */
    public final int modelViewMatrixId;
    /**
     * Matriz de conversão para coordenadas do mundo.
     */
    public final int modelMatrixId;
    /**
     * Posição da câmera no mundo.
     */
    public final int cameraPositionId;
    // Material
    /**
     * A cor do material.
     */
    public final int colorId;
    /**
     * O nível de transparência de 0.0 à 1.0.
     */
    public final int opacityId;
    /**
     * Os planos de recorte do material.
     */
    public final int clippingPlanesId;
    /**
     * A cor de fusão do material.
     */
    public final int fogColorId;
    /**
     * Uma matriz que contém a distância mínima, e máxima do material.
     */
    public final int fogRangeId;
    /**
     * A referência do uniforme da luz do ambiente.
     */
    public final int ambientLightColorId;
    /**
     * A referência do uniforme das fontes de luz direcionais.
     */
    public final int[] directionalLight;
    /**
     * A referência do uniforme das fontes de luz pontuais.
     */
    public final int[] pointLight;
    /**
     * A referência do uniforme das fontes de luz hemisféricas.
     */
    public final int[] hemisphereLight;
    /**
     * A referência do uniforme das fontes de luz spotlight.
     */
    public final int[] spotLight;
    /**
     * Indica que este material usa uniformes de iluminação.
     */
    public final boolean useLightUniforms;
    /**
     * Indica que este material usa uniformes de nevoeiro.
     */
    public final boolean useFogUniforms;
    // Sombra
    /**
     * A matriz de projeção da sombra.
     */
    public final int shadowMatrixId;
    /**
     * O mapa de sombra.
     */
    public final int shadowMapId;
    /**
     * A direção em que a fonte de luz está direcionada à sombra.
     */
    public final int shadowLightDirectionId;
    /**
     * Indica que este material usa uniformes de sombra.
     */
    public final boolean useShadowMapUniforms;
    // Malha esquelética
    /**
     * A matriz inversa da malha esquelética.
     */
    public final int skinnedMeshInverseMatrixId;
    /**
     * As matrizes de ossos da malha esquelética.
     */
    public final int boneMatricesId;

    /**
     * Looks up every location once per linked program. glGetUniformLocation returns -1 for a name
     * that is not an active uniform, including one the GLSL compiler dropped as unused, so any id
     * here may be -1 and the flags below are derived from that.
     */
    public MaterialUniforms(int programId) {
        viewMatrixId = glGetUniformLocation(programId, "viewMatrix");
        projectionMatrixId = glGetUniformLocation(programId, "projectionMatrix");
        modelViewMatrixId = glGetUniformLocation(programId, "modelViewMatrix");
        modelMatrixId = glGetUniformLocation(programId, "modelMatrix");
        cameraPositionId = glGetUniformLocation(programId, "cameraPosition");
        colorId = glGetUniformLocation(programId, "color");
        opacityId = glGetUniformLocation(programId, "opacity");
        clippingPlanesId = glGetUniformLocation(programId, "clippingPlanes");
        fogColorId = glGetUniformLocation(programId, "fogColor");
        fogRangeId = glGetUniformLocation(programId, "fogRange");
        directionalLight = LightUniforms.getUniformLocations(programId, LightUniforms.directionalLightUniformNames);
        pointLight = LightUniforms.getUniformLocations(programId, LightUniforms.pointLightUniformNames);
        hemisphereLight = LightUniforms.getUniformLocations(programId, LightUniforms.hemisphereLightUniformNames);
        spotLight = LightUniforms.getUniformLocations(programId, LightUniforms.spotLightUniformNames);
        ambientLightColorId = glGetUniformLocation(programId, "ambientLightColor");
        shadowMatrixId = glGetUniformLocation(programId, "shadowMatrix");
        shadowMapId = glGetUniformLocation(programId, "shadowMap");
        shadowLightDirectionId = glGetUniformLocation(programId, "shadowLightDirection");
        skinnedMeshInverseMatrixId = glGetUniformLocation(programId, "skinnedMeshInverseMatrixId");
        boneMatricesId = glGetUniformLocation(programId, "boneMatrices");
        // Lighting counts as used when any single light uniform resolves. Fog and shadow need
        // every one of their uniforms, so a shader declaring only some of them gets the flag
        // false.
        useLightUniforms = ambientLightColorId != -1 || directionalLight != null || pointLight != null || hemisphereLight != null || spotLight != null;
        useFogUniforms = fogColorId != -1 && fogRangeId != -1;
        useShadowMapUniforms = shadowMatrixId != -1 && shadowMapId != -1 && shadowLightDirectionId != -1;
    }

    /**
     * Chamado pelo renderizador sempre que o programa for alternado.
     *
     * @param renderer A refência do renderizador.
     * @param camera   A câmera em uso.
     * @param material  O material que está usando o programa.
     */
    public void onProgramChanged(@NonNull GLRenderer renderer, @NonNull Camera camera, @NonNull Material material) {

    }

    /**
     * Chamado quando o objeto dono do material é conectado com este material.
     *
     * @param object O objeto que ele está conectado.
     */
    public void assign(@NonNull GLRenderer renderer, @NonNull Object3D object, @NonNull Material material) {
        // Each uniform is written only when this program has it, so the same class serves shaders
        // that leave out color, opacity or clipping planes.
        if (colorId != -1) {
            float[] colors = material.getColors();
            // A color array is sent as colors.length / 3 vec3 entries, e.g. 9 floats set 3 colors;
            // trailing floats that do not fill a vec3 are not sent. Without an array the single
            // material color is sent instead.
            if (colors != null)
                glUniform3fv(colorId, colors.length / 3, colors, 0);
            else
                ColorUtils.glUniformColor(colorId, material.getColor());
        }
        if (opacityId != -1)
            glUniform1f(opacityId, material.getOpacity());
        if (clippingPlanesId != -1) {
            float[] clippingPlanes = material.getClippingPlanes();
            // Four floats per plane, e.g. 8 floats upload 2 planes. With no planes nothing is
            // written, so the location keeps the last value set in this program.
            if (clippingPlanes != null)
                glUniform4fv(clippingPlanesId, clippingPlanes.length / 4, clippingPlanes, 0);
        }
    }
}
