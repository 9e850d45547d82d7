package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

/**
 * An object ("o" or "g") of an OBJ file as parsed: the attributes are unrolled, one entry per face (or line) vertex.
 */
public class RawObject {
    public String name;
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    /** The material index (in the order of first "usemtl" in the file) of each vertex. */
    public final FloatList groups = new FloatList();
    /** Names of the materials the faces of this object use. */
    public final ArrayList<String> materials = new ArrayList<>(1);
    public boolean smooth = true;
    /**
     * Set by the parser. createGeometry passes the uvs on only when this is true, not by whether
     * the list is empty.
     */
    boolean hasUVs = false;
    boolean isLine = false;
    boolean fromDeclaration;

    RawObject(String name, boolean fromDeclaration) {
        this.name = name;
        this.fromDeclaration = fromDeclaration;
    }

    /**
     * Fills the given geometry with the vertices, normals, uvs and (when materials are used) groups of this object.
     */
    public Geometry createGeometry(Geometry geometry) {
        geometry.setVertices(vertices.toArray());
        // Normals are optional. Without any, the geometry gets no normals.
        if (!normals.isEmpty()) geometry.setNormals(normals.toArray());
        if (hasUVs) geometry.setUVs(uvs.toArray());
        // Groups are set only when at least one material is used. Without "usemtl" the geometry
        // gets no groups at all.
        if (!materials.isEmpty()) geometry.setGroups(groups.toArray());
        return geometry;
    }
}
