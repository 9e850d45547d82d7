/*
 * Parses two font assets through Robolectric's application context. For each, the font must have
 * positive units per em, and glyph 'A' must have a positive advance width and generate a shape
 * whose bounding box has height.
 */
package com.pelmerio.bricks3dengine.extras.font;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FontParserTest {

    @Test
    public void parsesTheOutlinesOfTheShippedFonts() {
        // Each assertion message carries the font's name, so a failure shows which of the two
        // fonts broke.
        for (String name : new String[]{"fonts/RobotoRegular.ttf", "fonts/Prototype.ttf"}) {
            Font font = FontParser.parse(RuntimeEnvironment.getApplication(), name);
            assertNotNull(name, font);
            assertTrue(name, font.getUnitsPerEm() > 0);
            Glyph glyph = font.getGlyphAt('A');
            assertTrue(name, glyph.getAdvanceWidth() > 0);
            assertTrue(name, glyph.generateShape(1, 0, 0).computeBoundingBox().getSize().y > 0);
        }
    }
}
