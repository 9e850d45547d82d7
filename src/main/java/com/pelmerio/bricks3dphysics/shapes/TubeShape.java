/*
 * Approximates a tube along a curve as a compound of convex pieces. It samples rings of points
 * around the curve using its Frenet frames. Each consecutive pair of rings becomes one hull-built
 * PolyhedronShape, giving one child per segment.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * A tube shape.
 */
public class TubeShape extends CompoundShape {

    /**
     * Create a tube shape along a curve.
     */
    public TubeShape(Curve path, float radius, int segments, int radialSegments) {
        ArrayList<Vector3[]> frames = path.computeFrenetFrames(segments);

        Vector3 vertex = new Vector3();
        ArrayList<Vector3> vertices = new ArrayList<>();
        ArrayList<Vector3> previousVertices = new ArrayList<>();

        // There are segments+1 rings, sampled at t = i/segments.
        for (int i = 0; i <= segments; i++) {

            Vector3 P = path.getPointAt((float) i / segments).asVector3();
            // N and B span the plane across the curve at this sample.
            Vector3 N = frames.get(i)[1];
            Vector3 B = frames.get(i)[2];

            vertices.clear();

            // radialSegments+1 points are made; the last one, at 2π, repeats the first.
            for (int j = 0; j <= radialSegments; j++) {
                float angle = (float) j / radialSegments * (float) Math.PI * 2;
                float sin = (float) Math.sin(angle);
                float cos = -(float) Math.cos(angle);

                vertex.x = cos * N.x + sin * B.x;
                vertex.y = cos * N.y + sin * B.y;
                vertex.z = cos * N.z + sin * B.z;

                vertex.normalize();

                vertices.add(new Vector3(
                        P.x + radius * vertex.x,
                        P.y + radius * vertex.y,
                        P.z + radius * vertex.z));
            }

            // The first ring has no predecessor, so it only seeds previousVertices.
            if (!previousVertices.isEmpty()) {
                ArrayList<Vector3> extrudedVertices = new ArrayList<>();

                extrudedVertices.addAll(previousVertices);
                extrudedVertices.addAll(vertices);

                // The hull of two adjacent rings forms a convex slice of the tube.
                PolyhedronShape shape = new PolyhedronShape(extrudedVertices);

                addShape(shape);
            }

            previousVertices.clear();
            previousVertices.addAll(vertices);
        }

        // Runs once after every child has been added.
        computeBoundingRadius();
    }
}
