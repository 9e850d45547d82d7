/*
 * Renderable node that draws its geometry as separate points with a PointsMaterial; getDrawMode
 * reports POINTS and getMaterial exposes the material. The constructors either take a Geometry as
 * given, or build a new one from a list of vectors, a flat coordinate array or a single vertex at
 * the origin.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.PointsMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

public class Points extends Object3D {
    private PointsMaterial material;

    /**
     * Points constructor.
     *
     * @param geometry The {@link Geometry}.
     * @param material The {@link PointsMaterial} to apply to the object.
     */
    public Points(Geometry geometry, PointsMaterial material) {
        this.geometry = geometry;
        this.material = material;
    }

    public Points(List<Vector3> vertices, PointsMaterial material) {
        // Flattens the list into x, y, z triples; two vertices give a six-float array.
        final float[] floats = new float[vertices.size() * 3];
        int index = 0;
        for (Vector3 vector : vertices) {
            floats[index++] = vector.x;
            floats[index++] = vector.y;
            floats[index++] = vector.z;
        }
        geometry = new Geometry();
        geometry.setVertices(floats);
        this.material = material;
    }

    public Points(float[] vertices, PointsMaterial material) {
        geometry = new Geometry();
        geometry.setVertices(vertices);
        this.material = material;
    }

    public Points(PointsMaterial material) {
        geometry = new Geometry();
        geometry.setVertices(0.0F, 0.0F, 0.0F);
        this.material = material;
    }

    @Override
    public DrawMode getDrawMode() {
        return DrawMode.POINTS;
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    /**
     * Sets the {@link PointsMaterial} to apply to the object.
     */
    public void setMaterial(PointsMaterial material) {
        this.material = material;
    }

    @Override
    public Object3D clone() {
        // Geometry and material are passed by reference because the base copy doesn't copy
        // geometry; copy then brings over the remaining fields.
        return new Points(geometry, material).copy(this);
    }
}
