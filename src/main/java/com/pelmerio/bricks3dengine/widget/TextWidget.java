/*
 * Renders a block of text, optionally editable, with a blinking cursor, optional word wrapping and
 * optional ruled lines, inside a scrollable box. The text lives in a child box sized to the text's
 * measured extent, so scrolling this widget also moves the text, and that child's draw call
 * renders it. All state sits in the inherited properties map. Setters store values there, clear
 * cached entries such as the line height and cursor point, and request a layout update, which
 * recomputes wrapping and the child's size. Tapping an editable widget places the cursor and
 * focuses it, after which insertChar edits the text at the cursor.
 */
package com.pelmerio.bricks3dengine.widget;

import android.content.Context;
import android.os.SystemClock;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;

public class TextWidget extends BoxWidget {
    private BoxWidget textLayout;

    public TextWidget(Context context) {
        super(context);
    }

    public TextWidget(Context context, float width, float height) {
        super(context, width, height);
    }

    public TextWidget(Context context, String fontName, String text) {
        super(context, fontName, text);
    }

    public TextWidget(Context context, String fontName, float textSize) {
        super(context, fontName, textSize);
    }

    public TextWidget(Context context, float textSize, String text) {
        super(context, textSize, text);
    }

    @Override
    protected void init() {
        super.init();

        // The text is displayed in an individual layout that is wider or higher than the main widget.
        // Thus, by giving a scroll to the main widget, it is also scrolling the text.
        textLayout = new BoxWidget(context) {
            @Override
            public synchronized void draw(float deltaTime, GLCanvas gl) {
                drawText(gl);
            }
        };
        addChild(textLayout);
    }

    public void setEditable(boolean editable) {
        properties.put("editable", editable);
        // Clearing the cached cursor point makes drawCursor recompute it on its next call.
        properties.put("cursorPoint", null);
        requestLayoutUpdate();
    }

    public boolean isEditable() {
        return properties.getBoolean("editable");
    }

    public boolean isWordWrap() {
        return properties.get("wordWrapping") != null;
    }

    public void setWordWrap(boolean value) {
        // No layout update is requested here, so the display text changes only at the next layout
        // pass.
        properties.put("wordWrapping", value ? new WordWrapping(this) : null);
    }

    public String getText() {
        return properties.getString("text", "");
    }

    public boolean setText(Object value) {
        return setText(String.valueOf(value));
    }

    public boolean setText(String value) {
        if (value == null) value = "";
        // A value longer than the maximum length is rejected and false is returned, leaving the
        // text, cursor and layout untouched.
        if (value.length() > getMaxLength()) return false;
        properties.put("text", value);
        if (isEditable()) {
            properties.put("cursorPoint", null);
        }
        requestLayoutUpdate();
        return true;
    }

    public void insertChar(char c) {
        if (!isEditable()) return;

        boolean enter = c == '\r' || c == '\n';
        // Code 127 deletes the character at the cursor, and code 8 deletes the one before it by
        // first stepping the cursor back.
        boolean del = c == 127;
        boolean backspace = c == 8;
        boolean remove = backspace || del;

        Font font = FontUtils.getFont(context, getFontName());
        // Enter and the two delete codes pass even if the font has no glyph for them; any other
        // character without a glyph is dropped.
        if (!enter && !font.hasGlyph(c) && !remove) return;

        String text = getText();
        int cursor = getCursor();
        String textAfterInsert;

        if (remove) {
            if (backspace) {
                cursor--;
            }
            textAfterInsert = StringUtils.remove(cursor, text);
        } else {
            // Post-increment inserts at the old cursor and leaves the cursor after the new
            // character: text "ab" with cursor 1 and 'x' gives "axb" with cursor 2. A carriage
            // return is stored as a newline.
            textAfterInsert = StringUtils.insert(cursor++, enter ? '\n' : c, text);
        }
        // setText must run before setCursor because setCursor clamps against the stored text; if
        // setText rejects the new text, the cursor stays where it was.
        boolean setTextIsSuccessful = setText(textAfterInsert);
        if (setTextIsSuccessful) {
            setCursor(cursor);
            // When the cursor is at or past the end of the text, scrolling to the maximum top
            // keeps the last line in view.
            if (cursor >= textAfterInsert.length()) {
                setScrollTop(getScrollMaxTop());
            }
        }
    }

