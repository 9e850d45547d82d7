/*
 * Groups polyhedron shapes into a single concave shape. Each addShape recomputes the bounding
 * radius and every child's center, so offsets stay indexed like the children. The bounding box is
 * the union of the children's boxes, and the inertia is that of a box with the same size. Queries
 * append to the caller's list any child whose bounding sphere around its center touches the given
 * sphere or box.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A compound shape made of polyhedron shapes.
 * It is constructed incrementally and its AABB is calculated from its child shapes.
 */
public class CompoundShape extends Shape implements ConcaveShape {
    private final ArrayList<PolyhedronShape> shapes = new ArrayList<>();
    private Vector3[] shapeOffsets; // Centers of the child shapes

    public CompoundShape() {
        super(COMPOUND);
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 aabb) {
        // A new temporary box is allocated on every call.
        Box3 tmp = new Box3();

        // With no children the box stays empty.
        aabb.makeEmpty();

        for (Shape shape : shapes) {
            shape.computeWorldAABB(position, quaternion, tmp);
            aabb.union(tmp);
        }
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = 0;
        // Largest child radius; the children's offsets are not added to it.
        for (Shape shape : shapes) {
            if (shape.boundingRadius > boundingRadius) {
                boundingRadius = shape.boundingRadius;
            }
        }
    }

    public void computeShapeOffsets() {
        shapeOffsets = new Vector3[shapes.size()];
        for (int i = 0; i < shapes.size(); i++) {
            Vector3 centroid = new Vector3();
            // Each center comes from Box3.getCenter over the child's vertices.
            Box3.getCenter(shapes.get(i).vertices, centroid);
            shapeOffsets[i] = centroid;
        }
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        Vector3 offset = Vector3.zero;
        Quaternion quaternion = Quaternion.identity;
        Box3 aabb = new Box3();
        // Computed in the local frame with zero offset and identity rotation, so the extents are
        // half the children's combined size.
        computeWorldAABB(offset, quaternion, aabb);
        Vector3 extents = aabb.getSize().multiply(0.5f);
        BoxShape.computeLocalInertia(extents, mass, target);
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();
        for (Shape shape : shapes) {
            geometry.merge(shape.toGeometry());
        }
        return geometry;
    }

    public void addShape(PolyhedronShape shape) {
        // Every add rebuilds all offsets, so adding n shapes one by one costs about n² work.
        shapes.add(shape);
        computeBoundingRadius();
        computeShapeOffsets();
    }

    @Override
    public void query(Vector3 point, float boundingRadius, ArrayList<PolyhedronShape> result) {
        for (int i = 0; i < shapes.size(); i++) {
            PolyhedronShape shape = shapes.get(i);
            Vector3 position = shapeOffsets[i];
            if (Sphere.intersects(shape.boundingRadius, boundingRadius, position, point)) {
                result.add(shape);
            }
        }
    }

    @Override
    public void query(Box3 aabb, ArrayList<PolyhedronShape> result) {
        for (int i = 0; i < shapes.size(); i++) {
            PolyhedronShape shape = shapes.get(i);
            Vector3 offset = shapeOffsets[i];
            if (aabb.intersects(offset, shape.boundingRadius)) {
                result.add(shape);
            }
        }
    }
}
