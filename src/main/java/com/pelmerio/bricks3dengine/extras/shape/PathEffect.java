/*
 * Rounds the corners of a polyline. For each input point it takes the previous and next
 * neighbours, finds the turn direction and the two edge headings, and emits points spread over the
 * angle between those headings. A list whose first point almost equals its last is treated as
 * closed, so neighbours wrap around.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.List;

public class PathEffect {
    /**
     * Generates a round corner path from the given points.
     *
     * @param points   list of points.
     * @param radius   maximum radius for the corners.
     * @param segments number of segments per corner.
     * @return new points list.
     */
    public static ArrayList<Vector2> roundCorners(List<Vector2> points, float radius, int segments) {
        int len = points.size();
        boolean isClosed = points.get(0).isAlmostEquals(points.get(len - 1));
        ArrayList<Vector2> newPoints = new ArrayList<>();
        for (int i = 0; i < points.size(); i++) {
            // Index len - 2 skips the repeated last point of a closed list; an open start uses p1
            // itself as p0.
            int index0 = i == 0 ? (isClosed ? len - 2 : i) : i - 1;
            Vector2 p0 = points.get(index0);
            Vector2 p1 = points.get(i);
            int index2 = i == (len - 1) ? (isClosed ? 1 : i) : i + 1;
            Vector2 p2 = points.get(index2);
            // The corner radius is capped by the shorter adjacent edge.
            float dMax = Math.min(p0.distanceTo(p1), p1.distanceTo(p2));
            float a0 = (float) Math.atan2(p1.y - p0.y, p1.x - p0.x);
            float a1 = (float) Math.atan2(p2.y - p1.y, p2.x - p1.x);
            boolean isClockwise = ShapeUtils.isClockwise(p0.x, p0.y, p1.x, p1.y, p2.x, p2.y);
            // Shifts one heading by 2π so the sweep runs the turning way: clockwise with a0 = 0,
            // a1 = 1 gives a1 = 1 - 2π.
            if (isClockwise) {
                if (a1 > a0) a1 -= (float) Math.PI * 2;
            } else if (a0 > a1) {
                a0 -= (float) Math.PI * 2;
            }
            float da = (a1 - a0) / segments;
            float aControl = (a1 + a0) * 0.5f;
            float clockwiseFactor = isClockwise ? -1 : 1;
            float distControl = -clockwiseFactor * Math.min(dMax, radius);
            Vector2 pControl = p1.clone().translateOnAngle(aControl, distControl);
            float a = a0;
            // The loop is inclusive, so every input point yields segments + 1 output points.
            for (int j = 0; j <= segments; j++) {
                float dCorner = clockwiseFactor * Math.min(dMax, radius);
                newPoints.add(pControl.clone().translateOnAngle(a, dCorner));
                a += da;
            }
        }
        return newPoints;
    }
}
