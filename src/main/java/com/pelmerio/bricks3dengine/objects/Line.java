/*
 * A drawable line that pairs a geometry with a LineMaterial and a draw mode. The draw mode chooses
 * between separate segments (LINES, the default) and one connected strip. The constructors build
 * the geometry's vertex list from six coordinates, a flat float array, a Vector3 array or list, or
 * two endpoints. Each constructor that takes a material also clears layer 24; the no-argument
 * constructor creates no geometry and sets no material.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.List;

public class Line extends Object3D {
    private LineMaterial material;
    private DrawMode drawMode;

    public Line() {
        drawMode = DrawMode.LINES;
    }

    public Line(float x1, float y1, float z1, float x2, float y2, float z2, LineMaterial material) {
        drawMode = DrawMode.LINES;
        geometry = new Geometry();
        geometry.setVertices(x1, y1, z1, x2, y2, z2);
        this.material = material;
        layers.unset(24);
    }

    public Line(Geometry geometry, LineMaterial material) {
        drawMode = DrawMode.LINES;
        this.geometry = geometry;
        this.material = material;
        layers.unset(24);
    }

    public Line(float[] vertices, LineMaterial material) {
        drawMode = DrawMode.LINES;
        geometry = new Geometry();
        geometry.setVertices(vertices);
        this.material = material;
        layers.unset(24);
    }

    public Line(Vector3[] vectors, LineMaterial material) {
        drawMode = DrawMode.LINES;
        // Packs three floats per vector, so (1,2,3) and (4,5,6) become [1,2,3,4,5,6].
        float[] vertices = new float[vectors.length * 3];
        int i = 0;
        for (Vector3 vector : vectors) {
            vertices[i] = vector.x;
            vertices[i + 1] = vector.y;
            vertices[i + 2] = vector.z;
            i = i + 3;
        }
        geometry = new Geometry();
        geometry.setVertices(vertices);
        this.material = material;
        layers.unset(24);
    }

    public Line(List<Vector3> list, LineMaterial material) {
        // The list is turned into an array and passed to the Vector3[] constructor.
        this(list.toArray(new Vector3[0]), material);
    }

    public Line(Vector3 start, Vector3 end, LineMaterial material) {
        this(start.x, start.y, start.z, end.x, end.y, end.z, material);
    }

    @Override
    public DrawMode getDrawMode() {
        return drawMode;
    }

    public Line setLineStrip(boolean value) {
        // LINE_STRIP joins each vertex to the next one, while LINES pairs the vertices into
        // separate segments.
        drawMode = value ? DrawMode.LINE_STRIP : DrawMode.LINES;
        return this;
    }

    /**
     * Replaces the current geometry's vertices with a single two-point segment.
     */
    public void set(float x1, float y1, float z1, float x2, float y2, float z2) {
        geometry.setVertices(x1, y1, z1, x2, y2, z2);
    }

    public void set(Vector3 start, Vector3 end) {
        set(start.x, start.y, start.z, end.x, end.y, end.z);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public void setMaterial(LineMaterial material) {
        this.material = material;
    }

    @Override
    public Object3D copy(Object3D source) {
        super.copy(source);
        if (!(source instanceof Line)) {
            return this;
        }
        Line sourceLine = (Line) source;
        // Only drawMode is added to the base copy.
        drawMode = sourceLine.drawMode;
        return this;
    }

    @Override
    public Object3D clone() {
        // The clone gets the same geometry and material references as this line, not copies of
        // them.
        Line clone = new Line(geometry, material);
        clone.copy(this);
        return clone;
    }
}
