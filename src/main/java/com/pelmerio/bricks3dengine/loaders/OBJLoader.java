/*
 * Reads an OBJ text asset line by line into an OBJParserState, which keeps the indexed positions,
 * normals and UVs and expands faces and lines into per-object vertex lists. Once the file is read,
 * each object with vertices becomes a Mesh or Line, or whatever the listener returns, under a new
 * Object3D. Materials are resolved only when no listener is given, from the MTL libraries the file
 * names, relative to its directory. A lone resulting object is detached and returned by itself.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Loads Wavefront OBJ files from the assets.
 */
public class OBJLoader {

    /**
     * Loads the file and returns its object, or a group of its objects when it has more than one.
     */
    public static Object3D load(Context context, String filename) {
        return load(context, filename, null);
    }

    /**
     * Loads the file; the listener, when given, creates the object of each parsed object (null leaves it out).
     */
    public static Object3D load(Context context, String filename, OnObjectCreationListener listener) {
        // The reader is closed either way; on an IOException the trace is printed and null
        // returned, so callers must accept null.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(filename)))) {
            return parse(context, filename, reader, listener);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    static Object3D parse(Context context, String filename, BufferedReader reader, OnObjectCreationListener listener) throws IOException {
        OBJParserState state = new OBJParserState();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            String[] data = line.split("\\s+");
            // The value is the rest of the line after the keyword, so names with spaces survive:
            // "usemtl red paint" gives "red paint", and a bare keyword gives "".
            String value = data.length > 1 ? line.substring(data[0].length()).trim() : "";
            switch (data[0]) {
                case "v":
                    // Only x, y and z are read; any further numbers on the line are ignored.
                    state.vertices.add(Float.parseFloat(data[1]), Float.parseFloat(data[2]), Float.parseFloat(data[3]));
                    break;
                case "vn":
                    state.normals.add(Float.parseFloat(data[1]), Float.parseFloat(data[2]), Float.parseFloat(data[3]));
                    break;
                case "vt":
                    // A "vt" with only u gets v = 0, and a third coordinate is ignored.
                    state.uvs.add(Float.parseFloat(data[1]), data.length > 2 ? Float.parseFloat(data[2]) : 0);
                    break;
                case "f":
                    state.addFace(data);
                    break;
                case "l":
                    state.addLine(data);
                    break;
                case "o":
                case "g":
                    // Objects and groups are treated alike; each starts a new RawObject, except
                    // that the implicit first object just takes the first name.
                    state.startObject(value, true);
                    break;
                case "usemtl":
                    state.useMaterial(value);
                    break;
                case "mtllib":
                    state.materialLibraries.add(value);
                    break;
                case "s":
                    // "s 0" or "s off" turns smoothing off and any other value turns it on, for
                    // the current object only, the last "s" winning.
                    state.object.smooth = !(value.equals("0") || value.equalsIgnoreCase("off"));
                    break;
            }
        }

        // With a listener no MTL file is read; the listener builds its own materials.
        Material[] materials = listener == null ? loadMaterials(context, filename, state) : null;
        Object3D container = new Object3D();
        for (RawObject rawObject : state.objects) {
            // Objects without vertices, such as the implicit first object of a file starting with
            // "o", are left out.
            if (rawObject.vertices.isEmpty()) continue;
            Object3D object = listener != null ? listener.onFinalizeObject(state, rawObject) :
                    createObject(state, rawObject, materials);
            container.addChild(object);
        }
        // With zero or several children the container is returned, so an empty file gives an empty
        // Object3D.
        if (container.getChildCount() != 1) return container;
        Object3D object = container.getChildAt(0);
        // Detached from the container so the returned object has no parent.
        object.remove();
        return object;
    }

    /**
     * Returns the materials of the file by group: from its material libraries, or plain ones for the names not found.
     */
    private static Material[] loadMaterials(Context context, String filename, OBJParserState state) {
        ArrayList<ArrayAssoc<Material>> libraries = new ArrayList<>(1);
        for (String library : state.materialLibraries) {
            ArrayAssoc<Material> materials = MTLLoader.load(context, FileUtils.getDirname(filename) + library);
            if (materials != null) libraries.add(materials);
        }
        // At least one material, so faces before any "usemtl" still find one at group 0.
        Material[] materials = new Material[Math.max(1, state.materials.size())];
        for (int i = 0; i < materials.length; i++) {
            String name = i < state.materials.size() ? state.materials.get(i) : "";
            for (ArrayAssoc<Material> library : libraries) {
                // The first library holding the name wins.
                if (materials[i] == null) materials[i] = library.get(name);
            }
            if (materials[i] == null) {
                materials[i] = new MeshLambertMaterial();
                materials[i].setName(name);
            }
        }
        return materials;
    }

    private static Object3D createObject(OBJParserState state, RawObject rawObject, Material[] materials) {
        Geometry geometry = rawObject.createGeometry(new Geometry());
        Object3D object;
        if (rawObject.isLine) {
            object = new Line(geometry, new LineMaterial());
        } else {
            // Several materials go to a MultiMaterial over the geometry's groups; otherwise the
            // one name is looked up by its index in state.materials, and no name means index 0.
            Material material = rawObject.materials.size() > 1 ? MultiMaterial.createFromGeometry(geometry, materials) :
                    materials[rawObject.materials.isEmpty() ? 0 : state.materials.indexOf(rawObject.materials.get(0))];
            material.setFlatShading(!rawObject.smooth);
            object = new Mesh(geometry, material);
        }
        object.setName(rawObject.name);
        return object;
    }

    public interface OnObjectCreationListener {
        /**
         * Called for each parsed object that has vertices, once the file is read.
         *
         * @return the object to add to the loaded group, or null.
         */
        Object3D onFinalizeObject(OBJParserState state, RawObject object);
    }
}
