package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.csg.CSG;
import com.pelmerio.bricks3dengine.extras.shape.PathEffect;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

/**
 * A geometry that features a gear-dog profile, suitable for extrusion to create gears, grooves, or other intricate 3D elements.
 */
public class GearGeometry extends Geometry {

    /**
     * angle is half a tooth period. For example, 12 teeth give π/12, or 15°. The upper arc is
     * taken from downArcAngle and the lower arc from small.
     */
    private static Shape createShape(float radius, float holeRadius, int teethCount, float downArcAngle, float small) {
        float angle = (float) (Math.PI * 2) / (teethCount * 2);
        float downArc = angle * small * 0.5f;
        float upArc = angle * downArcAngle * 0.5f;

        float maxRadius = 0;
        ArrayList<Vector2> tempPoints = new ArrayList<>();
        // The inner points b and c sit at radius - holeRadius, clamped at 0. The outer points a
        // and d sit on radius.
        float holeHeight = Math.max(0, radius - holeRadius);
        for (int i = 0; i < teethCount; i++) {
            float start = angle * 2 * i - angle * 0.5f;

            Vector2 a = new Vector2((float) (radius * Math.cos(start + angle - upArc)), (float) (radius * Math.sin(start + angle - upArc)));
            Vector2 b = new Vector2((float) (holeHeight * Math.cos(start + angle + downArc)), (float) (holeHeight * Math.sin(start + angle + downArc)));
            Vector2 c = new Vector2((float) (holeHeight * Math.cos(start + 2 * angle - downArc)), (float) (holeHeight * Math.sin(start + 2 * angle - downArc)));
            Vector2 d = new Vector2((float) (radius * Math.cos(start + 2 * angle + upArc)), (float) (radius * Math.sin(start + 2 * angle + upArc)));

            float abDistance = a.distanceTo(d);
            float cdDistance = b.distanceTo(c);

            // Every tooth has the same shape, so keeping only the value from the last iteration is
            // enough.
            maxRadius = Math.max(abDistance * 0.5f, cdDistance * 0.5f);

            Collections.addAll(tempPoints, a, b, c, d);
        }

        // Prepending the last point closes the loop, so the first corner is rounded too.
        tempPoints.add(0, tempPoints.get(tempPoints.size() - 1));

        ArrayList<Vector2> points = PathEffect.roundCorners(tempPoints, maxRadius * 0.25f, 3);

        Shape shape = new Shape();
        shape.setPoints(points);

        return shape;
    }

    /**
     * @param radius     the radius of the gear, it is the distance from the center of the gear to its farthest point.
     * @param holeRadius the radius of the central hole (used for axial attachment), it is the distance from the center of the gear to the inside of the central hole.
     * @param teethCount the number of teeth around the circumference of the gear.
     * @param thickness  the thickness of the gear, controlling the extrusion depth to create a 3D form.
     */
    public GearGeometry(float radius, float holeRadius, int teethCount, float thickness) {
        this(radius, holeRadius, teethCount, thickness, 0.4f, 0.2f);
    }

    public GearGeometry(float radius, float holeRadius, int teethCount, float thickness, float smallDowns, float smallUps) {
        ShapeGeometry geometry = new ShapeGeometry(createShape(radius, holeRadius, teethCount, smallDowns, smallUps), thickness);
        geometry.center();

        // Example: radius 5 and holeRadius 1 cut a cylinder of radius 3 from the extruded shape.
        float radius2 = radius - (2 * holeRadius);
        float halfThickness = thickness * 0.5f;
        CylinderGeometry cylinder1Geometry = new CylinderGeometry(radius2, radius2, halfThickness);
        cylinder1Geometry.rotateX((float) Math.PI / 2).translateZ(halfThickness);

        CylinderGeometry cylinder2Geometry = new CylinderGeometry(holeRadius, halfThickness, 12, CapFill.TOP);
        cylinder2Geometry.rotateX((float) Math.PI / 2).translateZ(halfThickness);

        CSG cutter = new CSG(geometry).subtract(new CSG(cylinder1Geometry));

        // cylinder2Geometry is merged after the subtraction, so it adds to the result rather than
        // cutting it.
        copy(cutter.toGeometry()).merge(cylinder2Geometry);
    }

    /**
     * @return the attachment points for the space between the teeth of the gear.
     */
    public static ArrayList<Vector3> getChainAttachmentPoints(float holeRadius, float track, int teethCount, AtomicReference<Float> space) {
        float angle = (float) (Math.PI * 2) / (teethCount * 2);
        ArrayList<Vector3> points = new ArrayList<>();

        // There is one point per tooth gap: the midpoint of two points at radius holeRadius -
        // track/2, clamped at 0.
        float holeHeight = Math.max(0, holeRadius - track * 0.5f);
        Vector3 lastPoint = null;
        float distance = 0;

        for (int i = 0; i < teethCount; i++) {
            float start = angle * 2 * i - angle * 0.5f;

            lastPoint = points.size() > 0 ? points.get(points.size() - 1) : null;

            Vector3 p1 = new Vector3((float) (holeHeight * Math.cos(start + angle)),
                    (float) (holeHeight * Math.sin(start + angle)), 0);
            Vector3 p2 = new Vector3((float) (holeHeight * Math.cos(start + 2 * angle)),
                    (float) (holeHeight * Math.sin(start + 2 * angle)), 0);

            Vector3 point = p1.add(p2).multiply(0.5f);
            points.add(point);

            // Only the spacing between the first two points is recorded. With fewer than two
            // teeth, space receives 0.
            if (lastPoint != null && distance == 0) distance = lastPoint.distanceTo(point);
        }

        if (space != null) space.set(distance);

        return points;
    }
}
