package com.pelmerio.bricks3dengine.renderer.shader;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

/**
 * Contém a referência de todos atributos(attributes) em um material de shader para um determinado shader.
 */
public class ShaderMaterialAttributes extends MaterialAttributes {
    /**
     * O id do programa.
     */
    private final int programId;

    public ShaderMaterialAttributes(int programId) {
        super(programId);
        this.programId = programId;
    }

    /**
     * Localiza as referências dos atributos do shader do material.
     *
     * @param attributes Uma lista contendo todos atributos do material.
     */
    public void fetchAttributeLocations(@NonNull ArrayList<Attribute> attributes) {
        for (Attribute attribute : attributes) {
            // Locations belong to one program, so a location is fetched again when it was never
            // resolved or was resolved for another program. An attribute absent from this program
            // stays -1 and is looked up again on every call.
            if (attribute.location == -1 || attribute.programId != programId) {
                attribute.fetchLocation(programId);
            }
        }
    }

    @Override
    public void assign(@NonNull GLRenderer renderer, @NonNull Geometry geometry, @NonNull Material material) {
        // Base attributes are bound first, then the material binds its own.
        super.assign(renderer, geometry, material);
        ((ShaderMaterial) material).onAssignMaterialAttributes(renderer);
    }
}
