/*
 * One part of a composite glyph: the referenced glyph index, an offset and a 2x2 transform.
 */
package com.pelmerio.bricks3dengine.extras.font;

public class GlyphComponent {

    protected int glyphIndex;
    protected short dx;
    protected short dy;
    protected float xScale = 1;
    protected float scale01;
    protected float scale10;
    protected float yScale = 1;
}
