package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

public class CircleGeometry extends IndexedGeometry {

    /**
     * @param radius Radius of the plane circular segment.
     */
    public CircleGeometry(float radius) {
        this(radius, 12);
    }

    /**
     * @param radius   Radius of the plane circular segment.
     * @param segments Number of vertices on the outline. Default is 12.
     */
    public CircleGeometry(float radius, int segments) {
        // Triangle fan with no centre vertex: 12 segments give 12 vertices, 10 triangles and 30
        // indices. A segment count below 2 makes the index array size negative, which throws.
        vertices.put(new float[segments * 3]);
        normals.put(new float[segments * 3]);
        uvs.put(new float[segments * 2]);
        indices.put(new short[(segments - 2) * 3]);

        int i = 0;
        for (int s = 0; s < segments; s++) {
            float segment = ((float) s / (float) segments) * Mathf.PI * 2;
            float cos = (float) Math.cos(segment);
            float sin = (float) Math.sin(segment);

            vertices.set(i, radius * cos, radius * sin, 0);
            normals.set(i, 0, 0, 1);
            // Maps the unit circle into the [0,1] texture square.
            uvs.set(i, (cos + 1) * 0.5f, (sin + 1) * 0.5f);

            i++;
        }

        int offset = 0;
        // Fan triangles (s, s+1, 0) with angles rising, counter-clockwise when seen from +z,
        // matching the normal.
        for (int s = 1; s < segments - 1; s++) {
            indices.put(offset, (short) s);
            indices.put(offset + 1, (short) (s + 1));
            indices.put(offset + 2, (short) 0);
            offset += 3;
        }

        vertices.setNeedsUpdate(true);
        normals.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        indices.setNeedsUpdate(true);
    }

    /**
     * Generates points on a circle of the given radius, in the plane
     * perpendicular to the given axis. The last argument is the fraction of a
     * full turn to cover, in steps of 1/64 of a turn.
     */
    public static ArrayList<Vector3> generateVertices(float radius, Vector3 direction, float distance) {
        ArrayList<Vector3> vertices = new ArrayList<>();
        // 64 steps per full turn, inclusive: distance 1 gives 65 points with the first and last
        // coinciding, and distance 0.5 gives 33.
        for (int i = 0; i <= 64 * distance; i++) {
            double radian = (i / 32.0f) * Mathf.PI;
            float x = (float) Math.cos(radian);
            float y = (float) Math.sin(radian);
            // Exact comparisons mean a direction that is not a unit axis adds nothing and returns
            // an empty list.
            if (Math.abs(direction.x) == 1) {
                vertices.add(new Vector3(0, x * radius, y * radius));
            } else if (Math.abs(direction.y) == 1) {
                vertices.add(new Vector3(x * radius, 0, y * radius));
            } else if (Math.abs(direction.z) == 1) {
                vertices.add(new Vector3(y * radius, x * radius, 0));
            }
        }
        return vertices;
    }
}
