package com.pelmerio.bricks3dengine.widget;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.Glyph;

class WordWrapping {

    protected String displayText;
    protected int displayCursor;

    private final TextWidget textWidget;

    public WordWrapping(TextWidget textWidget) {
        this.textWidget = textWidget;
        this.displayText = "";
        this.displayCursor = 0;
    }

    public synchronized void apply() {
        final float maxWidth = this.textWidget.getInnerWidth();
        // A zero width returns early and keeps the previous displayText and displayCursor.
        if (maxWidth == 0) return;

        String text = this.textWidget.getText();
        final Font font = FontUtils.getFont(this.textWidget.context, this.textWidget.getFontName());
        final float fontScale = this.textWidget.getTextSize() / font.getUnitsPerEm();
        int cursor = this.textWidget.getCursor();

        int length = text.length();
        int breakCounter = 0;
        int breakIndex = 0;
        float textWidth = 0;

        for (int index = 0; index < length; index++) {
            final char ch = text.charAt(index);

            if (StringUtils.isLineSeparator(ch)) {
                textWidth = 0;
                breakCounter = breakIndex = 0;
                continue;
            }

            // Spaces, tabs and hyphens record the latest break position; breakCounter then counts
            // the glyphs after it.
            if (ch == ' ' || ch == '\t' || ch == '-') {
                breakCounter = 0;
                breakIndex = index;
            }
            final Glyph glyph = font.getGlyphAt(ch);
            if (glyph != null) {
                final float advance = fontScale * glyph.getAdvanceWidth();
                textWidth += advance;
                // textWidth > advance lets a line's first glyph stay on that line even if it alone
                // exceeds the width.
                if (textWidth > maxWidth && textWidth > advance) {
                    // Break after the last word separator when one is available
                    if (breakCounter > 1 && breakIndex > 0) {
                        // With glyph advance 30, max width 130 and text "ab cde", the overflow
                        // comes at 'd' with breakCounter 2, so the marker goes right after the
                        // space, before 'c'.
                        index = breakIndex + 1;
                    }
                    text = StringUtils.insert(index, '\uFFFB', text);
                    length = text.length();
                    index--;
                    // A marker inserted before the cursor shifts the cursor one place right.
                    if (index < cursor) {
                        cursor++;
                    }
                } else {
                    breakCounter = (short)(breakCounter + 1);
                }
            }
        }

        this.displayText = text;
        this.displayCursor = cursor;
    }

}
