/*
 * A renderable mesh that pairs a geometry with a Material and a draw mode, which defaults to
 * TRIANGLES. setGeometry may change the draw mode based on the geometry's type, and copy and clone
 * carry the draw mode across.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.WireframeGeometry;
import com.pelmerio.bricks3dengine.material.Material;

public class Mesh extends Object3D {
    protected Material material;
    protected DrawMode drawMode = DrawMode.TRIANGLES;

    public Mesh() {
        super();
    }

    public Mesh(Geometry geometry, Material material) {
        super();
        this.material = material;
        setGeometry(geometry);
    }

    @Override
    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
        // Heightfields are drawn as a triangle strip, and wireframe or edge geometries as lines.
        // Any other geometry keeps the current drawMode, so it stays TRIANGLE_STRIP after a
        // heightfield until setDrawMode is called.
        if (geometry instanceof HeightfieldGeometry) {
            drawMode = DrawMode.TRIANGLE_STRIP;
        } else if (geometry instanceof WireframeGeometry || geometry instanceof EdgesGeometry) {
            drawMode = DrawMode.LINES;
        }
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    public void setMaterial(Material material) {
        this.material = material;
    }

    public void setDrawMode(DrawMode drawMode) {
        this.drawMode = drawMode;
    }

    @Override
    public DrawMode getDrawMode() {
        return drawMode;
    }

    @Override
    public Object3D copy(Object3D source) {
        super.copy(source);
        if (!(source instanceof Mesh)) {
            return this;
        }
        Mesh sourceMesh = (Mesh) source;
        // Overwrites the draw mode that setGeometry chose in the clone's constructor with the
        // source's mode, including one set through setDrawMode.
        drawMode = sourceMesh.drawMode;
        return this;
    }

    @Override
    public Object3D clone() {
        // Geometry and material are shared with the clone, not duplicated.
        Mesh clone = new Mesh(geometry, material);
        clone.copy(this);
        return clone;
    }
}
