/*
 * Lays out text with a parsed TrueType-style font. Each character is mapped through glyphIndices
 * to a glyph, scaled from font units by size / unitsPerEm, and placed at a pen position that
 * advances by the glyph's advance width. generateShapes, measureText and computeBoundingBox walk
 * the text the same way, resetting x and moving down one line height at each line separator.
 * computeCursorPoint walks it with y growing downward and stops at the character under a target
 * point. FontParser fills the fields, so these methods rely on unitsPerEm, glyphs and glyphIndices
 * being set.
 */
package com.pelmerio.bricks3dengine.extras.font;

import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

public class Font {

    /**
     * Count of full advance-width entries in the hmtx data; glyphs past this count share the last
     * width read.
     */
    protected short numberOfHMetrics;
    /**
     * Ascender and descender are in font units, read from hhea; getLineHeight uses their
     * difference.
     */
    protected short ascender;
    protected short descender;
    /**
     * Font units per em; every size-to-units scale is size / unitsPerEm.
     */
    protected int unitsPerEm;
    /**
     * Glyphs indexed by glyph id, as produced from the loca and glyf data.
     */
    protected Glyph[] glyphs;
    /**
     * Maps character codes to glyph ids as read from the cmap subtable.
     */
    protected SparseIntArray glyphIndices;
    /**
     * The font's full name.
     */
    protected String fullName = "";

    public boolean hasGlyph(char character) {
        // A glyph counts as present only when the mapped index falls inside glyphs.
        int glyphIndex = glyphIndices.get(character);
        return glyphIndex >= 0 && glyphIndex < glyphs.length;
    }

    public Glyph getGlyphAt(char character) {
        int glyphIndex = glyphIndices.get(character);
        return glyphIndex >= 0 && glyphIndex < glyphs.length ? glyphs[glyphIndex] : null;
    }

    // ////////////////////////////////////////////////// Getters

    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    public short getAscender() {
        return ascender;
    }

    public short getDescender() {
        return descender;
    }

    public String getFullName() {
        return fullName;
    }

    // ////////////////////////////////////////////////// Rendering methods

    public ArrayList<Shape> generateShapes(String text, float size) {
        // Leading and trailing whitespace, including line separators at either end, is dropped
        // before layout.
        text = text.trim();


        ArrayList<Shape> shapes = new ArrayList<>();
        // Example: size 32 with 2048 units per em gives scale 0.015625, so an advance width of
        // 1229 moves the pen about 19.2.
        float scale = size / (float) unitsPerEm;
        float dx = 0;
        float dy = 0;
        float lineHeight = getLineHeight(size);
        int numberOfCharacters = text.length();

        for (int i = 0; i < numberOfCharacters; i++) {
            char character = text.charAt(i);

            if (StringUtils.isLineSeparator(character)) {
                // Lines stack downward in a y-up space, so each separator lowers the baseline by
                // one line height.
                dy -= lineHeight;
                dx = 0;
                continue;
            }

            Glyph glyph = getGlyphAt(character);
            // Characters with no glyph are skipped and do not move the pen.
            if (glyph != null) {
                Shape shape = glyph.generateShape(scale, dx, dy);
                shapes.addAll(shape.toShapes());
                dx += glyph.advanceWidth * scale;
            }
        }

        return shapes;
    }

    /**
     * Returns the width of the widest line: the pen x is reset at each separator, and the running
     * maximum keeps the largest x reached.
     */
    public float measureText(String text, float size) {
        float scale = size / (float) unitsPerEm;
        int numberOfCharacters = text.length();
        float measurement = 0;
        float dx = 0;

        for (int i = 0; i < numberOfCharacters; i++) {
            char character = text.charAt(i);

            if (StringUtils.isLineSeparator(character)) {
                dx = 0;
            } else {
                Glyph glyph = getGlyphAt(character);
                if (glyph != null) {
                    dx += glyph.advanceWidth * scale;
                }
            }

            if (dx > measurement) {
                measurement = dx;
            }
        }

        return measurement;
    }

    /**
     * Example: ascender 1900 and descender -500 at 2048 units per em and size 32 give (1900 + 500)
     * * 0.015625 = 37.5.
     */
    public float getLineHeight(float size) {
        float scale = size / (float) unitsPerEm;
        return (ascender - descender) * scale;
    }

    public Box2 computeBoundingBox(String text, float size) {
        return computeBoundingBox(text, size, new Box2());
    }

    /**
     * Fills and returns the given box, so callers can reuse one instance; it is emptied first so
     * earlier contents never carry over. Each glyph's own bounds are scaled and then shifted by
     * the pen position, as in generateShapes.
     */
    public Box2 computeBoundingBox(String text, float size, Box2 box2) {
        box2.makeEmpty();
        float scale = size / (float) unitsPerEm;
        int numberOfCharacters = text.length();
        float dx = 0;
        float dy = 0;
        float lineHeight = getLineHeight(size);

        for (int i = 0; i < numberOfCharacters; i++) {
            char character = text.charAt(i);

            if (StringUtils.isLineSeparator(character)) {
                dy -= lineHeight;
                dx = 0;
                continue;
            }

            Glyph glyph = getGlyphAt(character);
            if (glyph != null) {
                box2.min.x = Math.min(box2.min.x, (glyph.xMin * scale) + dx);
                box2.min.y = Math.min(box2.min.y, (glyph.yMin * scale) + dy);
                box2.max.x = Math.max(box2.max.x, (glyph.xMax * scale) + dx);
                box2.max.y = Math.max(box2.max.y, (glyph.yMax * scale) + dy);
                dx += glyph.advanceWidth * scale;
            }
        }

        return box2;
    }

    /**
     * Hit-tests the first characterIndex characters against target and writes the pen position
     * into returnVector. Lines run downward from startY here. It returns the index of the first
     * glyph whose advance cell contains target, or the index of a line separator when target is on
     * that row but past its glyphs. Otherwise it returns min(characterIndex, length), with
     * returnVector at the pen position for that index. A null target turns off hit testing.
     */
    public int computeCursorPoint(String text,
                                  float size,
                                  float startX,
                                  float startY,
                                  Vector2 target,
                                  int characterIndex,
                                  Vector2 returnVector) {
        if (returnVector == null) {
            returnVector = new Vector2();
        }

        float scale = size / (float) unitsPerEm;
        float lineHeight = getLineHeight(size);
        returnVector.set(startX, startY);

        for (int i = 0, m = Math.min(characterIndex, text.length()); i < m; i++) {
            char character = text.charAt(i);

            if (StringUtils.isLineSeparator(character)) {
                // Reaching a separator while target is within this row means target lies right of
                // the last glyph on the line.
                if (target != null && target.y >= returnVector.y && target.y <= returnVector.y + lineHeight) {
                    return i;
                }

                returnVector.x = startX;
                returnVector.y += lineHeight;
            } else {
                Glyph glyph = getGlyphAt(character);
                if (glyph != null) {
                    float width = glyph.advanceWidth * scale;
                    if (target != null && target.x >= returnVector.x && target.x <= returnVector.x + width && target.y >= returnVector.y && target.y <= returnVector.y + lineHeight) {
                        return i;
                    }

                    returnVector.x += width;
                }
            }
        }

        return Math.min(characterIndex, text.length());
    }

}
