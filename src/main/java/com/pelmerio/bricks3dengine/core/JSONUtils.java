/*
 * Converts org.json arrays and objects to and from Java arrays and ContentValues, and deep-merges
 * JSON objects. Reading into ContentValues narrows each single value with toValue and gives each
 * JSON array one Java array type, which toArray picks by looking at all of its items first.
 */
package com.pelmerio.bricks3dengine.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Iterator;

public abstract class JSONUtils {

    /**
     * Returns a JSON array with the items of an array of any type (primitive or object).
     */
    public static JSONArray objectArrayToJSONArray(Object array) throws JSONException {
        return new JSONArray(array);
    }

    public static float[] jsonArrayToFloatArray(JSONArray json) throws JSONException {
        float[] array = new float[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = (float) json.getDouble(i);
        }
        return array;
    }

    public static String[] jsonArrayToStringArray(JSONArray json) throws JSONException {
        String[] array = new String[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.getString(i);
        }
        return array;
    }

    public static Object[] jsonArrayToObjectArray(JSONArray json) throws JSONException {
        Object[] array = new Object[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.get(i);
        }
        return array;
    }

    /**
     * Returns a new object with the members of the base object, replaced or added by those of the extension.
     * Members that are objects in both are merged the same way.
     */
    public static JSONObject extend(JSONObject base, JSONObject extension) throws JSONException {
        // Copies the base by serializing and parsing it again, so the base and its nested objects
        // stay unchanged. An extension member replaces the base value whole unless both are
        // objects, so arrays are replaced too.
        JSONObject result = new JSONObject(base.toString());
        Iterator<String> keys = extension.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = extension.get(key);
            Object baseValue = result.opt(key);
            // Example: base {"a":{"x":1,"y":2}} with extension {"a":{"y":3}} gives
            // {"a":{"x":1,"y":3}}.
            if (value instanceof JSONObject && baseValue instanceof JSONObject) {
                value = extend((JSONObject) baseValue, (JSONObject) value);
            }
            result.put(key, value);
        }
        return result;
    }

    public static JSONObject contentValuesToJSONObject(ContentValues values) throws JSONException {
        JSONObject json = new JSONObject();
        // Iterating ContentValues here yields its keys; array values of any element type are
        // wrapped into a JSONArray, and other values are put unchanged.
        for (String key : values) {
            Object value = values.get(key);
            json.put(key, ArrayUtils.isArray(value) ? objectArrayToJSONArray(value) : value);
        }
        return json;
    }

    /**
     * Reads a JSON object into content values: decimal numbers become Float, whole numbers Integer, and arrays
     * become int[], float[], boolean[] or String[] by their items.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject json) throws JSONException {
        ContentValues values = new ContentValues();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // A JSON array becomes a single Java array; any other value goes through toValue.
            values.put(key, value instanceof JSONArray ? toArray((JSONArray) value) : toValue(value));
        }
        return values;
    }

    private static Object toValue(Object value) {
        // Double and Float become Float; any other Number, Long included, is narrowed to Integer
        // by intValue().
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).floatValue();
        } else if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return value;
    }

    private static Object toArray(JSONArray json) throws JSONException {
        int length = json.length();
        // Each flag stays true only while every converted item fits it, so an empty array leaves
        // all three true and becomes int[0].
        boolean numbers = true, integers = true, booleans = true;
        for (int i = 0; i < length; i++) {
            Object item = toValue(json.get(i));
            numbers &= item instanceof Number;
            integers &= item instanceof Integer;
            booleans &= item instanceof Boolean;
        }
        // The order picks the narrowest fitting type: [1, 2] gives int[], [1, 2.5] gives float[],
        // [true, false] gives boolean[], and [1, "a"] gives String[] {"1", "a"}.
        Object array = integers ? new int[length]
                : numbers ? new float[length]
                : booleans ? new boolean[length]
                : new String[length];
        for (int i = 0; i < length; i++) {
            Object item = json.get(i);
            if (integers) Array.setInt(array, i, json.getInt(i));
            else if (numbers) Array.setFloat(array, i, (float) json.getDouble(i));
            else if (booleans) Array.setBoolean(array, i, json.getBoolean(i));
            else Array.set(array, i, String.valueOf(item));
        }
        return array;
    }
}
