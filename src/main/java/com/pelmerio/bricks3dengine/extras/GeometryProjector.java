/*
 * Flattens a mesh into a 2D view as a camera sees it and traces its outline. project maps each
 * vertex through the camera, scales it by the mesh's bounding radius, drops depth and corrects for
 * the viewport aspect. projectSilhouette casts rays inward over that flat result to sample the
 * outer contour, then removes points along nearly straight runs.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class GeometryProjector {

    public static Geometry project(Camera camera, Geometry inGeometry) {

        // The radius comes from the original vertices and serves only as a scale factor for the
        // projected coordinates.
        Sphere boundingSphere = new Sphere().setFromArray(inGeometry.vertices.array());
        Geometry geometry = inGeometry.toNonIndexed();

        Vector3 vertex = new Vector3();
        FloatList vertices = new FloatList();

        for (int i = 0; i < geometry.vertices.count(); i++) {
            vertex.fromArrayBuffer(geometry.vertices, i);
            vertex.project(camera).multiply(boundingSphere.radius);
            // Zeroing z puts every triangle in the z = 0 plane, which the ray tests in
            // projectSilhouette rely on.
            vertex.z = 0;
            vertices.add(vertex.x, vertex.y, vertex.z);
        }

        geometry = new Geometry();
        geometry.setVertices(vertices.toArray());
        // Only the longer viewport axis is scaled, by viewport.aspect(); a square viewport is left
        // unchanged.
        geometry.scale(
                camera.viewport.width > camera.viewport.height ? camera.viewport.aspect() : 1,
                camera.viewport.height > camera.viewport.width ? camera.viewport.aspect() : 1,
                1);
        geometry.computeVertexNormals();

        return geometry;

    }

    public static ArrayList<Vector2> projectSilhouette(Camera camera, Geometry inGeometry, float maxAngle) {

        ArrayList<Vector2> vertices = new ArrayList<>();

        Geometry geometry = project(camera, inGeometry);
        Triangle triangle = new Triangle();
        Sphere boundingSphere = new Sphere().setFromArray(geometry.vertices.array());

        // 64 rays spaced every 5.625 degrees, each running from just outside the bounding radius
        // to a point near the origin, so a ray crosses the shape's whole extent in that direction.
        int res = 64;
        float offset = boundingSphere.radius * 0.001f;
        float maxRadius = boundingSphere.radius + offset;

        Line3 ray = new Line3();
        Line3 edge = new Line3();

        Vector2 vector2 = new Vector2();
        for (int i = 0; i < res; i++) {
            double theta = (float) i / res * (float) Math.PI * 2;

            float tx = (float) Math.cos(theta);
            float ty = (float) Math.sin(theta);

            ray.start.set(tx * maxRadius, ty * maxRadius, 0);
            ray.end.set(tx * offset, ty * offset, 0);

            Vector2 point = new Vector2();
            float minDistance = Float.MAX_VALUE;

            for (int vertexIndex : geometry) {
                geometry.getVerticesAt(vertexIndex, triangle.vA, triangle.vB, triangle.vC);

                for (int j = 0; j < 3; j++) {
                    edge.start.copy(triangle.get(j));
                    edge.end.copy(triangle.get((j + 1) % 3));

                    Vector3 intersect = edge.intersectLine(ray);

                    if (intersect != null) {
                        float distance = intersect.distanceTo(ray.start);

                        // The hit nearest the ray's start is the outermost crossing, which is the
                        // contour point; rays that hit nothing add no point.
                        if (distance < minDistance) {
                            point.set(intersect.x, intersect.y);
                            minDistance = distance;
                        }
                    }
                }
            }

            if (minDistance < Float.MAX_VALUE) {
                vertices.add(point);
            }
        }

        // Reduce redundant and small angle changes.

        maxAngle = Mathf.toRadians(maxAngle);

        // Indices wrap around: at i = 1, p3 is the last point, and at i = 0, p2 is the last and p3
        // the one before it. The size check keeps at least three points.
        for (int i = vertices.size() - 1; i >= 0 && vertices.size() > 2; i--) {
            Vector2 p1 = vertices.get(i);
            Vector2 p2 = vertices.get(i - 1 >= 0 ? i - 1 : vertices.size() - 1);
            Vector2 p3 = vertices.get(i - 2 >= 0 ? i - 2 : vertices.size() + i - 2);

            float angle1 = vector2.set(p1.x - p2.x, p1.y - p2.y).normalize().getAngle();
            float angle2 = vector2.set(p2.x - p3.x, p2.y - p3.y).normalize().getAngle();

            // Compared in radians: p2 goes when the headings into and out of it differ by at most
            // maxAngle.
            if (Mathf.isAlmostEquals(angle1, angle2, maxAngle)) {
                // p2 is colinear and can be discarded.
                vertices.remove(p2);
            }

        }

        return vertices;
    }

}
