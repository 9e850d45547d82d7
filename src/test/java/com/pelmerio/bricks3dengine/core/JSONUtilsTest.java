/*
 * Checks JSONUtils both ways. A ContentValues of strings, numbers, booleans and int, float and
 * String arrays goes to a JSONObject, through its text and back with the same Java types. extend
 * merges a child object over a base object.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class JSONUtilsTest {

    @Test
    public void contentValuesRoundTrip() throws Exception {
        ContentValues config = new ContentValues();
        config.put("name", "Rotor");
        config.put("count", 4);
        config.put("speed", 2.5f);
        config.put("folded", true);
        config.put("colors", new int[]{0xff0000, 0x00ff00});
        config.put("offsets", new float[]{0.25f, -1.5f});
        config.put("tags", new String[]{"a", "b"});

        // As FileManager saves and opens a vehicle.
        String saved = JSONUtils.contentValuesToJSONObject(config).toString();
        ContentValues opened = JSONUtils.jsonObjectToContentValues(new JSONObject(saved));

        assertEquals("Rotor", opened.getString("name"));
        // Comparing with a boxed Integer and Float checks that each value comes back with the type
        // it was put with, not only with an equal value.
        assertEquals(Integer.valueOf(4), opened.get("count"));
        assertEquals(Float.valueOf(2.5f), opened.get("speed"));
        assertEquals(Boolean.TRUE, opened.get("folded"));
        assertArrayEquals(new int[]{0xff0000, 0x00ff00}, (int[]) opened.get("colors"));
        assertArrayEquals(new float[]{0.25f, -1.5f}, (float[]) opened.get("offsets"), 0);
        assertArrayEquals(new String[]{"a", "b"}, (String[]) opened.get("tags"));
        // The string forms match too, so every key and value survives the trip.
        assertEquals(config.toString(), opened.toString());
    }

    @Test
    public void extendMergesNestedObjectsWithoutChangingTheBase() throws Exception {
        JSONObject base = new JSONObject("{\"name\":\"walk\",\"loop\":false,\"bones\":{\"leg\":[1],\"arm\":[2]}}");
        JSONObject child = new JSONObject("{\"name\":\"run\",\"inherit\":\"walk\",\"bones\":{\"arm\":[3]}}");

        // The child's keys win over the base's. Nested objects such as "bones" are merged key by
        // key, so "leg" comes from the base and "arm" from the child.
        JSONObject result = JSONUtils.extend(base, child);

        assertEquals("run", result.getString("name"));
        assertEquals(false, result.getBoolean("loop"));
        assertEquals(1, result.getJSONObject("bones").getJSONArray("leg").getInt(0));
        assertEquals(3, result.getJSONObject("bones").getJSONArray("arm").getInt(0));
        // The base keeps its own "arm" and gains no "inherit", so extend does not write into it.
        assertEquals(2, base.getJSONObject("bones").getJSONArray("arm").getInt(0));
        assertTrue(!base.has("inherit"));
    }
}
