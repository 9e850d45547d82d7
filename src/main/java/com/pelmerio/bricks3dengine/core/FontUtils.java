/*
 * Loads Typeface and Font objects from the asset folder named by assetPath and caches them in one
 * shared map. The key is a type prefix plus the path exactly as the caller gave it. Both getters
 * are static synchronized and share the class lock, so each key is loaded at most once. Failed
 * loads are not cached and are tried again on the next call.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Typeface;

import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.FontParser;

import java.util.Locale;

public class FontUtils {

    private final static ArrayAssoc<Object> data = new ArrayAssoc<>();

    public final static String DEFAULT_FONT_NAME = "RobotoRegular.ttf";
    public static String assetPath = "fonts/";

    private static String parseFilename(String filepath) {
        if (filepath == null || filepath.equals("")) {
            return null;
        }

        // The extension check ignores case. assetPath is read at call time, so with the default,
        // "Title" becomes "fonts/Title.ttf".
        if (!filepath.toLowerCase(Locale.ENGLISH).endsWith(".ttf")) {
            filepath += ".ttf";
        }

        return assetPath + filepath;
    }

    public static synchronized Typeface getTypeface(Context context, String filepath) {
        // The key uses the raw argument, so "Title" and "Title.ttf" are cached as separate
        // entries.
        String id = "Typeface-" + filepath;

        if (!data.containsKey(id)) {
            try {
                String path = parseFilename(filepath);
                if (path == null)
                    return null;

                data.put(id, Typeface.createFromAsset(context.getAssets(), path));
            } catch (Exception e) {
                return null;
            }
        }

        return (Typeface) data.get(id);
    }

    public static synchronized Font getFont(Context context, String filepath) {
        String id = "Font-" + filepath;

        if (!data.containsKey(id)) {
            try {
                String path = parseFilename(filepath);
                if (path == null) {
                    return null;
                }

                data.put(id, FontParser.parse(context, path));
            } catch (Exception e) {
                return null;
            }
        }

        return (Font) data.get(id);
    }

}
