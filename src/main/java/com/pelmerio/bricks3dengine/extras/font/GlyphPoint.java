/*
 * One outline point in font units, with on-curve and contour-end flags.
 */
package com.pelmerio.bricks3dengine.extras.font;

public class GlyphPoint {

    protected short x;
    protected short y;
    protected boolean onCurve = false;
    protected boolean lastPointOfContour = false;
}