    public float getTextSize() {
        return properties.getFloat("textSize", 16);
    }

    public void setTextSize(float value) {
        properties.put("textSize", value);
        properties.remove("lineHeight");
        requestLayoutUpdate();
    }

    public int getMaxLength() {
        // With no stored limit, any length is accepted.
        return properties.getInt("maxLength", Integer.MAX_VALUE);
    }

    public void setMaxLength(int value) {
        // A new limit is only checked by later setText calls; current text longer than the limit
        // is kept.
        properties.put("maxLength", value);
    }

    public void setFontName(String name) {
        properties.put("fontName", name);
        properties.remove("lineHeight");
        requestLayoutUpdate();
    }

    public String getFontName() {
        return properties.getString("fontName", "RobotoRegular.ttf");
    }

    public void setCursor(int value) {
        // Clamping keeps the cursor between 0 and the text length, so a negative value becomes 0.
        value = Mathf.clamp(value, 0, getText().length());
        properties.put("cursor", value);
        properties.put("cursorPoint", null);
    }

    public int getCursor() {
        // With no stored cursor, the cursor sits at the end of the text.
        return properties.getInt("cursor", getText().length());
    }

    private float getLineHeight() {
        float height = properties.getFloat("lineHeight");
        // A height of 0 means no height is cached yet; the computed value is kept until
        // setTextSize or setFontName removes it.
        if (height == 0) {
            Font font = FontUtils.getFont(context, getFontName());
            height = font.getLineHeight(getTextSize());
            properties.put("lineHeight", height);
        }
        return height;
    }

    @Override
    public void onUpdateLayout() {
        float fontSize = getTextSize();
        Font font = FontUtils.getFont(context, getFontName());
        float lineHeight = getLineHeight();

        WordWrapping wordWrapping = (WordWrapping) properties.get("wordWrapping");
        String text;

        // With wrapping on, apply() runs first so that displayText reflects the current text
        // before it is measured.
        if (wordWrapping != null) {
            wordWrapping.apply();
            text = wordWrapping.displayText;
        } else {
            text = getText();
        }
        // The child box takes the text's width, and its line count times the line height; three
        // lines at a line height of 20 give a height of 60.
        textLayout.setWidth(font.measureText(text, fontSize));
        textLayout.setHeight(StringUtils.countLines(text) * lineHeight);

        // The child is resized before the base layout runs.
        super.onUpdateLayout();
    }

    private void drawLines(GLCanvas gl, float innerTop) {
        gl.setPaintStyle(GLCanvas.PaintStyle.FILL);
        gl.setColor(0, 0.15f);

        // The rules cover the larger of the visible height and the scroll height, so they continue
        // through scrolled text.
        float actualHeight = Math.max(getOuterHeight(false), getScrollHeight());
        float lineHeight = getLineHeight();
        if (lineHeight == 0) return;
        float left = getX();
        float width = getOuterWidth(false);

        // A 2-unit-high rule is drawn every line height, starting one line below the text top: a
        // line height of 20 and a height of 70 give rules at 20, 40 and 60.
        for (float py = lineHeight; py < actualHeight; py += lineHeight) {
            gl.drawRect(left, innerTop + py, width, 2);
        }
    }

