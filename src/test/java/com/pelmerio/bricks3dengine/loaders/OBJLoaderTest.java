/*
 * Parses a small OBJ text with two objects, two materials, texture coordinates, one normal, a quad
 * with negative indices and a smoothing switch. With a listener, each RawObject and the shared
 * parser state are collected to check positions per face vertex, normals, uvs, material groups and
 * smoothing. Without one, parse builds the meshes and a MultiMaterial, or returns the single mesh
 * itself when the file has only one object.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class OBJLoaderTest {
    /**
     * Negative indices count back from the last element read so far. Of four "v" entries, -4 is
     * vertex 1 and -1 is vertex 4, and of three "vt" entries, -3 is the first.
     */
    private static final String OBJ = String.join("\n",
            "v 0 0 0", "v 1 0 0", "v 1 1 0", "v 0 1 0",
            "vt 0 0", "vt 1 0", "vt 1 1",
            "vn 0 0 -1",
            "o First",
            "usemtl Red",
            "f 1 2 3",
            "f 1/1 3/3 4/2",
            "usemtl Blue",
            "f 1//1 2//1 3//1",
            "g Second",
            "s off",
            "f -4/-3/-1 -3/-2/-1 -1/-1/-1 -2/-1/-1");

    private static Object3D parse(String text, OBJLoader.OnObjectCreationListener listener) throws IOException {
        // Wraps the text in a reader so the tests need no file.
        return OBJLoader.parse(null, "models/test.obj", new BufferedReader(new StringReader(text)), listener);
    }

    @Test
    public void parsesObjectsForTheListener() throws IOException {
        ArrayList<RawObject> objects = new ArrayList<>();
        ArrayList<OBJParserState> states = new ArrayList<>();
        parse(OBJ, (state, object) -> {
            states.add(state);
            objects.add(object);
            return null;
        });
        assertEquals(2, objects.size());
        assertSame(states.get(0), states.get(1));
        RawObject first = objects.get(0), second = objects.get(1);
        assertEquals("First", first.name);
        assertEquals("Second", second.name);

        // One entry per face vertex; the quad of negative indices (1, 2, 4, 3) as a fan
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 1, 1, 0},
                first.vertices.toArray(), 0);
        // The quad's vertices 1, 2, 4, 3 become the fan triangles (1, 2, 4) and (1, 4, 3), six
        // entries.
        assertArrayEquals(new float[]{0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0}, second.vertices.toArray(), 0);

        Geometry geometry = first.createGeometry(new Geometry());
        // Three triangles: "f 1 2 3", "f 1/1 3/3 4/2" and the Blue face "f 1//1 2//1 3//1".
        assertEquals(9, geometry.vertices.count());
        // Face normals where "f" gives none, "vn" otherwise
        assertArrayEquals(new float[]{0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, -1, 0, 0, -1, 0, 0, -1},
                geometry.normals.array(), 1e-6f);
        // "vt" where given, zero elsewhere
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0}, geometry.uvs.array(), 0);
        // Groups are material indices in the order of first use; the next object goes on with the current one
        assertArrayEquals(new float[]{0, 0, 0, 0, 0, 0, 1, 1, 1}, geometry.groups.array(), 0);
        // The second object's 6 vertices keep Blue's index 1, because no "usemtl" comes before its
        // face.
        assertArrayEquals(new float[]{1, 1, 1, 1, 1, 1}, second.groups.toArray(), 0);
        // First has no "s" line and is smooth. "s off" turns smoothing off for Second.
        assertTrue(first.smooth);
        assertFalse(second.smooth);
    }

    @Test
    public void createsMeshesWithTheirMaterials() throws IOException {
        // Without a listener, each object becomes a child mesh of the returned root.
        Object3D root = parse(OBJ, null);
        assertEquals(2, root.getChildCount());
        MultiMaterial multiMaterial = (MultiMaterial) root.getChildByName("First").getMaterial();
        assertEquals("Red", multiMaterial.get(0).getName());
        assertEquals("Blue", multiMaterial.get(1).getName());
        Mesh second = (Mesh) root.getChildByName("Second");
        // The second object shares the very Blue material held in the first's MultiMaterial.
        assertSame(multiMaterial.get(1), second.getMaterial());
        // The negative-index quad gives two triangles, 6 vertices.
        assertEquals(6, second.getGeometry().vertices.count());

        // A file of one object gives the object itself
        Object3D single = parse("v 0 0 0\nv 1 0 0\nv 0 1 0\nf 1 2 3", null);
        assertTrue(single instanceof Mesh);
        assertEquals(3, single.getGeometry().vertices.count());
    }
}
