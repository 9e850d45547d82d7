/*
 * Defines a box collision shape that is centered on its origin and described by half extents. The
 * builder makes the eight corners and six quad faces for the polyhedron base. The inertia and
 * support point methods use the half extents directly.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A Box shape.
 */
public class BoxShape extends PolyhedronShape {
    /** Half extents of the box */
    private final Vector3 halfSize = new Vector3();

    /**
     * Creates a box shape.
     */
    public BoxShape(float width, float height, float depth) {
        super(getBuilder(width, height, depth));
        // Half extents are kept for inertia and support queries; the builder works out its own
        // halves.
        halfSize.set(width, height, depth).multiply(0.5f);
    }

    public static Builder getBuilder(final float width, final float height, final float depth) {
        return new Builder() {
            @Override
            void build() {
                float halfWidth = width / 2;
                float halfHeight = height / 2;
                float halfDepth = depth / 2;
                vertices = new Vector3[] {
                        new Vector3(-halfWidth, -halfHeight, -halfDepth),
                        new Vector3(halfWidth, -halfHeight, -halfDepth),
                        new Vector3(halfWidth, halfHeight, -halfDepth),
                        new Vector3(-halfWidth, halfHeight, -halfDepth),
                        new Vector3(-halfWidth, -halfHeight, halfDepth),
                        new Vector3(halfWidth, -halfHeight, halfDepth),
                        new Vector3(halfWidth, halfHeight, halfDepth),
                        new Vector3(-halfWidth, halfHeight, halfDepth),
                };
                // Every face lists its corners counterclockwise when seen from outside, so the
                // cross product of consecutive edges points outward; for -z, (2,3) to (1,2) gives
                // -z.
                faces = new short[][]{
                        new short[]{3, 2, 1, 0}, // -z
                        new short[]{4, 5, 6, 7}, // +z
                        new short[]{5, 4, 0, 1}, // -y
                        new short[]{2, 3, 7, 6}, // +y
                        new short[]{0, 4, 7, 3}, // -x
                        new short[]{1, 2, 6, 5}, // +x
                };
            }
        };
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        computeLocalInertia(halfSize, mass, target);
    }

    public static void computeLocalInertia(Vector3 extents, float mass, Vector3 target) {
        // Solid box formula m/12 * (a² + b²) with full side lengths 2 * extents; a 2x2x2 box of
        // mass 12 gives 8 on each axis.
        mass *= 1f / 12;
        target.x = mass * (extents.y * 2 * 2 * extents.y + extents.z * 2 * 2 * extents.z);
        target.y = mass * (extents.x * 2 * 2 * extents.x + extents.z * 2 * 2 * extents.z);
        target.z = mass * (extents.y * 2 * 2 * extents.y + extents.x * 2 * 2 * extents.x);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // Picks the corner whose signs match the direction; a zero component counts as positive.
        target.x = direction.x < 0 ? -halfSize.x : halfSize.x;
        target.y = direction.y < 0 ? -halfSize.y : halfSize.y;
        target.z = direction.z < 0 ? -halfSize.z : halfSize.z;
    }
}
