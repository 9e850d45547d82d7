/*
 * Holds a keyed set of loosely typed values and reads them back as a requested type, converting
 * numbers, numeric text and arrays as needed. The two-argument getters fall back to their default
 * only when the key is absent. copy and clone duplicate entries, cloning array values. toString
 * and fromString turn the whole set into one line of text and back, with a one-letter type prefix
 * per value so ints, floats and booleans come back as their own types.
 */
package com.pelmerio.bricks3dengine.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Armazena um conjunto de valores de um objeto.
 */
public class ContentValues implements Iterable<String>, Cloneable<ContentValues> {
    private final ArrayAssoc<Object> values;

    public ContentValues() {
        values = new ArrayAssoc<>();
    }

    public ContentValues(ContentValues src) {
        values = src.clone().values;
    }

    public int[] getIntArray(String key) {
        Object value = values.get(key);
        // An int[] is returned as stored, so changing it changes the stored value; any other array
        // is converted element by element into a new int[].
        if (value instanceof int[])
            return (int[]) value;
        else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            int[] array = new int[length];
            for (int index = 0; index < length; index++) {
                Object number = Array.get(value, index);
                // Numbers are truncated by intValue (3.9f gives 3) and text is parsed, which
                // throws NumberFormatException for text like "x"; elements of any other type stay
                // 0.
                if (number instanceof Number)
                    array[index] = ((Number) number).intValue();
                else if (number instanceof CharSequence)
                    array[index] = Integer.parseInt(number.toString());
            }
            return array;
        }
        return null;
    }

    public int[] getIntArray(String key, int[] defaultValue) {
        // The default is used only when the key is missing; a key holding a scalar still gives
        // null.
        return containsKey(key) ? getIntArray(key) : defaultValue;
    }

    public float[] getFloatArray(String key) {
        Object value = values.get(key);
        if (value instanceof float[])
            return (float[]) value;
        else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            float[] array = new float[length];
            for (int index = 0; index < length; index++) {
                Object number = Array.get(value, index);
                if (number instanceof Number)
                    array[index] = ((Number) number).floatValue();
                else if (number instanceof CharSequence)
                    array[index] = Float.parseFloat(number.toString());
            }
            return array;
        }
        return null;
    }

    public float[] getFloatArray(String key, float[] defaultValue) {
        return containsKey(key) ? getFloatArray(key) : defaultValue;
    }

    public String[] getStringArray(String key) {
        Object value = values.get(key);
        if (value instanceof String[]) {
            return ((String[]) value);
        } else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            String[] array = new String[length];
            for (int index = 0; index < length; index++) {
                Object item = Array.get(value, index);
                array[index] = String.valueOf(item);
            }
            return array;
        }
        return null;
    }

    public int getInt(String key) {
        int returnVal = 0;
        Object value = values.get(key);
        if (value != null) {
            // Casting to Number and falling back on ClassCastException accepts any Number subtype;
            // text is parsed, so "42" gives 42, while "4.2" fails Integer.parseInt and gives 0, as
            // do null, missing and other types.
            try {
                returnVal = ((Number) value).intValue();
            } catch (ClassCastException e) {
                if (value instanceof CharSequence) {
                    try {
                        return Integer.parseInt(value.toString());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return returnVal;
    }

    public int getInt(String key, int defaultValue) {
        return containsKey(key) ? getInt(key) : defaultValue;
    }

    public float getFloat(String key) {
        float returnVal = 0;
        Object value = values.get(key);
        if (value != null) {
            // Same fallback as getInt, but text goes through Float.parseFloat, so "4.2" gives
            // 4.2f.
            try {
                returnVal = ((Number) value).floatValue();
            } catch (ClassCastException e) {
                if (value instanceof CharSequence) {
                    try {
                        return Float.parseFloat(value.toString());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return returnVal;
    }

    public float getFloat(String key, float defaultValue) {
        return containsKey(key) ? getFloat(key) : defaultValue;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getBoolean(String key) {
        Object object = values.get(key);
        // The stored value must be a Boolean; any other type makes the cast throw
        // ClassCastException.
        return object != null && (boolean) object;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return containsKey(key) ? getBoolean(key) : defaultValue;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void putAll(ContentValues values) {
        this.values.putAll(values.values);
    }

    public void remove(String key) {
        this.values.remove(key);
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public void clear() {
        this.values.clear();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public ContentValues copy(ContentValues source) {
        // A null source leaves this object unchanged; otherwise the current entries are cleared
        // first, so the result holds exactly the source's entries.
        if (source == null)
            return this;
        clear();
        int index = 0;
        while (index < source.values.size()) {
            String key = source.values.keyAt(index);
            Object value = source.values.valueAt(index);
            // Arrays go through ArrayUtils.clone so edits to one set's arrays don't reach the
            // other; every other value is stored as the same reference.
            if (ArrayUtils.isArray(value)) {
                this.values.put(key, ArrayUtils.clone(value));
            } else {
                this.values.put(key, value);
            }
            index++;
        }
        return this;
    }

    @Override
    public ContentValues clone() {
        return new ContentValues().copy(this);
    }

    @Override
    public String toString() {
        // Each entry becomes key=prefix:value, and entries are joined with '|'. The prefix is the
        // first letter of the class name with "java.lang." removed, lowercased, so 5 gives "i";
        // arrays use their element type plus "a" and join elements with ';'. Example: n=5 and
        // v=float[]{1, 2} give "n=i:5|v=fa:1.0;2.0".
        ArrayList<String> data = new ArrayList<>();
        int index = 0;
        while (index < values.size()) {
            String key = values.keyAt(index);
            Object value = values.valueAt(index);
            if (ArrayUtils.isArray(value)) {
                ArrayList<String> array = new ArrayList<>();
                for (int i = 0, length = Array.getLength(value); i < length; i++) {
                    Object item = Array.get(value, i);
                    array.add(String.valueOf(item));
                }
                String type = value.getClass()
                        .getComponentType()
                        .getName()
                        .replace("java.lang.", "")
                        .substring(0, 1)
                        .toLowerCase(Locale.ENGLISH);
                data.add(key + "=" + type + "a:" + StringUtils.join(array, ';'));
            } else {
                String type = value.getClass()
                        .getName()
                        .replace("java.lang.", "")
                        .substring(0, 1)
                        .toLowerCase(Locale.ENGLISH);
                data.add(key + "=" + type + ":" + value);
            }
            index++;
        }
        return StringUtils.join(data, '|');
    }

    private Object unserializeValue(String serializedValue) {
        // Only the text before the first ':' is the prefix, so later colons stay in the value;
        // text without any ':' becomes an empty string.
        int index = serializedValue.indexOf(":");
        if (index == -1) return "";
        String prefix = serializedValue.substring(0, index);
        String value = serializedValue.substring(index + 1);
        char type = prefix.charAt(0);
        if (prefix.length() > 1 && prefix.charAt(1) == 'a') {
            // The check is needed because "".split(";") returns one empty element, not a
            // zero-length array.
            String[] array = value.isEmpty() ? new String[0] : value.split(";");
            // Only b, i and f are parsed into typed arrays; any other letter, such as the "s"
            // written for String arrays, returns the split String[].
            switch (type) {
                case 'b':
                    boolean[] boolArray = new boolean[array.length];
                    for (int i = 0; i < array.length; i++) {
                        Array.setBoolean(boolArray, i, Boolean.parseBoolean(array[i]));
                    }
                    return boolArray;
                case 'i':
                    int[] intArray = new int[array.length];
                    for (int i = 0; i < array.length; i++) {
                        Array.setInt(intArray, i, Integer.parseInt(array[i]));
                    }
                    return intArray;
                case 'f':
                    float[] floatArray = new float[array.length];
                    for (int i = 0; i < array.length; i++) {
                        Array.setFloat(floatArray, i, Float.parseFloat(array[i]));
                    }
                    return floatArray;
                default:
                    return array;
            }
        } else {
            // Scalars follow the same rule: any prefix other than b, i or f returns the text after
            // the colon.
            switch (type) {
                case 'b':
                    return Boolean.parseBoolean(value);
                case 'i':
                    return Integer.parseInt(value);
                case 'f':
                    return Float.parseFloat(value);
                default:
                    return value;
            }
        }
    }

    public ContentValues fromString(String data) {
        if (data == null)
            return this;
        clear();
        for (String item : data.split("\\|")) {
            // Empty pieces, such as those from a leading or doubled '|', are skipped; every other
            // piece must contain '=', and the key ends at the first one.
            if (item.isEmpty()) continue;
            int index = item.indexOf("=");
            String key = item.substring(0, index);
            String value = item.substring(index + 1);
            this.put(key, unserializeValue(value));
        }
        return this;
    }

    @Override
    public Iterator<String> iterator() {
        return values.iterator();
    }
}
