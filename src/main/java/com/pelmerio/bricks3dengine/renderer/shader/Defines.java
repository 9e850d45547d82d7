/*
 * Builds the text of GLSL #define lines, one per key, and caches the joined string until the next
 * change. For example, put("MAX_LIGHTS", 4) adds "#define MAX_LIGHTS 4" plus a newline, and put
 * with a null value leaves the value empty.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

public class Defines {
    private final StringBuilder sb = new StringBuilder();
    private boolean needsUpdate = false;
    private String defines = "";

    public boolean has(String key) {
        return sb.indexOf(key + " ") != -1;
    }

    public void put(String key, Object value) {
        // An existing line for the key is removed first, so each key keeps a single, latest value.
        if (has(key)) {
            remove(key);
        }

        sb.append("#define ").append(key).append(" ");
        if (value != null) {
            sb.append(value);
        }
        sb.append('\n');

        needsUpdate = true;
    }

    public void put(String key) {
        put(key, null);
    }

    public void remove(String key) {
        int index;
        String defineStatement = "#define " + key.trim() + " ";
        if ((index = sb.indexOf(defineStatement)) != -1) {
            int length = sb.length();
            // Deletes from the match through its newline; nothing is deleted if the key is absent,
            // yet the cache is still marked stale.
            for (int i = index; i < length; i++) {
                if (sb.charAt(i) == '\n') {
                    sb.delete(index, i + 1);
                    break;
                }
            }
        }
        needsUpdate = true;
    }

    public void addAll(Defines defines) {
        // Appends the other set's lines as they are, without replacing keys already present here.
        sb.append(defines.sb);
        needsUpdate = true;
    }

    @Override
    public String toString() {
        if (needsUpdate) {
            defines = sb.toString();
            needsUpdate = false;
        }
        return defines;
    }
}
