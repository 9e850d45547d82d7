package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * The state of an OBJ parse: the indexed data of the file and the objects built from it.
 */
public class OBJParserState {
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    public final ArrayList<RawObject> objects = new ArrayList<>();
    /** Material names in the order of their first "usemtl": the index is the group of their faces. */
    public final ArrayList<String> materials = new ArrayList<>();
    public final ArrayList<String> materialLibraries = new ArrayList<>(1);
    public RawObject object;
    private int materialIndex = 0;
    private final Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3(), faceNormal = new Vector3();

    OBJParserState() {
        // An implicit first object, so faces before any "o" or "g" have somewhere to go.
        startObject("", false);
    }

    void startObject(String name, boolean fromDeclaration) {
        // The implicit first object takes the name of the first declaration
        if (object != null && !object.fromDeclaration) {
            object.name = name;
            object.fromDeclaration = fromDeclaration;
            return;
        }
        object = new RawObject(name, fromDeclaration);
        objects.add(object);
    }

    void useMaterial(String name) {
        // A name seen before keeps its index, so groups stay indices into the file-wide materials
        // list.
        materialIndex = materials.indexOf(name);
        if (materialIndex < 0) {
            materialIndex = materials.size();
            materials.add(name);
        }
    }

    /**
     * Adds a face "f a b c ..." (each "v", "v/vt", "v//vn" or "v/vt/vn", 1-based or negative), as a triangle fan.
     */
    void addFace(String[] data) {
        int[][] indices = new int[data.length - 1][];
        for (int i = 1; i < data.length; i++) {
            String[] parts = data[i].split("/");
            indices[i - 1] = new int[]{
                    parseIndex(parts[0], vertices, 3),
                    parts.length > 1 && !parts[1].isEmpty() ? parseIndex(parts[1], uvs, 2) : -1,
                    parts.length > 2 && !parts[2].isEmpty() ? parseIndex(parts[2], normals, 3) : -1};
        }
        // Fan from the first vertex: "f 1 2 3 4" gives (1, 2, 3) and (1, 3, 4).
        for (int i = 1; i < indices.length - 1; i++) {
            addTriangle(indices[0], indices[i], indices[i + 1]);
        }
    }

    private void addTriangle(int[] a, int[] b, int[] c) {
        RawObject o = object;
        // The face normal stands in for the vertices that give none.
        Triangle.computeNormal(vertexAt(a[0], vA), vertexAt(b[0], vB), vertexAt(c[0], vC), faceNormal);
        for (int[] v : new int[][]{a, b, c}) {
            addVertex(v[0]);
            // Indices are already offsets in the float lists, so the three coordinates are at
            // v[2], v[2] + 1 and v[2] + 2.
            if (v[2] >= 0) o.normals.add(normals.get(v[2]), normals.get(v[2] + 1), normals.get(v[2] + 2));
            else o.normals.add(faceNormal.x, faceNormal.y, faceNormal.z);
            // Vertices without a UV get (0, 0). hasUVs turns on once any vertex has one.
            if (v[1] >= 0) {
                o.uvs.add(uvs.get(v[1]), uvs.get(v[1] + 1));
                o.hasUVs = true;
            } else o.uvs.add(0, 0);
        }
        // Each material is recorded once per object. The isEmpty check guards get() while no
        // "usemtl" has been seen.
        if (!materials.isEmpty() && !o.materials.contains(materials.get(materialIndex))) {
            o.materials.add(materials.get(materialIndex));
        }
    }

    /**
     * Adds a line "l a b ..." (each "v" or "v/vt"): its vertices in order.
     */
    void addLine(String[] data) {
        for (int i = 1; i < data.length; i++) {
            // Only the vertex part counts; a UV given with it is ignored.
            addVertex(parseIndex(data[i].split("/")[0], vertices, 3));
        }
        object.isLine = true;
    }

    private void addVertex(int index) {
        object.vertices.add(vertices.get(index), vertices.get(index + 1), vertices.get(index + 2));
        // One group per vertex: the index of the material in effect.
        object.groups.add(materialIndex);
    }

    private Vector3 vertexAt(int index, Vector3 v) {
        return v.set(vertices.get(index), vertices.get(index + 1), vertices.get(index + 2));
    }

    /** Returns the offset in the list of the 1-based (or negative, counted from the end) index. */
    private static int parseIndex(String value, FloatList list, int itemSize) {
        int index = Integer.parseInt(value);
        // "1" gives offset 0. "-1" with 5 vertices gives (-1 + 5) × 3 = 12, the last vertex.
        return (index >= 0 ? index - 1 : index + list.size() / itemSize) * itemSize;
    }
}
