/*
 * Assembles a gear as a compound of convex parts. The hub is a cylinder whose radius is the root
 * radius, radius minus teethHeight. Each tooth is a separate PolyhedronShape built by QuickHull
 * from a tapered quad extruded along z from -depth/2 to +depth/2. Everything happens in the
 * constructor: the hub is added first, then the teeth, and the bounding radius is computed last.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;

public class GearShape extends CompoundShape {
    /**
     * createTeethShapes reads both taper fields, and it runs only from the constructor, before any
     * setter can be called, so the teeth are built with 0.4 and 0.2.
     */
    private float outerTaper = 0.4f;
    private float innerTaper = 0.2f;

    private final float radius;
    private final float teethHeight;
    private final int numTeeth;
    private final int depth;

    public GearShape(float radius, float teethHeight, int numTeeth, int depth) {
        this.radius = radius;
        this.teethHeight = teethHeight;
        this.numTeeth = numTeeth;
        this.depth = depth;

        // The hub is given a quarter turn about X; the teeth below are extruded along z.
        Geometry wheel = new CylinderGeometry(
                radius - teethHeight, radius - teethHeight, depth)
                .rotateX((float) Math.PI / 2);
        addShape(new PolyhedronShape(wheel));

        createTeethShapes();

        // This runs after the hub and every tooth have been added.
        computeBoundingRadius();
    }

    public float getOuterTaper() {
        return outerTaper;
    }

    public void setOuterTaper(float outerTaper) {
        this.outerTaper = outerTaper;
    }

    public float getInnerTaper() {
        return innerTaper;
    }

    public void setInnerTaper(float innerTaper) {
        this.innerTaper = innerTaper;
    }

    private void createTeethShapes() {
        // Teeth and gaps alternate around the circle, each spanning pi/N; for N=12 that is 15
        // degrees.
        float toothAngle = 6.2831855f / (numTeeth * 2);
        // The tapers are fractions of half a tooth angle: iT widens the tooth at its root and oT
        // narrows it at its tip. For N=12 they come to 1.5 and 3 degrees.
        float iT = innerTaper * toothAngle * 0.5f;
        float oT = outerTaper * toothAngle * 0.5f;
        // The clamp keeps the root radius from going negative when teethHeight exceeds radius.
        float innerRadius = Math.max(0, radius - teethHeight);

        // This equals 2*pi minus half a tooth angle, the same direction as tooth 0's start, so
        // x0..y1 are tooth 0's leading root and tip corners.
        float angle = (numTeeth - 1) * toothAngle * 2 - toothAngle * 0.5f + toothAngle * 2;
        float x0 = (float) (Math.cos(angle - iT) * innerRadius);
        float y0 = (float) (Math.sin(angle - iT) * innerRadius);
        float x1 = (float) (radius * Math.cos(angle + oT));
        float y1 = (float) (radius * Math.sin(angle + oT));

        QuickHull quickHull = new QuickHull();

        float depthMinus = -0.5f * depth;
        float depthPlus = 0.5f * depth;

        for (int i = 0; i < numTeeth; i++) {
            // For N=12, tooth 0 starts at -7.5 degrees. Its root corners fall at -9 and 9 degrees
            // and its tip corners at -4.5 and 4.5 degrees, so the tooth is centred on 0.
            angle = toothAngle * 2 * i - toothAngle * 0.5f;

            float x2 = (float) (Math.cos(angle + toothAngle + iT) * innerRadius);
            float y2 = (float) (Math.sin(angle + toothAngle + iT) * innerRadius);
            float x3 = (float) (radius * Math.cos(angle + toothAngle - oT));
            float y3 = (float) (radius * Math.sin(angle + toothAngle - oT));

            // The four corners at both depths give eight points, and one QuickHull instance is
            // reused for every tooth.
            quickHull.compute(new Vector3[]{
                    new Vector3(x2, y2, depthMinus),
                    new Vector3(x3, y3, depthMinus),
                    new Vector3(x0, y0, depthMinus),
                    new Vector3(x1, y1, depthMinus),
                    new Vector3(x2, y2, depthPlus),
                    new Vector3(x3, y3, depthPlus),
                    new Vector3(x0, y0, depthPlus),
                    new Vector3(x1, y1, depthPlus)
            });
            addShape(new PolyhedronShape(quickHull.getVertices(), quickHull.getFaces(false)));

            // Moving on by a tooth plus a gap gives the next tooth's start, where its leading
            // corners are computed for the next pass.
            angle += toothAngle * 2;

            x0 = (float) (Math.cos(angle - iT) * innerRadius);
            y0 = (float) (Math.sin(angle - iT) * innerRadius);
            x1 = (float) (radius * Math.cos(angle + oT));
            y1 = (float) (radius * Math.sin(angle + oT));
        }
    }
}
