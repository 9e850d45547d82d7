/*
 * Writes an Object3D tree to a Wavefront OBJ text file, with one "o" block for each mesh that has
 * geometry. export opens the writer, resets the running index counters and walks the tree, handing
 * each Mesh to parseMesh. parseMesh writes transformed positions, UVs and normals, an optional
 * usemtl line, and then the faces. The counters carry over from one mesh to the next, so face
 * indices refer to entries anywhere in the file. A write error inside parseMesh is recorded in
 * writeFailed rather than thrown, and export checks that flag after closing the file.
 */
package com.pelmerio.bricks3dengine.exporters;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Texture;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class OBJExporter {

    private BufferedWriter writer;

    /**
     * Number of v, vt and vn lines already written by earlier meshes. Each mesh's local 1-based
     * indices are offset by these values, so its faces point at its own entries.
     */
    private int vertexIndex;
    private int uvIndex;
    private int normalIndex;

    /**
     * Scratch values reused for every element written, so the loops allocate nothing per vertex.
     */
    private final Vector3 vertex = new Vector3();
    private final Vector3 normal = new Vector3();
    private final Vector2 uv = new Vector2();

    private boolean writeMaterials;

    /**
     * parseMesh runs inside the forEach callback and cannot throw IOException out of it, so a
     * failed write is recorded here for export to check.
     */
    private boolean writeFailed;

    private void parseMesh(Mesh mesh) {
        try {
            Geometry geometry = mesh.getGeometry();

            if (geometry != null) {
                // Refreshes mesh.matrix before it is applied to the positions and normals below.
                mesh.updateMatrix();

                String name = mesh.getName();

                if (name.isEmpty()) {
                    name = "Model";
                }

                writer.write("o " + name + "\n");

                Material material = mesh.getMaterial();
                String materialName = material != null ? material.getName() : "";
                // Both the usemtl line and the generated palette UVs require material output to be
                // enabled and a non-empty material name.
                boolean hasMaterialName = writeMaterials && !materialName.isEmpty();
                int v, nbVertex = 0, nbNormals = 0, nbUvs = 0;

                if (!geometry.vertices.isEmpty()) {
                    for (v = 0; v < geometry.vertices.count(); v++) {
                        vertex.x = geometry.vertices.getX(v);
                        vertex.y = geometry.vertices.getY(v);
                        vertex.z = geometry.vertices.getZ(v);

                        // Positions are transformed by the mesh's matrix and then rounded, so the
                        // file holds them already placed.
                        vertex.applyMatrix4(mesh.matrix).round(precision);

                        writer.write("v " + vertex.x + " " + vertex.y + " " + vertex.z + "\n");
                        nbVertex++;
                    }
                }

                FloatArrayBuffer uvs = geometry.uvs;
                Texture texture = material instanceof MeshMaterial ? ((MeshMaterial) material).getTexture() : null;

                // When the material has colors, groups exist and there is no texture, UVs are
                // built to sample a strip of colors. The colors array holds RGB triples, so
                // length/3 is the color count. For example, 12 floats give 4 colors and uv0 =
                // 0.25*0.5 = 0.125, so a group value of 2 maps to u = 2/4+0.125 = 0.625 and v =
                // 0.125.
                if (hasMaterialName && material.getColors() != null && !geometry.groups.isEmpty() && texture == null) {
                    uvs = new FloatArrayBuffer(2);
                    // One zero-filled UV pair per group entry, overwritten in the loop below.
                    uvs.put(new float[geometry.groups.count() * 2]);

                    float uv0 = 1f / (material.getColors().length / 3) * 0.5f;

                    for (int u = 0; u < geometry.groups.count(); u++) {
                        float uvOffset = geometry.groups.get(u) / (float) (material.getColors().length / 3) + uv0;
                        uvs.setX(u, uvOffset);
                        uvs.setY(u, uv0);
                    }
                }

                if (!uvs.isEmpty()) {
                    for (int u = 0; u < uvs.count(); u++) {
                        uv.x = uvs.getX(u);
                        uv.y = uvs.getY(u);

                        uv.round(precision);

                        writer.write("vt " + uv.x + " " + uv.y + "\n");
                        nbUvs++;
                    }
                }

                if (!geometry.normals.isEmpty()) {
                    float[] m = Matrix3.getInstance();
                    // Normals use a 3x3 matrix derived from mesh.matrix instead of the 4x4 that is
                    // applied to positions.
                    Matrix3.getNormalMatrix(m, mesh.matrix);

                    for (int n = 0; n < geometry.normals.count(); n++) {
                        normal.x = geometry.normals.getX(n);
                        normal.y = geometry.normals.getY(n);
                        normal.z = geometry.normals.getZ(n);

                        normal.applyMatrix3(m).round(precision);

                        writer.write("vn " + normal.x + " " + normal.y + " " + normal.z + "\n");
                        nbNormals++;
                    }
                }

                if (hasMaterialName) {
                    writer.write("usemtl " + materialName + "\n");
                }

                // Heightfield faces come from the grid layout rather than from an index buffer.
                // Vertex (x, z) sits at x*depth + z. With width 3 and depth 2, cell (0,0) gives
                // corners 0, 2, 3, 1, which are written as 1, 3, 4, 2.
                if (geometry instanceof HeightfieldGeometry) {
                    HeightfieldGeometry t = (HeightfieldGeometry) geometry;
                    int gridVertexCountX = t.getWidth();
                    int gridVertexCountZ = t.getDepth();

                    // One quad face per grid cell
                    for (int z = 0; z < gridVertexCountZ - 1; z++) {
                        for (int x = 0; x < gridVertexCountX - 1; x++) {
                            int a1 = x * gridVertexCountZ + z;
                            int a2 = (x + 1) * gridVertexCountZ + z;
                            int a3 = (x + 1) * gridVertexCountZ + (z + 1);
                            int a4 = x * gridVertexCountZ + (z + 1);

                            int[] quad = {a1, a2, a3, a4};
                            String line = "";

                            for (int q = 0; q < quad.length; q++) {
                                int index = quad[q];
                                // OBJ indices are 1-based
                                index++;

                                if (q > 0) {
                                    line += " ";
                                }

                                // Each corner is written as v/vt/vn, using the same index in all
                                // three streams. A stream with no entries leaves its slot empty,
                                // for example "5//5" when there are no UVs.
                                line += (nbVertex > 0 ? (vertexIndex + index) : "") + "/" +
                                        (nbUvs > 0 ? (uvIndex + index) : "") + "/" +
                                        (nbNormals > 0 ? (normalIndex + index) : "");
                            }

                            writer.write("f " + line + "\n");
                        }
                    }

                } else {
                    ElementArrayBuffer indexArray = geometry.getIndices();
                    // Without an index buffer, the vertices are read three at a time as unindexed
                    // triangles.
                    int readCount = indexArray != null ? indexArray.length() : geometry.vertices.count();
                    int faceIndices = 3;

                    for (int g, i = 0; i < readCount; i += faceIndices) {
                        String line = "";

                        for (int j = 0; j < 3; j++) {
                            if (indexArray != null) {
                                // The mask reads each index as an unsigned 16-bit value, in the
                                // range 0 to 65535.
                                g = indexArray.get(i + j) & 0xFFFF;
                            } else {
                                g = i + j;
                            }

                            // OBJ indices are 1-based
                            g++;

                            if (j > 0) {
                                line += " ";
                            }

                            line += (nbVertex > 0 ? (vertexIndex + g) : "") + "/" +
                                    (nbUvs > 0 ? (uvIndex + g) : "") + "/" +
                                    (nbNormals > 0 ? (normalIndex + g) : "");
                        }

                        writer.write("f " + line + "\n");
                    }
                }

                // The offsets advance only after this mesh's faces are written, so the next mesh's
                // faces skip past these entries.
                vertexIndex += nbVertex;
                uvIndex += nbUvs;
                normalIndex += nbNormals;
            }

        } catch (IOException e) {
            writeFailed = true;
            e.printStackTrace();
        }
    }

    public boolean export(Object3D object3D, File file) {
        if (object3D != null && file != null) {
            try {
                FileOutputStream stream = new FileOutputStream(file);
                // Stored in the field so that parseMesh writes to the same file as the mtllib
                // header.
                BufferedWriter writer = this.writer = new BufferedWriter(new OutputStreamWriter(stream));

                if (writeMaterials) {
                    writer.write("mtllib " + FileUtils.getBasename(file.getPath()) + ".mtl\n");
                }

                vertexIndex = 0;
                uvIndex = 0;
                normalIndex = 0;
                writeFailed = false;

                // Only Mesh nodes produce output, and the callback returns true for every node.
                object3D.forEach(child -> {
                    if (child instanceof Mesh) {
                        parseMesh((Mesh) child);
                    }
                    return true;
                });

                // The file is closed before writeFailed is checked, so whatever was written before
                // a failure still reaches disk.
                this.writer.close();
                stream.close();

                if (writeFailed) {
                    return false;
                }

                if (writeMaterials) {
                    // Runs only after the OBJ succeeded, and its result becomes the overall
                    // result.
                    return new MTLExporter().export(object3D, file);
                }

                return true;

            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        // A null object or null file returns false without creating any file.
        return false;
    }

    /**
     * Must be set before export, because both the mtllib header and the MTL export depend on it.
     */
    public void setWriteMaterials(boolean value) {
        writeMaterials = value;
    }

    /**
     * Passed to round for every written coordinate, UV and normal component.
     */
    private final byte precision = 6;
}
