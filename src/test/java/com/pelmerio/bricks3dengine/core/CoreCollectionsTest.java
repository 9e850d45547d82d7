/*
 * Unit tests for the engine's core containers: the string-keyed ArrayAssoc under hash collisions,
 * the ContentValues text round trip and clone, ArrayIntSet and Stack, Layers bit masks, and
 * ArrayUtils.addAll on a null array. Each test builds its own objects, so no state is shared
 * between tests and they can run in any order.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

import java.util.ArrayList;

public class CoreCollectionsTest {

    @Test
    public void arrayAssocFindsEveryKeyAmongEqualHashCodes() {
        // "Aa" and "BB" share a hash code, and so do "AaAa", "AaBB" and "BBAa".
        ArrayAssoc<Integer> assoc = new ArrayAssoc<>();
        String[] keys = {"BB", "z", "AaBB", "Aa", "BBAa", "AaAa"};
        // Each key gets its index as its value, so "AaBB" holds 2 and "AaAa" holds 5.
        for (int i = 0; i < keys.length; i++) assoc.put(keys[i], i);
        // "Aa" is already present, so this replaces its value 3 with 30 instead of adding a
        // seventh entry.
        assoc.put("Aa", 30);

        assertEquals(6, assoc.size());
        assertEquals(Integer.valueOf(0), assoc.get("BB"));
        assertEquals(Integer.valueOf(30), assoc.get("Aa"));
        assertEquals(Integer.valueOf(5), assoc.get("AaAa"));
        assertFalse(assoc.containsKey("BBBB"));
        // The two-argument get returns the given default for a missing key instead of null.
        assertEquals(Integer.valueOf(-1), assoc.get("BBBB", -1));

        // remove returns the removed value, 2, and must leave "BBAa", which has the same hash
        // code, still reachable.
        assertEquals(Integer.valueOf(2), assoc.remove("AaBB"));
        assertNull(assoc.get("AaBB"));
        assertEquals(Integer.valueOf(4), assoc.get("BBAa"));

        ArrayList<String> iterated = new ArrayList<>();
        for (String key : assoc) {
            iterated.add(key);
            // valueAt at the iteration position must match get for that key, so iteration runs in
            // the same order as the values are indexed.
            assertEquals(assoc.get(key), assoc.valueAt(iterated.size() - 1));
        }
        assertEquals(5, iterated.size());
        // Only membership is checked, so the test does not fix the order of the remaining keys.
        assertTrue(iterated.containsAll(java.util.Arrays.asList("BB", "z", "Aa", "BBAa", "AaAa")));
    }

    @Test
    public void contentValuesKeepTheirValuesThroughArrayAssoc() {
        ContentValues values = new ContentValues();
        values.put("name", "wing");
        values.put("size", 3);
        values.put("angles", new float[]{1.5f, -2f});

        // The copy is rebuilt from text alone, so a string, an int and a float array must all
        // survive toString and fromString.
        ContentValues copy = new ContentValues().fromString(values.toString());
        assertEquals("wing", copy.getString("name"));
        assertEquals(3, copy.getInt("size"));
        assertArrayEquals(new float[]{1.5f, -2f}, copy.getFloatArray("angles"), 0);

        ContentValues clone = values.clone();
        values.getFloatArray("angles")[0] = 9;
        // Writing into the original's array must leave the clone at 1.5, so clone may not share
        // the array.
        assertEquals(1.5f, clone.getFloatArray("angles")[0], 0);
    }

    @Test
    public void arrayIntSetAndStack() {
        ArrayIntSet set = new ArrayIntSet();
        // The duplicate 42 and the values 0 and -7 must be stored like any other.
        for (int value : new int[]{42, -7, 1000, 3, 42, 0}) set.put(value);
        for (int value : new int[]{42, -7, 1000, 3, 0}) assertTrue(set.contains(value));
        assertFalse(set.contains(4));

        Stack<String> stack = new Stack<>();
        stack.push("a");
        stack.push("b");
        assertTrue(stack.contains("a"));
        assertEquals(2, stack.size());
        assertEquals("b", stack.pop());
        assertEquals("a", stack.pop());
        assertTrue(stack.isEmpty());
        // ParticleSystem.triggerEmitter() takes null from an empty stack as "no emitter left".
        assertNull(stack.pop());
        // pop has removed "a", so contains no longer finds it.
        assertFalse(stack.contains("a"));
    }

    @Test
    public void layersMasks() {
        Object3D object = new Object3D();
        Layers camera = new PerspectiveCamera().layers;
        // A new camera's layers and a new object's layers share at least one bit, so by default
        // the camera renders the object.
        assertTrue(camera.isSet(object.layers));

        // A camera that renders only layer 28 (WaterMesh, ShadowMapRenderer) and is given its layers back.
        int saved = camera.clear();
        camera.set(28);
        assertFalse(camera.isSet(object.layers));
        object.layers.set(28);
        assertTrue(camera.isSet(object.layers));
        camera.setBits(saved);
        // After setBits, 28 is unset again, so setBits replaces the whole mask instead of adding
        // to it.
        assertTrue(camera.isSet(24) && camera.isSet(31) && !camera.isSet(28));

        object.layers.unset(24);
        object.layers.unset(28);
        assertTrue(object.layers.isSet(31));
        assertFalse(object.layers.isSet(24));
        // An empty Layers shares no bit with the object.
        assertFalse(new Layers().isSet(object.layers));
        assertTrue(new Layers().copy(object.layers).isSet(31));
    }

    // GeometrySlicer grows its edges with addAll; an array not made yet is made of the elements' type.
    @Test
    public void addAllMakesATypedArrayWhenThereIsNoneYet() {
        // The cast picks the String[] overload, so the result must be a String[] holding "a" and
        // "b".
        String[] names = ArrayUtils.addAll((String[]) null, "a", "b");
        assertArrayEquals(new String[]{"a", "b"}, names);
    }
}
