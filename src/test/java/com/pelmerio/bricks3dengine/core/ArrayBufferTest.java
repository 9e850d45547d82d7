/*
 * Takes an ElementArrayBuffer of shorts through put, remove, flip and clear, and checks its
 * contents, length and needs-update flag after each step.
 */
package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArrayBufferTest {

    @Test
    public void putReplacesTheDataWhateverItsLength() {
        ElementArrayBuffer indices = new ElementArrayBuffer();
        assertTrue(indices.isEmpty());

        short[] first = {0, 1, 2};
        indices.put(first);
        // Every put raises the update flag. It is lowered here so the next put can be seen raising
        // it again.
        assertTrue(indices.isNeedsUpdate());
        indices.setNeedsUpdate(false);

        // Same length: copied into the buffer already there.
        indices.put(new short[]{3, 4, 5});
        assertTrue(indices.isNeedsUpdate());
        assertArrayEquals(new short[]{3, 4, 5}, indices.array());
        assertEquals(5, indices.get(2));

        // A longer array than the current one still replaces the contents, and the length follows
        // it, 3 to 4.
        indices.put(new short[]{7, 8, 9, 10});
        assertEquals(4, indices.length());
        // Removes the entries at indices 1 and 2, so {7, 8, 9, 10} becomes {7, 10}.
        indices.remove(1, 2);
        assertArrayEquals(new short[]{7, 10}, indices.array());
        indices.flip();
        assertArrayEquals(new short[]{0, 3}, indices.array());

        // After clear(false) there is no backing array at all, not a zero-length one.
        indices.clear(false);
        assertTrue(indices.isEmpty());
        assertEquals(0, indices.length());
        assertNull(indices.array());
    }
}
