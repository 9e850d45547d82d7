/*
 * Adds an index buffer to a geometry, so each face is three consecutive vertex numbers and
 * iteration yields each face's index offset. The per-face readers look every attribute up through
 * those numbers, and the mesh tools build on them. getLinkedFaces groups faces into smoothly
 * connected fragments, mergeVertices rebuilds all buffers so vertices are shared only inside a
 * fragment, and removeDoubles collapses identical positions and drops faces that collapse. Copy,
 * merge, drawing and buffer flipping keep the index buffer in step with the vertex attributes of
 * the base class.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

public class IndexedGeometry extends Geometry {
    /**
     * Holds three vertex numbers per face as shorts, which draw reads as unsigned shorts.
     */
    public final ElementArrayBuffer indices = new ElementArrayBuffer();

    public Geometry setIndices(short... indices) {
        this.indices.put(indices);
        this.indices.setNeedsUpdate(true);
        return this;
    }

    @Override
    public void getVerticesAt(int index, Vector3 va, Vector3 vb, Vector3 vc) {
        // index is the offset of the face's first corner in the index buffer, and each vertex
        // number is scaled by 3 to reach its x, y, z.
        va.fromArray(vertices.array(), indices.get(index) * 3);
        vb.fromArray(vertices.array(), indices.get(index + 1) * 3);
        vc.fromArray(vertices.array(), indices.get(index + 2) * 3);
    }

    @Override
    public void getNormalsAt(int index, Vector3 na, Vector3 nb, Vector3 nc) {
        na.fromArray(normals.array(), indices.get(index) * 3);
        nb.fromArray(normals.array(), indices.get(index + 1) * 3);
        nc.fromArray(normals.array(), indices.get(index + 2) * 3);
    }

    @Override
    public void getUVsAt(int index, Vector2 uva, Vector2 uvb, Vector2 uvc) {
        uva.fromArray(uvs.array(), indices.get(index) * 2);
        uvb.fromArray(uvs.array(), indices.get(index + 1) * 2);
        uvc.fromArray(uvs.array(), indices.get(index + 2) * 2);
    }

    @Override
    public void getGroupsAt(int index, float[] groups) {
        groups[0] = this.groups.get(this.indices.get(index));
        groups[1] = this.groups.get(this.indices.get(index + 1));
        groups[2] = this.groups.get(this.indices.get(index + 2));
    }

    @Override
    public void getBoneIndicesAt(int index, float[] boneIndices) {
        // With one bone index per vertex three slots are filled; with two per vertex six are
        // filled, so the caller's array must hold six.
        if (this.boneIndices.getItemSize() == 1) {
            boneIndices[0] = this.boneIndices.get(this.indices.get(index));
            boneIndices[1] = this.boneIndices.get(this.indices.get(index + 1));
            boneIndices[2] = this.boneIndices.get(this.indices.get(index + 2));
        } else {
            boneIndices[0] = this.boneIndices.get(this.indices.get(index) * 2);
            boneIndices[1] = this.boneIndices.get(this.indices.get(index) * 2 + 1);

            boneIndices[2] = this.boneIndices.get(this.indices.get(index + 1) * 2);
            boneIndices[3] = this.boneIndices.get(this.indices.get(index + 1) * 2 + 1);

            boneIndices[4] = this.boneIndices.get(this.indices.get(index + 2) * 2);
            boneIndices[5] = this.boneIndices.get(this.indices.get(index + 2) * 2 + 1);
        }
    }

    @Override
    public Geometry computeVertexNormals() {
        normals.put(new float[vertices.length()]);
        Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3();
        Vector3 faceNormal = new Vector3();

        for (int i = 0; i < indices.length(); i += 3) {
            short v1 = indices.get(i);
            short v2 = indices.get(i + 1);
            short v3 = indices.get(i + 2);

            getVerticesAt(i, vA, vB, vC);

            Triangle.computeNormal(vA, vB, vC, faceNormal, false);

            // Each corner adds the normal of every face that uses it, so a shared vertex ends up
            // with the combined direction of its faces once normalized below.
            normals.set(v1, faceNormal.x + normals.getX(v1), faceNormal.y + normals.getY(v1), faceNormal.z + normals.getZ(v1));
            normals.set(v2, faceNormal.x + normals.getX(v2), faceNormal.y + normals.getY(v2), faceNormal.z + normals.getZ(v2));
            normals.set(v3, faceNormal.x + normals.getX(v3), faceNormal.y + normals.getY(v3), faceNormal.z + normals.getZ(v3));
        }

        for (int i = 0; i < normals.count(); i++) {
            faceNormal.fromArrayBuffer(normals, i);
            faceNormal.normalize();
            normals.set(i, faceNormal.x, faceNormal.y, faceNormal.z);
        }

        normals.setNeedsUpdate(true);
        return this;
    }

    /**
     * Floods outward from each unvisited face, joining a neighbour only when three tests pass:
     * Triangle.isLinkedWith accepts it at tolerance 1e-4, its midpoint is on the same side of
     * every split plane, and the dot product of the normals exceeds cos(angle). Every face ends in
     * exactly one fragment, and each pop rescans all faces, so cost grows with the square of the
     * face count.
     */
    public ArrayList<IntList> getLinkedFaces(float angle, Plane[] split) {
        Triangle face = new Triangle();
        Triangle neighbor = new Triangle();
        // angle is in degrees; 30 gives a threshold of about 0.866.
        float thresholdAngle = (float) Math.cos(Mathf.toRadians(angle));
        Stack<Integer> stack = new Stack<>();
        // This is indexed by face offset, so only every third entry is used.
        boolean[] visited = new boolean[indices.length()];
        ArrayList<IntList> fragments = new ArrayList<>();

        for (int faceIdx : this) {
            if (visited[faceIdx]) {
                continue;
            }

            IntList fragment = new IntList();
            visited[faceIdx] = true;
            fragment.add(faceIdx);
            stack.add(faceIdx);

            while (!stack.isEmpty()) {
                getVerticesAt(stack.pop(), face.vA, face.vB, face.vC);
                Vector3 neighborNormal, faceNormal = face.computeNormal();

                loop:
                for (int neighborIdx : this) {
                    if (visited[neighborIdx]) {
                        continue;
                    }

                    getVerticesAt(neighborIdx, neighbor.vA, neighbor.vB, neighbor.vC);

                    // Are the two faces linked?
                    if (!face.isLinkedWith(neighbor, 1e-4f)) {
                        continue;
                    }

                    if (split != null) {
                        Vector3 faceMid = face.midpoint();
                        Vector3 neighborMid = neighbor.midpoint();

                        // Are the two faces on the same side of the split line?
                        for (Plane plane : split) {
                            // A midpoint lying on a plane has sign 0, so it links only with faces
                            // whose midpoints are also on it.
                            int sign1 = Mathf.sign(plane.distanceToPoint(faceMid));
                            int sign2 = Mathf.sign(plane.distanceToPoint(neighborMid));
                            if (sign1 != sign2) {
                                continue loop;
                            }
                        }
                    }

                    neighborNormal = neighbor.computeNormal();
                    // The comparison is with the face just popped, not the seed, so a fragment can
                    // curve gradually beyond the angle.
                    if (faceNormal.dot(neighborNormal) > thresholdAngle) {
                        visited[neighborIdx] = true;
                        fragment.add(neighborIdx);
                        stack.add(neighborIdx);
                    }
                }
            }

            fragments.add(fragment);
        }

        return fragments;
    }

    public Geometry mergeVertices(float threshold) {
        return mergeVertices(threshold, null);
    }

    /**
     * threshold is the crease angle in degrees passed to getLinkedFaces. Positions are shared only
     * among faces of one fragment, so fragment borders keep separate vertices.
     */
    public Geometry mergeVertices(float threshold, Plane[] split) {
        ArrayAssoc<Short> linkedVertices = new ArrayAssoc<>();
        FloatList mVertices = new FloatList();
        FloatList mUVs = uvs.isEmpty() ? null : new FloatList();
        FloatList mGroups = groups.isEmpty() ? null : new FloatList();
        FloatList mBoneIndices = boneIndices.isEmpty() ? null : new FloatList();
        Triangle faceVertices = new Triangle();
        ShortList mIndices = new ShortList();

        // Expects faceVertices to hold face faceIdx before each call. Each corner either becomes a
        // new vertex or reuses the number stored under its position hash.
        Callback<Integer> callback = faceIdx -> {
            for (int p = 0; p < 3; p++) {
                Vector3 vertex = faceVertices.get(p);
                String verticesHash = vertex.hashValue();

                if (!linkedVertices.containsKey(verticesHash)) {
                    // mVertices holds three floats per vertex, so size / 3 is the next vertex
                    // number; 6 floats give vertex 2.
                    mIndices.add((short) (mVertices.size() / 3));
                    linkedVertices.put(verticesHash, mIndices.get(mIndices.size() - 1));
                    mVertices.add(vertex.x, vertex.y, vertex.z);

                    // Attributes come from the original vertex behind this corner, the first
                    // corner seen at that position in the fragment.
                    addAttributesAt(this.indices.get(faceIdx + p), mUVs, mGroups, mBoneIndices);
                } else {
                    // Insert the index if the vertex already exists.
                    mIndices.add(linkedVertices.get(verticesHash));
                }
            }

            return true;
        };

        ArrayList<IntList> fragments = this.getLinkedFaces(threshold, split);
        for (IntList fragment : fragments) {
            // The map is cleared per fragment so vertices are never shared across fragments.
            linkedVertices.clear();
            for (int f = 0; f < fragment.size(); f++) {
                int fIndex = fragment.get(f);
                getVerticesAt(fIndex, faceVertices.vA, faceVertices.vB, faceVertices.vC);
                callback.call(fIndex);
            }
        }

        // Every buffer is replaced and normals are recomputed; faces are now ordered fragment by
        // fragment.
        setVertices(mVertices.toArray());
        if (mUVs != null) {
            setUVs(mUVs.toArray());
        }
        if (mGroups != null) {
            setGroups(mGroups.toArray());
        }
        if (mBoneIndices != null) {
            setBoneIndices(mBoneIndices.toArray());
        }
        setIndices(mIndices.toArray());
        computeVertexNormals();
        return this;
    }

    /**
     * Link all duplicate vertices and make all indices point to the first occurrence of a vertex.
     * @return A reference to this instance.
     */
    /**
     * Adds the uv, group and bone indices of the vertex at the given index to the lists that are not null.
     */
    private void addAttributesAt(int index, FloatList mUVs, FloatList mGroups, FloatList mBoneIndices) {
        if (mUVs != null) {
            mUVs.add(uvs.getX(index), uvs.getY(index));
        }
        if (mGroups != null) {
            mGroups.add(groups.get(index));
        }
        if (mBoneIndices != null) {
            if (boneIndices.getItemSize() == 1) {
                mBoneIndices.add(boneIndices.getX(index));
            } else {
                mBoneIndices.add(boneIndices.getX(index), boneIndices.getY(index));
            }
        }
    }

    /**
     * Collapses vertices with identical position hashes across the whole geometry, keeping the
     * attributes of the first occurrence, including its normal. It then remaps the indices and
     * deletes faces that repeat a corner.
     */
    public Geometry removeDoubles() {
        ArrayAssoc<Integer> arrayAssoc = new ArrayAssoc<>();
        FloatList mVertices = new FloatList();
        FloatList mNormals = normals.isEmpty() ? null : new FloatList();
        FloatList mUVs = uvs.isEmpty() ? null : new FloatList();
        FloatList mGroups = groups.isEmpty() ? null : new FloatList();
        FloatList mBoneIndices = boneIndices.isEmpty() ? null : new FloatList();
        SparseIntArray indexRemap = new SparseIntArray();
        Vector3 vertex = new Vector3();

        String vertexHash;
        int index = 0, count = vertices.count();

        for (int i = 0; i < count; i++) {
            vertex.fromArrayBuffer(vertices, i);
            vertexHash = vertex.hashValue();
            if (!arrayAssoc.containsKey(vertexHash)) {
                mVertices.add(vertex.x, vertex.y, vertex.z);
                if (mNormals != null) {
                    mNormals.add(normals.getX(i), normals.getY(i), normals.getZ(i));
                }
                addAttributesAt(i, mUVs, mGroups, mBoneIndices);
                arrayAssoc.put(vertexHash, i);
                indexRemap.put(i, index++);
            } else {
                // A duplicate takes the new number already given to its first occurrence.
                indexRemap.put(i, indexRemap.get(arrayAssoc.get(vertexHash)));
            }
        }

        // Remove all faces that are now degenerate.
        IntList removeIndices = new IntList();
        int c, cn;
        for (int i = 0; i < indices.length(); i += 3) {
            // Indices are remapped in place before the test below, which compares the new numbers.
            indices.put(i, (short) indexRemap.get(indices.get(i)));
            indices.put(i + 1, (short) indexRemap.get(indices.get(i + 1)));
            indices.put(i + 2, (short) indexRemap.get(indices.get(i + 2)));
            for (c = 0; c < 3; c = ++c) {
                cn = (c + 1) % 3;
                // Comparing each corner with the next, wrapping around, finds any repeated vertex
                // number in the face.
                if (indices.get(i + c) == indices.get(i + cn)) {
                    removeIndices.add(i);
                    break;
                }
            }
        }

        // Remove all degenerate faces.
        int offset = 0;
        // Each earlier removal shifts later faces three slots back, so recorded offsets 6 and 15
        // are removed at 6 and then at 12.
        for (int i = 0; i < removeIndices.size(); i++) {
            indices.remove(removeIndices.get(i) - offset, 3);
            offset += 3;
        }

        setVertices(mVertices.toArray());
        if (mNormals != null) {
            setNormals(mNormals.toArray());
        }
        if (mUVs != null) {
            setUVs(mUVs.toArray());
        }
        if (mGroups != null) {
            setGroups(mGroups.toArray());
        }
        if (mBoneIndices != null) {
            setBoneIndices(mBoneIndices.toArray());
        }
        indices.setNeedsUpdate(true);
        return this;
    }

    @Override
    public Geometry copy(Geometry source) {
        // A non-indexed source is copied entirely by the base class, leaving this index buffer
        // unchanged.
        if (!(source instanceof IndexedGeometry)) {
            return super.copy(source);
        }

        IndexedGeometry indexedGeometry = (IndexedGeometry) source;

        // Copy elements.
        if (!indexedGeometry.indices.isEmpty()) {
            // A clone of the source array is stored, not the array itself; an empty source index
            // buffer leaves this one as it was.
            indices.put(indexedGeometry.indices.array().clone());
        }
        indices.setNeedsUpdate(true);

        super.copy(source);
        return this;
    }

    @Override
    public Geometry clone() {
        // This always yields a plain IndexedGeometry, whatever subclass this instance is.
        return new IndexedGeometry().copy(this);
    }

    @Override
    public Geometry merge(Geometry source) {
        if (!(source instanceof IndexedGeometry)) {
            source = source.toIndexed();
        }

        short[] sourceIndices = ((IndexedGeometry) source).indices.array();
        short[] indices = this.indices.array();

        if (sourceIndices != null && indices == null) {
            indices = new short[0];
        }

        short[] mergedIndices = null;
        if (sourceIndices != null) {
            // The count is read before super.merge appends the source vertices; with 4 existing
            // vertices, source index 2 becomes 6.
            int indexOffset = vertices.count();
            mergedIndices = Arrays.copyOf(indices, indices.length + sourceIndices.length);
            for (int i = 0; i < sourceIndices.length; i++) {
                mergedIndices[indices.length + i] = (short) (indexOffset + sourceIndices[i]);
            }
        }

        setIndices(mergedIndices);
        return super.merge(source);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new GeometryIterator(this);
    }

    @Override
    public ElementArrayBuffer getIndices() {
        return indices;
    }

    @Override
    public void draw(GLRenderer renderer, int mode, int offset, int count) {
        // offset counts indices while GL expects bytes, so it is doubled for 2-byte shorts; count
        // is capped at the number of indices.
        GLES20.glDrawElements(mode, Math.min(count, indices.length()), GLES20.GL_UNSIGNED_SHORT, offset * 2);
    }

    @Override
    public Geometry flipArrayBuffers() {
        super.flipArrayBuffers();
        indices.flip();
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        indices.clear();
    }
}
