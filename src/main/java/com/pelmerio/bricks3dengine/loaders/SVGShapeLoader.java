/*
 * Reads an SVG document from the app assets with a pull parser and turns the "d" attribute of each
 * path element into a Shape, keyed by the element's id. parsePath first splits the path data into
 * letter and number tokens. It then walks them while tracking the current point and the start of
 * the current subpath, so relative commands, H, V and Z become absolute Shape calls. Other
 * elements and attributes are ignored.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;
import android.util.Xml;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the paths of an SVG file from the assets as shapes, by their ids (in SVG coordinates).
 * Path commands: M, L, H, V, C, Q and Z, absolute and relative.
 */
public class SVGShapeLoader {
    /**
     * A token is one letter or one number with optional sign, fraction and exponent, so commas and
     * spaces act only as separators, and "10-5" splits into "10", "-5" while "1.5.5" splits into
     * "1.5", ".5".
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

    /**
     * Read and parse errors are printed and give null, so callers must check the result.
     */
    public static ArrayAssoc<Shape> load(Context context, String filename) {
        try (InputStream stream = context.getAssets().open(filename)) {
            return parse(stream);
        } catch (IOException | XmlPullParserException e) {
            e.printStackTrace();
            return null;
        }
    }

    static ArrayAssoc<Shape> parse(InputStream stream) throws XmlPullParserException, IOException {
        ArrayAssoc<Shape> shapes = new ArrayAssoc<>();
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(stream, null);
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && parser.getName().equals("path")) {
                String id = parser.getAttributeValue(null, "id");
                String d = parser.getAttributeValue(null, "d");
                // A path without an id is stored under the empty key, and an element without path
                // data is skipped.
                if (d != null) shapes.put(id != null ? id : "", parsePath(d));
            }
        }
        return shapes;
    }

    static Shape parsePath(String data) {
        ArrayList<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(data);
        while (matcher.find()) tokens.add(matcher.group());

        Shape shape = new Shape();
        char command = 0;
        float x = 0, y = 0, startX = 0, startY = 0;
        float[] n = new float[6];
        int i = 0;
        while (i < tokens.size()) {
            String token = tokens.get(i);
            // A letter only sets the active command, and the numbers after it are taken in groups
            // of its argument count until the next letter, so "L 1 2 3 4" draws two lines.
            if (Character.isLetter(token.charAt(0))) {
                command = token.charAt(0);
                i++;
                // Z takes no numbers and moves the current point back to the subpath start, so a
                // following relative command is measured from there.
                if (command == 'Z' || command == 'z') {
                    shape.closePath();
                    x = startX;
                    y = startY;
                }
                continue;
            }
            char type = Character.toUpperCase(command);
            // Numbers under an unsupported command, or before any letter, fall to the count of 1;
            // they are consumed one by one and draw nothing, since the switch has no case for
            // them.
            int count = type == 'H' || type == 'V' ? 1 : type == 'C' ? 6 : type == 'Q' ? 4 : type == 'M' || type == 'L' ? 2 : 1;
            // A trailing group with too few numbers ends parsing, and the shape built so far is
            // returned.
            if (i + count > tokens.size()) break;
            for (int j = 0; j < count; j++) n[j] = Float.parseFloat(tokens.get(i + j));
            i += count;
            // Relative commands are offsets from the current point
            boolean relative = Character.isLowerCase(command);
            float ox = relative ? x : 0, oy = relative ? y : 0;
            switch (type) {
                case 'M':
                    // The start is recorded for Z. Example: "m 10 10 5 0" moves to (10,10), then
                    // the implicit "l" draws to (15,10).
                    shape.moveTo(x = startX = ox + n[0], y = startY = oy + n[1]);
                    // Further pairs are lines
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    shape.lineTo(x = ox + n[0], y = oy + n[1]);
                    break;
                case 'H':
                    // H keeps the current y and V keeps the current x.
                    shape.lineTo(x = ox + n[0], y);
                    break;
                case 'V':
                    shape.lineTo(x, y = oy + n[0]);
                    break;
                case 'C':
                    // Relative control points are offsets from the point where the segment starts,
                    // not from the previous control point; only the end point becomes the new
                    // current point.
                    shape.bezierCurveTo(ox + n[0], oy + n[1], ox + n[2], oy + n[3], x = ox + n[4], y = oy + n[5]);
                    break;
                case 'Q':
                    shape.quadraticCurveTo(ox + n[0], oy + n[1], x = ox + n[2], y = oy + n[3]);
                    break;
            }
        }
        return shape;
    }
}