    private synchronized void drawText(GLCanvas gl) {
        boolean canDraw = isCanDraw();

        long time = SystemClock.elapsedRealtime();
        // The cursor blinks. It shows during the first 500 ms of each second of elapsed real time,
        // and only while the widget is editable and focused.
        boolean cursorIsVisible = isEditable() && (time % 1000) < 500 && isFocused();

        if (canDraw) {
            float textX = textLayout.getX();
            float textY = textLayout.getY();

            if (isShowLines()) {
                drawLines(gl, textY);
            }
            gl.setPaintStyle(GLCanvas.PaintStyle.FILL);
            gl.setColor(style.getColor());
            gl.setTextSize(getTextSize());

            gl.drawText(getDisplayText(), textX, textY, GLCanvas.HorizontalAlign.LEFT, GLCanvas.VerticalAlign.BASELINE);

            if (cursorIsVisible) {
                drawCursor(gl, textX, textY);
            }
        }
        // A visible cursor requests another frame even when the text could not be drawn, so the
        // blink keeps animating.
        if (cursorIsVisible) {
            requestDraw();
        }
    }

    private void drawCursor(GLCanvas gl, float textX, float textY) {
        float scrollLeft = getScrollLeft();
        float scrollTop = getScrollTop();
        Vector2 cursorPoint = (Vector2) properties.get("cursorPoint");

        // The cached point is recomputed only after it has been cleared, for example by setCursor
        // or setText.
        if (cursorPoint == null) {
            Font font = FontUtils.getFont(context, getFontName());
            cursorPoint = new Vector2();
            // Scroll offsets are added here and subtracted again when the bar is drawn.
            font.computeCursorPoint(getDisplayText(), getTextSize(),
                                    textX + scrollLeft, textY + scrollTop,
                                    null, getDisplayCursor(), cursorPoint);
            properties.put("cursorPoint", cursorPoint);
        }

        float lineHeight = getLineHeight();
        gl.setColor(0);
        gl.setPaintStyle(GLCanvas.PaintStyle.FILL);
        // The cursor is a 3-unit-wide bar centred on the point and one line height tall.
        gl.drawRect(cursorPoint.x - scrollLeft - 1.5f, cursorPoint.y - scrollTop, 3, lineHeight);
    }

    private void setCursorFromTouchPoint(Vector2 point) {
        Font font = FontUtils.getFont(context, getFontName());
        float textX = textLayout.getX() + getScrollLeft();
        float textY = textLayout.getY() + getScrollTop();

        String text = getDisplayText();
        // The touch point is passed here, and the returned index is treated as a cursor position
        // in the display text.
        int cursor = font.computeCursorPoint(text,
                                             getTextSize(),
                                             textX, textY,
                                             point,
                                             Integer.MAX_VALUE,
                                             null);
        // Characters inserted by word wrapping are not part of the real text
        setCursor(cursor - StringUtils.countChars(text, '\ufffb', cursor + 1));
        requestLayoutUpdate();
    }

    private String getDisplayText() {
        WordWrapping wordWrapping = (WordWrapping) properties.get("wordWrapping");
        return wordWrapping != null ? wordWrapping.displayText : getText();
    }

    private int getDisplayCursor() {
        WordWrapping wordWrapping = (WordWrapping) properties.get("wordWrapping");
        return wordWrapping != null ? wordWrapping.displayCursor : getCursor();
    }

    @Override
    public void onTouch(TouchEvent event) {
        super.onTouch(event);
        if (event.type == TouchEvent.Type.TOUCH_UP) {
            // Only a tap, not a drag that ends here, moves the cursor and gives focus.
            if (isEditable() && event.isTap()) {
                // Scroll offsets are added so the point matches the scrolled text origin that
                // setCursorFromTouchPoint uses.
                Vector2 touchPoint = new Vector2(event.x + getScrollLeft(), event.y + getScrollTop());
                setCursorFromTouchPoint(touchPoint);
                setFocused(true);
            }
        }
    }

    public boolean isShowLines() {
        return properties.getBoolean("showLines");
    }

    public void setShowLines(boolean value) {
        properties.put("showLines", value);
    }
}
