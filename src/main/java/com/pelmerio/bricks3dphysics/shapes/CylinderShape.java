/*
 * Builds a faceted cylinder for physics collision, with its axis on y and centred at the origin.
 * The anonymous Builder pairs each bottom rim vertex with a top one and joins the pairs into side
 * quads. It then adds a top cap and a bottom cap. Inertia and support points come from radius and
 * height alone, so they describe the smooth cylinder, not the facets.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CylinderShape extends PolyhedronShape {
    public final float radius;
    private final float height;

    public CylinderShape(float radius, float height) {
        this(radius, height, 12);
    }

    public CylinderShape(float radius, float height, final int radialSegments) {
        super(new Builder() {
            @Override
            void build() {
                // There are two vertices per angle, n side quads and two caps, so with n segments
                // the arrays hold 2n vertices and n+2 faces.
                vertices = new Vector3[radialSegments * 2];
                faces = new short[radialSegments + 2][];

                ShortList idx1 = new ShortList();
                ShortList idx2 = new ShortList();

                float halfHeight = height * 0.5f;
                int d = 0, f = 0;

                vertices[d++] = new Vector3(radius, -halfHeight, 0.0f);
                vertices[d++] = new Vector3(radius, halfHeight, 0.0f);
                idx1.add((short) 0);
                // Even indices are bottom rim vertices and odd indices are top rim vertices.
                idx2.add((short) (0 + 1));

                for (int x = 0; x < radialSegments; x++) {

                    float theta = 6.2831855f / radialSegments * (x + 1);
                    // b is the bottom index of the previous pair; the new pair at the next angle
                    // gets indices b+2 (bottom) and b+3 (top).
                    int b = x * 2;

                    if (x < radialSegments - 1) {
                        vertices[d++] = new Vector3((float) (radius * Math.cos(theta)), -halfHeight, (float) (-radius * Math.sin(theta)));
                        vertices[d++] = new Vector3((float) (radius * Math.cos(theta)), halfHeight, (float) (-radius * Math.sin(theta)));

                        short i1 = (short) (b + 2);
                        idx1.add(i1);
                        short i2 = (short) (b + 3);
                        idx2.add(i2);

                        // With 4 segments the quads are {2,3,1,0}, {4,5,3,2} and {6,7,5,4}.
                        faces[f++] = new short[]{i1, i2, (short) (b + 1), (short) b};
                    } else {
                        // The last segment adds no vertices; it closes the side with quad
                        // {0,1,2n-1,2n-2}, for example {0,1,7,6} when n=4.
                        faces[f++] = new short[]{0, 1, (short) (b + 1), (short) b};
                    }
                }

                // The top cap lists the odd indices in angular order; the bottom cap reverses the
                // even ones so it winds the other way, for example {6,4,2,0}.
                faces[f++] = idx2.toArray();
                faces[f] = ArrayUtils.reverse(idx1.toArray());
            }
        });
        this.radius = radius;
        this.height = height;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 inertia) {
        // For m=1, r=1 and h=2 the x and z values are 0.25 + 4/12 ≈ 0.583, and y is 0.5.
        inertia.x = inertia.z = 0.25f * mass * radius * radius + 1 / 12f * mass * height * height;
        inertia.y = 0.5f * mass * radius * radius;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 supportPoint) {
        float len = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        float halfHeight = height * 0.5f;
        if (len > 0.0f) {
            float scale = radius / len;
            supportPoint.x = direction.x * scale;
            // A direction with y exactly 0 picks the top rim.
            supportPoint.y = direction.y < 0.0f ? -halfHeight : halfHeight;
            supportPoint.z = direction.z * scale;
        } else {
            // A purely vertical or zero direction gives the centre of a cap.
            supportPoint.x = 0.0f;
            supportPoint.y = direction.y < 0.0f ? -halfHeight : halfHeight;
            supportPoint.z = 0.0f;
        }
    }
}
