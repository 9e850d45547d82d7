/*
 * Builds a line of one short segment per vertex, running from the vertex to a point along its
 * normal, both taken through the object's matrix at call time. Later changes to the object do not
 * move the segments.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

public abstract class VertexNormalsHelper {
    public static Line create(Object3D object, float size, int color, float lineWidth) {
        final Geometry geometry = object.getGeometry();
        // An object without geometry gives no line.
        if (geometry == null) return null;

        final Geometry geometryNormals = new Geometry();
        // Room for two points of three floats per normal; the loop writes one pair per vertex, so
        // every vertex needs a normal.
        geometryNormals.vertices.put(new float[geometry.normals.count() * 6]);

        final LineMaterial material = new LineMaterial(color, lineWidth);

        final Line line = new Line(geometryNormals, material);

        final Vector3 v1 = new Vector3();
        final Vector3 v2 = new Vector3();

        object.updateMatrix();
        final float[] normalMatrix = Matrix3.getInstance();
        Matrix3.getNormalMatrix(normalMatrix, object.matrix);

        int count = 0;
        for (int i = 0; i < geometry.vertices.count(); i++) {
            v1.set(geometry.vertices.getX(i), geometry.vertices.getY(i), geometry.vertices.getZ(i));
            v1.applyMatrix4(object.matrix);

            v2.set(geometry.normals.getX(i), geometry.normals.getY(i), geometry.normals.getZ(i));
            // The normal goes through the normal matrix of object.matrix, is made unit length and
            // scaled by size, then offset from the vertex. With the identity matrix, size 0.5,
            // vertex (1, 0, 0) and normal (0, 2, 0), the end point is (1, 0.5, 0).
            v2.applyMatrix3(normalMatrix).normalize().multiply(size).add(v1);

            // count indexes points, not floats, so it advances by two per vertex.
            geometryNormals.vertices.set(count, v1.x, v1.y, v1.z);
            geometryNormals.vertices.set(count + 1, v2.x, v2.y, v2.z);

            count += 2;
        }

        // Marks the vertex buffer as changed once all points are written.
        geometryNormals.vertices.setNeedsUpdate(true);

        return line;
    }
}
