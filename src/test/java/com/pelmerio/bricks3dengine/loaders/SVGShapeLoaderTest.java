/*
 * Parses a small SVG document held in memory with SVGShapeLoader.parse and checks the shapes it
 * returns. Each path element becomes one Shape keyed by its id, in document order, even inside a
 * group. Each shape's outline points follow the path's relative and absolute commands.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Vector2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SVGShapeLoaderTest {

    /**
     * Expected holds x, y pairs flat, so half its length must equal the point count; each
     * coordinate is matched within 1e-4, and a failure message names it by index.
     */
    private static void assertPoints(float[] expected, ArrayList<?> points) {
        assertEquals(expected.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            Vector2 point = (Vector2) points.get(i);
            assertEquals("x" + i, expected[i * 2], point.x, 1e-4f);
            assertEquals("y" + i, expected[i * 2 + 1], point.y, 1e-4f);
        }
    }

    @Test
    public void parsesPathsByIdWithRelativeCommands() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><g>"
                + "<path id=\"Wing\" d=\"m10,10 20 0v10h-20z\"/>"
                + "<path id=\"ControlSurface\" d=\"M0 0c0 10 10 10 10 0q5-5 0-10Z\"/>"
                + "</g></svg>";
        // With two points per curve, c runs from (0,0) to (10,0) and its middle at t = 0.5 is (5,
        // 7.5); q5-5 0-10 is relative, so control (15,-5) and end (10,-10) give a middle of
        // (12.5,-5).
        ArrayAssoc<Shape> shapes = SVGShapeLoader.parse(new ByteArrayInputStream(svg.getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, shapes.size());
        assertEquals("Wing", shapes.keyAt(0));
        assertEquals("ControlSurface", shapes.keyAt(1));

        // m, then its further pair as a relative line, v, h and z back to the start
        assertPoints(new float[]{10, 10, 30, 10, 30, 20, 10, 20, 10, 10}, shapes.valueAt(0).getPoints());
        // c and q from the current point: their middle and end points
        assertPoints(new float[]{0, 0, 5, 7.5f, 10, 0, 12.5f, -5, 10, -10, 0, 0}, shapes.valueAt(1).getPoints(2));
    }
}
