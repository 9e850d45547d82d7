/*
 * Holds one glyph's outline points in font units, its bounds and advance width, and, during
 * parsing, its composite components, and turns the outline into a Shape. generateShape splits the
 * points into contours at points marked as contour ends. It traces each contour with lines between
 * on-curve points and quadratic curves around off-curve ones, scaled by scale and shifted by the
 * pen offset.
 */
package com.pelmerio.bricks3dengine.extras.font;

import com.pelmerio.bricks3dengine.extras.shape.Shape;

import java.util.ArrayList;

public class Glyph {

    /**
     * For composite glyphs this also receives the transformed points of each component.
     */
    protected final ArrayList<GlyphPoint> points = new ArrayList<>();
    protected short xMin = 0;
    protected short yMin = 0;
    protected short xMax = 0;
    protected short yMax = 0;
    protected int advanceWidth;
    protected ArrayList<GlyphComponent> components;
    protected boolean composite = false;

    /**
     * Points after the last contour-end mark belong to no contour and are dropped.
     */
    private ArrayList<ArrayList<GlyphPoint>> getContours() {
        ArrayList<ArrayList<GlyphPoint>> result = new ArrayList<>();
        ArrayList<GlyphPoint> contour = new ArrayList<>();

        for (GlyphPoint point : points) {
            contour.add(point);
            if (point.lastPointOfContour) {
                result.add(new ArrayList<>(contour));
                contour.clear();
            }
        }

        return result;
    }

    public int getAdvanceWidth() {
        return advanceWidth;
    }

    public Shape generateShape(float scale, float dx, float dy) {
        Shape shape = new Shape();

        for (ArrayList<GlyphPoint> contour : getContours()) {
            GlyphPoint last = contour.get(contour.size() - 1);
            GlyphPoint curr = contour.get(0);

            // The path starts at an on-curve point: the last point if it is on-curve, else the
            // first, else the midpoint between them, which is an implied on-curve point.
            if (last.onCurve) {
                shape.moveTo((last.x * scale) + dx,
                        (last.y * scale) + dy);
            } else if (curr.onCurve) {
                shape.moveTo((curr.x * scale) + dx,
                        (curr.y * scale) + dy);
            } else {
                shape.moveTo((((last.x + curr.x) * .5f) * scale) + dx,
                        (((last.y + curr.y) * .5f) * scale) + dy);
            }

            for (int i = 0; i < contour.size(); i++) {
                // The index wraps so the final segment returns to the first point.
                GlyphPoint next = contour.get((i + 1) % contour.size());

                if (curr.onCurve) {
                    shape.lineTo((curr.x * scale) + dx,
                            (curr.y * scale) + dy);
                } else {
                    float nextX = next.x;
                    float nextY = next.y;

                    // Two off-curve points in a row imply an on-curve point halfway between them,
                    // which becomes the curve's end.
                    if (!next.onCurve) {
                        nextX = (curr.x + next.x) * .5f;
                        nextY = (curr.y + next.y) * .5f;
                    }

                    shape.quadraticCurveTo((curr.x * scale) + dx,
                            (curr.y * scale) + dy,
                            (nextX * scale) + dx,
                            (nextY * scale) + dy);
                }

                curr = next;
            }

            shape.closePath();
        }

        return shape;
    }
}
