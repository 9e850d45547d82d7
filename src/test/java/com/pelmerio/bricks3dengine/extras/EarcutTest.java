/*
 * Checks triangulation by area. ShapeGeometry of a square less a square hole, and
 * Earcut.triangulate on a concave polygon and on a polygon with a hole, must give triangles whose
 * areas add up to the filled area. The helpers build Vector2 lists from flat coordinates and
 * compute signed triangle areas. coveredArea also requires each triangle to wind
 * counter-clockwise.
 */
package com.pelmerio.bricks3dengine.extras;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class EarcutTest {

    @Test
    public void shapeGeometryFillsTheShapeLessItsHole() {
        Shape shape = new Shape();
        shape.rect(0, 0, 10, 10);
        Path hole = new Path();
        hole.rect(3, 3, 7, 7);
        shape.addHole(hole);

        ShapeGeometry geometry = new ShapeGeometry(shape, 0);
        float area = 0;
        // Vertices are read three at a time as separate triangles. The absolute value ignores
        // their winding here.
        for (int i = 0; i < geometry.vertices.count(); i += 3) {
            area += Math.abs(area(
                    geometry.vertices.getX(i), geometry.vertices.getY(i),
                    geometry.vertices.getX(i + 1), geometry.vertices.getY(i + 1),
                    geometry.vertices.getX(i + 2), geometry.vertices.getY(i + 2)));
        }
        // 10 x 10 = 100, less the hole's 4 x 4 = 16, gives 84.
        assertEquals(84, area, 1e-4);
    }

    @Test
    public void trianglesCoverConcavePolygonAndPolygonWithHole() {
        // Notched at (2, 1)
        List<Vector2> concave = points(0, 0, 4, 0, 4, 4, 2, 1, 0, 4);
        int[][] triangles = Earcut.triangulate(concave, null);
        // Five vertices give 5 - 2 = 3 triangles. The 4 x 4 square of 16, less the notch triangle
        // (0, 4), (4, 4), (2, 1) of base 4 and height 3, leaves 16 - 6 = 10.
        assertEquals(3, triangles.length);
        assertEquals(10, coveredArea(concave, triangles), 1e-6);

        // 10 x 10 square with a 4 x 4 hole wound the same way
        List<Vector2> holed = points(0, 0, 10, 0, 10, 10, 0, 10, 3, 3, 7, 3, 7, 7, 3, 7);
        // {4} marks where the hole's points start in the list. Eight points and one hole give 8 +
        // 2 - 2 = 8 triangles.
        triangles = Earcut.triangulate(holed, new int[]{4});
        assertEquals(8, triangles.length);
        assertEquals(84, coveredArea(holed, triangles), 1e-6);
        for (int[] t : triangles) {
            float cx = 0, cy = 0;
            for (int i : t) {
                cx += holed.get(i).x / 3;
                cy += holed.get(i).y / 3;
            }
            // A centroid strictly inside the hole would mean a triangle lies in the hole.
            assertFalse(cx > 3 && cx < 7 && cy > 3 && cy < 7);
        }
    }

    /**
     * Sum of the triangles' areas, each checked counter-clockwise.
     */
    private static float coveredArea(List<Vector2> points, int[][] triangles) {
        float sum = 0;
        for (int[] t : triangles) {
            Vector2 a = points.get(t[0]), b = points.get(t[1]), c = points.get(t[2]);
            float area = area(a.x, a.y, b.x, b.y, c.x, c.y);
            assertTrue(area > 0);
            sum += area;
        }
        return sum;
    }

    /**
     * Half the cross product of b - a and c - a is positive when a, b and c run counter-clockwise.
     * For example, (0, 0), (1, 0), (0, 1) gives 0.5.
     */
    private static float area(float ax, float ay, float bx, float by, float cx, float cy) {
        return ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax)) / 2;
    }

    private static List<Vector2> points(float... xy) {
        ArrayList<Vector2> points = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) points.add(new Vector2(xy[i], xy[i + 1]));
        return points;
    }
}
