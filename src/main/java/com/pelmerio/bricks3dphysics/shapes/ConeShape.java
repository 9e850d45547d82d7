/*
 * Builds a faceted cone for physics collision. An anonymous Builder fills in the vertices and
 * faces that PolyhedronShape receives. The mesh is a triangle fan from a ring of rim vertices up
 * to an apex, closed by one base polygon. The cone's axis is y, with the apex at +height/2 and the
 * base at -height/2. computeLocalInertia and getSupportPoint use only radius and height, so they
 * describe the smooth cone and ignore radialSegments.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.math.Vector3;

public class ConeShape extends PolyhedronShape {
    private final float radius;
    private final float height;

    public ConeShape(float radius, float height) {
        this(radius, height, 12);
    }

    public ConeShape(float radius, float height, final int radialSegments) {
        super(new Builder() {
            @Override
            void build() {
                // There is one rim vertex per segment plus the apex, and one side triangle per
                // segment plus the base polygon, so both arrays are filled exactly.
                vertices = new Vector3[radialSegments + 1];
                faces = new short[radialSegments + 1][];

                ShortList idx = new ShortList();

                float height2 = height * 0.5f;
                int d = 0, f = 0;

                vertices[d++] = new Vector3(radius, -height2, 0.0f);
                vertices[d++] = new Vector3(0.0f, height2, 0.0f);
                idx.add((short) 0);

                for (int x = 0; x < radialSegments; x++) {

                    // With 12 segments the step is 30 degrees, and rim vertex x+2 sits at 30*(x+1)
                    // degrees, so the rim runs 0, 2, 3, ..., n around the circle.
                    float theta = 6.2831855f / radialSegments * (x + 1);

                    if (x < radialSegments - 1) {
                        vertices[d++] = new Vector3((float) (radius * Math.cos(theta)), -height2, (float) (-radius * Math.sin(theta)));
                        short i1 = (short) (x + 2);
                        idx.add(i1);
                        // Each side triangle joins the new rim vertex, the apex and the previous
                        // rim vertex; the first segment's previous vertex is 0, not 1, because
                        // index 1 is the apex.
                        faces[f++] = new short[]{i1, 1, (short) (x < 1 ? 0 : x + 1)};
                    } else {
                        // The last segment adds no vertex and closes the fan from rim vertex n
                        // back to vertex 0.
                        faces[f++] = new short[]{0, 1, (short) (x + 1)};
                    }
                }

                // idx holds the rim in angular order; reversing it winds the base the opposite way
                // to the rim order.
                faces[f] = ArrayUtils.reverse(idx.toArray());
            }
        });
        this.radius = radius;
        this.height = height;
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 inertia) {
        // This expands to 0.15*m*r^2 + 0.0375*m*h^2; for m=1, r=1, h=2 that gives 0.15*1 +
        // 0.0375*4 = 0.3.
        inertia.x = inertia.z = 0.075f * 0.5f * mass * (4 * radius * radius + height * height);
        inertia.y = 0.3f * mass * radius * radius;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 supportPoint) {
        float halfHeight = height * 0.5f;
        // r/sqrt(r^2+h^2) is the sine of the apex half-angle, for example 0.707 when r=1 and h=1.
        float threshold = radius / (float) Math.sqrt(radius * radius + height * height);

        // The apex wins when the direction leans upward past that angle: with r=1 and h=1, (1,1,0)
        // gives 1 > 0.707*1.414, so the apex; (1,0.5,0) gives 0.5 < 0.79, so the rim point
        // (1,-0.5,0).
        if (direction.y > direction.length() * threshold) {
            supportPoint.x = 0.0f;
            supportPoint.y = halfHeight;
            supportPoint.z = 0.0f;
        } else {
            float len = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
            if (len > 0.0f) {
                float scale = radius / len;
                supportPoint.x = direction.x * scale;
                supportPoint.y = -halfHeight;
                supportPoint.z = direction.z * scale;
            } else {
                // A direction with no x or z part, including the zero vector, gives the centre of
                // the base.
                supportPoint.x = 0.0f;
                supportPoint.y = -halfHeight;
                supportPoint.z = 0.0f;
            }
        }
    }
}
