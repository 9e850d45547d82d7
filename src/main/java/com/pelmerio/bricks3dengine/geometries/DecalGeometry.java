/*
 * Builds a decal mesh in four steps. It gathers every triangle of the target objects near the
 * decal and moves each one into the decal's own space. It clips that set against the six faces of
 * a box of the given size centred on the decal. It then writes the surviving triangles back in
 * world space with UVs. generate drives the flow: createDecalVertices walks each object tree and
 * fills one shared list with three vertices per triangle, clipGeometry runs once per box face and
 * returns a new list, and clip finds the edge-plane crossings it needs. The final loop transforms
 * each list entry in place, so no Vector3 instance may appear twice in a list.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for generating decal geometry projected onto the meshes of a list of objects.
 * <p>
 * Generate parameters:<br>
 * objects — the objects that the decal is applied to<br>
 * position — Position vector<br>
 * quaternion — Orientation quaternion<br>
 * size — Size Vector<br>
 */
public class DecalGeometry extends Geometry {

    /**
     * Appends the triangles of object and of all its descendants to decalVertices, each as three
     * fresh vectors in decal space. threshold is in radians, and Float.MAX_VALUE turns the facing
     * test off, in which case direction may be null.
     */
    private static synchronized void createDecalVertices(Object3D object, float[] inverseMatrix, Vector3 direction,
                                                         float threshold, Sphere sphere, ArrayList<Vector3> decalVertices) {
        if (object instanceof InstancedMesh) {
            // One reusable mesh stands in for each instance in turn: it shares the base geometry,
            // takes the instanced mesh as parent, and gets that instance's position, rotation and
            // scale before the recursive call.
            Mesh tempMesh = new Mesh();
            InstancedMesh instancedMesh = (InstancedMesh) object;
            InstancedGeometry instancedGeometry = (InstancedGeometry) instancedMesh.getGeometry();
            tempMesh.setGeometry(instancedGeometry.getBaseGeometry());
            tempMesh.setParent(instancedMesh);

            int instancesCount = instancedMesh.getSubMeshCount();
            for (int i = 0; i < instancesCount; i++) {
                // Each instance's record is read at element offsets 0, 4 and 8 for position,
                // quaternion and scale.
                tempMesh.position.fromArrayBuffer(instancedGeometry.transforms, i, 0);
                tempMesh.quaternion.fromArrayBuffer(instancedGeometry.transforms, i, 4);
                tempMesh.scale.fromArrayBuffer(instancedGeometry.transforms, i, 8);

                createDecalVertices(tempMesh, inverseMatrix, direction, threshold, sphere, decalVertices);
            }
        } else if (object instanceof Mesh) {
            Geometry geometry = object.getGeometry();
            if (geometry != null) {
                object.updateMatrix();

                // Cheap rejection before any triangle is read: the geometry's bounding radius is
                // scaled by the largest matrix scale, so a geometry of radius 1 scaled by 3 gives
                // a sphere of radius 3 around the mesh origin, which is tested against the decal
                // sphere.
                Sphere boundingSphere = new Sphere();
                boundingSphere.center.setFromMatrixPosition(object.matrix);
                boundingSphere.radius = geometry.getBoundingRadius() * Matrix4.getMaxScale(object.matrix);

                if (sphere.intersects(boundingSphere)) {
                    Triangle triangle = new Triangle();
                    for (int vertexOffset : geometry) {
                        // The triangle object is reused for every face, so its vertices are
                        // overwritten here and must be copied before being stored.
                        geometry.getVerticesAt(vertexOffset, triangle.vA, triangle.vB, triangle.vC);

                        // prevent adding unwanted faces to the decal
                        if (threshold < Float.MAX_VALUE) {
                            // Only the mesh's own quaternion rotates the face normal; a face whose
                            // normal is more than threshold radians away from the decal's
                            // projection direction is skipped.
                            float angle = direction.angleTo(triangle.computeNormal().applyQuaternion(object.quaternion));
                            if (angle > threshold) continue;
                        }

                        // ignore decals on skinned meshes since skinning is not affecting the decal so far
                        if (!geometry.boneIndices.isEmpty()) {
                            // With one bone index per vertex three values are read, otherwise six;
                            // any value of 0 or more means the face is bound to a bone and is
                            // skipped, while all-negative values keep it.
                            if (geometry.boneIndices.getItemSize() == 1) {
                                float[] verticesBoneIndices = new float[3];
                                geometry.getBoneIndicesAt(vertexOffset, verticesBoneIndices);
                                if (verticesBoneIndices[0] >= 0 || verticesBoneIndices[1] >= 0 || verticesBoneIndices[2] >= 0)
                                    continue;
                            } else {
                                float[] verticesBoneIndices = new float[6];
                                geometry.getBoneIndicesAt(vertexOffset, verticesBoneIndices);
                                if (verticesBoneIndices[0] >= 0 || verticesBoneIndices[1] >= 0 || verticesBoneIndices[2] >= 0
                                        || verticesBoneIndices[3] >= 0 || verticesBoneIndices[4] >= 0 || verticesBoneIndices[5] >= 0)
                                    continue;
                            }
                        }

                        // The first matrix applies the mesh's own matrix and the second moves the
                        // face into decal space, where the clipping box is axis-aligned and
                        // centred on the origin.
                        triangle.applyMatrix4(object.matrix);
                        triangle.applyMatrix4(inverseMatrix);

                        // Clones keep each stored vertex a distinct object, which the in-place
                        // transform in generate relies on.
                        decalVertices.add(triangle.vA.clone());
                        decalVertices.add(triangle.vB.clone());
                        decalVertices.add(triangle.vC.clone());
                    }
                }
            }
        }

        List<Object3D> children = object.getChildren();
        // Holds the child list's lock for the whole walk so the list is not altered between
        // reading its size and visiting each child.
        synchronized (children) {
            int childrenCount = children.size();
            for (int i = 0; i < childrenCount; i++) {
                createDecalVertices(children.get(i), inverseMatrix, direction, threshold, sphere, decalVertices);
            }
        }
    }

    /**
     * Returns the point where the segment from v0 to v1 meets the plane dot(p, normal) = bias.
     * With s as v0's signed distance and d1 as v1's, t = s / (s - d1); for s = 2 and d1 = -2, t is
     * 0.5, the midpoint. Callers pass one point on each side of the plane, so s - d1 is never
     * zero.
     */
    private static Vector3 clip(Vector3 v0, Vector3 v1, Vector3 normal, float bias) {
        float s = v0.dot(normal) - bias;
        float t = s / (s - (v1.dot(normal) - bias));

        return new Vector3(
                v0.x + (v1.x - v0.x) * t,
                v0.y + (v1.y - v0.y) * t,
                v0.z + (v1.z - v0.z) * t);
    }

    /**
     * Clips a triangle list, read three entries at a time, to the half-space dot(p, normal) <=
     * |size·normal|/2 and returns a new list; each kept piece keeps the winding of its source
     * triangle. For normal (1,0,0) and size (2,4,6) the limit is 1, so vertices with x above 1 are
     * outside.
     */
    private static ArrayList<Vector3> clipGeometry(ArrayList<Vector3> inVertices, Vector3 normal, Vector3 size) {
        ArrayList<Vector3> outVertices = new ArrayList<>();
        float distance = Math.abs(size.dot(normal)) * 0.5f;

        Vector3 v0 = null;
        Vector3 v1 = null;
        Vector3 v2 = null;
        Vector3 v3 = null;
        int inVertices1Length = inVertices.size();
        for (int i = 0; i < inVertices1Length; i += 3) {
            float d0 = inVertices.get(i).dot(normal) - distance;
            float d1 = inVertices.get(i + 1).dot(normal) - distance;
            float d2 = inVertices.get(i + 2).dot(normal) - distance;

            // A vertex lying exactly on the plane counts as inside.
            int v0Out = d0 > 0 ? 1 : 0;
            int v1Out = d1 > 0 ? 1 : 0;
            int v2Out = d2 > 0 ? 1 : 0;

            // calculate, how many vertices of the face lie outside of the clipping plane
            int total = v0Out + v1Out + v2Out;

            switch (total) {
                case 0:
                    // the entire face lies inside of the plane, no clipping needed
                    outVertices.add(inVertices.get(i));
                    outVertices.add(inVertices.get(i + 1));
                    outVertices.add(inVertices.get(i + 2));
                    break;

                case 1:
                    // one vertex lies outside of the plane, perform clipping
                    if (v0Out != 0) {
                        // The outside corner's two edges are cut, leaving a quad that becomes two
                        // triangles; this branch has no break and falls through to the shared
                        // output below.
                        v0 = inVertices.get(i + 1);
                        v1 = inVertices.get(i + 2);
                        v2 = clip(inVertices.get(i), v0, normal, distance);
                        v3 = clip(inVertices.get(i), v1, normal, distance);
                    }

                    // When the middle vertex is the outside one, the output needs a different
                    // order to keep the winding.
                    if (v1Out != 0) {
                        v0 = inVertices.get(i);
                        v1 = inVertices.get(i + 2);
                        v2 = clip(inVertices.get(i + 1), v0, normal, distance);
                        v3 = clip(inVertices.get(i + 1), v1, normal, distance);

                        outVertices.add(v2);
                        outVertices.add(v1.clone());
                        outVertices.add(v0.clone());

                        outVertices.add(v1.clone());
                        outVertices.add(v2.clone());
                        outVertices.add(v3);

                        break;
                    }

                    if (v2Out != 0) {
                        v0 = inVertices.get(i);
                        v1 = inVertices.get(i + 1);
                        v2 = clip(inVertices.get(i + 2), v0, normal, distance);
                        v3 = clip(inVertices.get(i + 2), v1, normal, distance);
                    }

                    // One of the two uses of v1 and of v2 is cloned so the two triangles never
                    // share a vector object.
                    outVertices.add(v0.clone());
                    outVertices.add(v1.clone());
                    outVertices.add(v2);

                    outVertices.add(v3);
                    outVertices.add(v2.clone());
                    outVertices.add(v1.clone());
                    break;

                case 2:
                    // two vertices lies outside of the plane, perform clipping
                    if (v0Out == 0) {
                        // One corner stays inside, giving a single smaller triangle made of it and
                        // the two cut points on its edges; the kept corner is cloned before being
                        // stored.
                        v0 = inVertices.get(i).clone();
                        v1 = clip(v0, inVertices.get(i + 1), normal, distance);
                        v2 = clip(v0, inVertices.get(i + 2), normal, distance);

                        outVertices.add(v0);
                        outVertices.add(v1);
                        outVertices.add(v2);

                        break;
                    }

                    if (v1Out == 0) {
                        v0 = inVertices.get(i + 1).clone();
                        v1 = clip(v0, inVertices.get(i + 2), normal, distance);
                        v2 = clip(v0, inVertices.get(i), normal, distance);

                        outVertices.add(v0);
                        outVertices.add(v1);
                        outVertices.add(v2);

                        break;
                    }

                    if (v2Out == 0) {
                        v0 = inVertices.get(i + 2).clone();
                        v1 = clip(v0, inVertices.get(i), normal, distance);
                        v2 = clip(v0, inVertices.get(i + 1), normal, distance);

                        outVertices.add(v0);
                        outVertices.add(v1);
                        outVertices.add(v2);
                    }
                    break;

                case 3:
                    // All three vertices are outside, so the face is dropped.
                    break;
            }
        }

        return outVertices;
    }

    /**
     * Generates the decal without limiting the angle of the faces it is applied to.
     */
    public Geometry generate(List<Object3D> objects, Vector3 position, Quaternion quaternion, Vector3 size) {
        return generate(objects, position, quaternion, size, Float.MAX_VALUE);
    }

    /**
     * angle is the largest allowed angle, in degrees, between a face normal and the decal's
     * projection direction; faces beyond it are left out.
     */
    public Geometry generate(List<Object3D> objects, Vector3 position, Quaternion quaternion, Vector3 size, float angle) {
        float[] matrix = Matrix4.getInstance();
        float[] inverseMatrix = Matrix4.getInstance();
        Vector3 temp = new Vector3();
        Sphere sphere = new Sphere().setFromPointAndSize(position, size.length());
        // With unit scale, decal space keeps world units, so size acts only as the clipping box
        // and not through the matrix.
        Matrix4.compose(matrix, position, quaternion, Vector3.one);
        Matrix4.inverse(inverseMatrix, matrix);

        ArrayList<Vector3> decalVertices = new ArrayList<>();
        float angleRadians = angle < Float.MAX_VALUE ? Mathf.toRadians(angle) : Float.MAX_VALUE;
        Vector3 direction = null;
        if (angle < Float.MAX_VALUE) {
            // The projection direction is the decal's local +Z axis rotated into world space.
            direction = new Vector3(0, 0, 1).applyQuaternion(quaternion);
        }

        for (Object3D mesh : objects) {
            createDecalVertices(mesh, inverseMatrix, direction, angleRadians, sphere, decalVertices);
        }

        // Runs six passes, one per box face; temp is reused for each normal because clipGeometry
        // does not keep a reference to it.
        ArrayList<Vector3> clippedVertices = clipGeometry(decalVertices, temp.set(1, 0, 0), size);
        clippedVertices = clipGeometry(clippedVertices, temp.set(-1, 0, 0), size);
        clippedVertices = clipGeometry(clippedVertices, temp.set(0, 1, 0), size);
        clippedVertices = clipGeometry(clippedVertices, temp.set(0, -1, 0), size);
        clippedVertices = clipGeometry(clippedVertices, temp.set(0, 0, 1), size);
        clippedVertices = clipGeometry(clippedVertices, temp.set(0, 0, -1), size);

        // build geometry
        vertices.put(new float[clippedVertices.size() * 3]);
        // Buffers are sized exactly for the clipped vertex count; when no faces survive, both are
        // empty.
        uvs.put(new float[clippedVertices.size() * 2]);

        int uvOffset = 0, vertexOffset = 0;
        for (Vector3 vertex : clippedVertices) {
            // create texture uvs
            uvs.put(uvOffset, (vertex.x / size.x) + 0.5f);
            // UVs are taken in decal space before the vertex is moved, mapping -size/2..size/2 to
            // 0..1; for example, x = size.x/2 gives u = 1.
            uvs.put(uvOffset + 1, (vertex.y / size.y) + 0.5f);

            // transform the vertex back to world space
            vertex.applyMatrix4(matrix);

            // now create vertex
            vertex.toArray(vertices.array(), vertexOffset);

            uvOffset += 2;
            vertexOffset += 3;
        }

        vertices.setNeedsUpdate(true);
        uvs.setNeedsUpdate(true);
        computeVertexNormals(); // after vertices have been created

        return this;
    }
}
