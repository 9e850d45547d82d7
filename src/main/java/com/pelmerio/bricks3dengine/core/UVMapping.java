package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class UVMapping {

    /**
     * Projects items in the scene as a 2D image directly in front of the camera.
     *
     * @param geometry Geometry to be projected.
     * @param viewDirection Direction vector of the camera.
     * @param options Transformation options.
     * @return The geometry with new UVs.
     */
    public static Geometry projectFromView(Geometry geometry, Vector3 viewDirection, Options options) {
        // Transform vertices to be in view space.
        Vector3 tempVec3 = new Vector3();
        Box2 tempBox2 = new Box2();

        int startVertex = options.vertexStart;
        // A vertexCount above 0 selects vertexStart up to but excluding vertexStart + vertexCount
        // (start 4, count 6 covers 4..9); 0 means from vertexStart to the last vertex.
        int endVertex = options.vertexCount > 0 ? options.vertexCount : geometry.vertices.count();
        if (options.vertexCount > 0) {
            endVertex += options.vertexStart;
        }

        // The center comes from every vertex, not only the selected range.
        Vector3 center = new Box3().setFromArray(geometry.vertices.array()).getCenter();
        Quaternion invWorkDirection = new Quaternion().lookAt(viewDirection).inverse();

        for (int i = startVertex; i < endVertex; i++) {
            tempVec3.fromArrayBuffer(geometry.vertices, i).sub(center).applyQuaternion(invWorkDirection);
            tempBox2.expand(tempVec3.x, tempVec3.y);
        }

        Vector2 size = tempBox2.getSize();
        // Existing UVs are kept, so vertices outside the range keep their old values.
        if (geometry.uvs.isEmpty()) {
            geometry.uvs.put(new float[geometry.vertices.count() * 2]);
        }

        for (int i = startVertex; i < endVertex; i++) {
            tempVec3.fromArrayBuffer(geometry.vertices, i);
            tempVec3.sub(center).applyQuaternion(invWorkDirection);

            // Positions are measured from the mesh center, so an extent of 4 centered there maps
            // -2..2 onto 0..1.
            float u = 0.5f + tempVec3.x / size.x;
            float v = 0.5f + tempVec3.y / size.y;
            geometry.uvs.set(i, u, v);
        }

        // The same options go to transform, so it works on the same vertex range.
        return transform(geometry, options);
    }

    /**
     * Projects items in the scene as a 2D image directly in front of the camera.
     *
     * @param geometry Geometry to be projected.
     * @param viewDirection Direction vector of the camera.
     * @return The geometry with new UVs.
     */
    public static Geometry projectFromView(Geometry geometry, Vector3 viewDirection) {
        return projectFromView(geometry, viewDirection, new Options());
    }

    /**
     * Uv map the geometry in cube shape.
     *
     * @param geometry Geometry to be mapped.
     * @param options Transformation options.
     * @return The geometry with new UVs.
     */
    public static Geometry cubeProjection(Geometry geometry, Options options) {
        int vertexCount = geometry.vertices.count();
        Vector3 tempVec3A = new Vector3();
        Vector3 tempVec3B = new Vector3();
        Vector2 tempVec2 = new Vector2();
        Box3 tempBox3 = new Box3().setFromArray(geometry.vertices.array());
        Vector3 size = tempBox3.getSize();
        Vector3 center = tempBox3.getCenter();
        Quaternion invWorkDirection = new Quaternion();
        // Axis indices (0 = x, 1 = y, 2 = z) used for the u and v extents
        int[] coordinatesPosition = new int[2];

        // Vertices
        geometry.uvs.put(new float[vertexCount * 2]);

        for (int i = 0; i < vertexCount; i++) {
            tempVec3A.fromArrayBuffer(geometry.vertices, i);
            tempVec3A.sub(center);
            tempVec3B.fromArrayBuffer(geometry.normals, i);

            int sign;
            // The dominant normal axis picks the face; on ties x wins over y, and y over z.
            if (Math.abs(tempVec3B.x) >= Math.abs(tempVec3B.y) && Math.abs(tempVec3B.x) >= Math.abs(tempVec3B.z)) {
                sign = Mathf.sign(tempVec3B.x);
                tempVec3B.copy(Vector3.right);
                coordinatesPosition[0] = 2;
                coordinatesPosition[1] = 1;
            } else if (Math.abs(tempVec3B.y) >= Math.abs(tempVec3B.x) && Math.abs(tempVec3B.y) >= Math.abs(tempVec3B.z)) {
                sign = Mathf.sign(tempVec3B.y);
                tempVec3B.copy(Vector3.up);
                coordinatesPosition[0] = 0;
                coordinatesPosition[1] = 2;
            } else {
                sign = Mathf.sign(tempVec3B.z);
                tempVec3B.copy(Vector3.forward);
                coordinatesPosition[0] = 0;
                coordinatesPosition[1] = 1;
            }

            // The sign turns the look direction toward the negative face when the normal points
            // that way.
            invWorkDirection.lookAt(tempVec3B.multiply(sign)).inverse();
            tempVec3A.applyQuaternion(invWorkDirection);

            float u = (tempVec3A.x / size.getValueAt(coordinatesPosition[0])) + 0.5f;
            float v = (tempVec3A.y / size.getValueAt(coordinatesPosition[1])) + 0.5f;

            tempVec2.set(u, v);

            // Cloned so per-face tiling never changes options.scale.
            Vector2 scale = options.scale.clone();

            if (options.tileWidth > 0) {
                // Repeats the tile across the face extent: extent 4 with tileWidth 1 scales U by
                // 4.
                scale.x *= size.getValueAt(coordinatesPosition[0]) / options.tileWidth;
            }

            if (options.tileHeight > 0) {
                scale.y *= size.getValueAt(coordinatesPosition[1]) / options.tileHeight;
            }

            // Flips happen before scale and offset, mirroring within 0..1.
            if (options.flipX) {
                tempVec2.x = 1 - tempVec2.x;
            }

            if (options.flipY) {
                tempVec2.y = 1 - tempVec2.y;
            }

            tempVec2.multiply(scale).add(options.offset);
            geometry.uvs.set(i, tempVec2.x, tempVec2.y);
        }

        geometry.uvs.setNeedsUpdate(true);
        return geometry;
    }

    /**
     * Uv map the geometry in cylindrical shape.
     *
     * @param geometry Geometry to be mapped.
     * @param options Transformation options.
     * @return The geometry with new UVs.
     */
    public static Geometry cylinderProjection(Geometry geometry, Options options) {
        Box3 tempBox3 = new Box3().setFromArray(geometry.vertices.array());
        float height = tempBox3.getSize().y;
        Vector3 center = tempBox3.getCenter();
        Vector2[] tempVec2Array = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};

        // Vertices
        int vertexCount = geometry.vertices.count();
        geometry.uvs.put(new float[vertexCount * 2]);

        // Face Indices
        Triangle triangle = new Triangle();

        // Each i is treated as the float offset of one triangle's first vertex: nine position
        // floats per triangle map to six UV floats, so i = 18 is triangle 2 and uvOffset is 12.
        for (int i : geometry) {
            geometry.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
            // This assumes three unshared vertices per triangle, so the UV slot follows directly
            // from the position offset.
            int uvOffset = (i / 9) * 6;

            for (int j = 0; j < 3; j++) {
                // sub changes the triangle's vertex in place, which is harmless because the next
                // face reloads it.
                Vector3 vertex = triangle.get(j).sub(center);
                float dist = (float) Math.sqrt(vertex.x * vertex.x + vertex.z * vertex.z);

                // A vertex on the axis would divide 0 by 0; the tiny distance keeps atan2 well
                // defined.
                if (dist == 0 || Float.isNaN(dist)) {
                    dist = 0.00001f;
                }

                // atan2 returns -π..π, which the next line maps to 0..1: π gives 0, 0 gives 0.5
                // and -π gives 1.
                float u = (float) Math.atan2(vertex.x / dist, vertex.z / dist);
                tempVec2Array[j].x = (1 - (u / Mathf.PI)) * 0.5f;
                tempVec2Array[j].y = (vertex.y / height) + 0.5f;

                // The only value reaching 1 is u at -π; it wraps to 0 so the seam keeps a single U
                // value.
                if (tempVec2Array[j].x >= 1) {
                    tempVec2Array[j].x -= 1;
                }

                tempVec2Array[j].toArray(geometry.uvs.array(), j * 2 + uvOffset);
            }

            // Runs after all three UVs are written, so it can overwrite a vertex's stored U.
            uvMapMirror(geometry, tempVec2Array, uvOffset);
        }

        return transform(geometry, options);
    }

    /**
     * Uv map the geometry in spherical shape.
     *
     * @param geometry Geometry to be mapped.
     * @param options Transformation options.
     * @return The geometry with new UVs.
     */
    public static Geometry sphereProjection(Geometry geometry, Options options) {
        Box3 tempBox3 = new Box3().setFromArray(geometry.vertices.array());
        Vector3 center = tempBox3.getCenter();
        Vector2[] tempVec2Array = new Vector2[]{new Vector2(), new Vector2(), new Vector2()};

        // Vertices
        int vertexCount = geometry.vertices.count();
        geometry.uvs.put(new float[vertexCount * 2]);

        // Face Indices
        Triangle triangle = new Triangle();

        for (int i : geometry) {
            geometry.getVerticesAt(i, triangle.vA, triangle.vB, triangle.vC);
            int uvOffset = (i / 9) * 6;

            for (int j = 0; j < 3; j++) {
                Vector3 vertex = triangle.get(j).sub(center);
                float dist = vertex.length();

                if (dist == 0 || Float.isNaN(dist)) {
                    dist = 0.00001f;
                }

                float u = (float) Math.atan2(vertex.x / dist, vertex.z / dist);
                // Rounding can push y / dist just outside -1..1, where acos returns NaN.
                float v = (float) Math.acos(Mathf.clamp(vertex.y / dist, -1f, 1f));
                tempVec2Array[j].x = (1 - (u / Mathf.PI)) * 0.5f;
                // acos gives 0 at the top pole, so v runs from 1 at the top to 0 at the bottom.
                tempVec2Array[j].y = 1 - (v / Mathf.PI);

                if (tempVec2Array[j].x >= 1) {
                    tempVec2Array[j].x -= 1;
                }

                tempVec2Array[j].toArray(geometry.uvs.array(), j * 2 + uvOffset);
            }

            uvMapMirror(geometry, tempVec2Array, uvOffset);
        }

        return transform(geometry, options);
    }

    /**
     * Uv map the geometry in planar shape.
     *
     * @param geometry Geometry to be mapped.
     * @param normalDirection Override the plane's normal direction to determine the mapping layout.
     * @param options Transformation options.
     * @return The geometry with new UVs.
     */
    public static Geometry planeProjection(Geometry geometry, Vector3 normalDirection, Options options) {
        Vector3 tempVec3A = new Vector3();
        Vector3 tempVec3B = new Vector3();
        Box2 tempBox2 = new Box2();
        Vector3 center = new Box3().setFromArray(geometry.vertices.array()).getCenter();
        Quaternion invWorkDirection = new Quaternion().lookAt(normalDirection).inverse();
        int vertexCount = geometry.vertices.count();
        // The vertex range in options is not used here; all vertices are projected.
        int startVertex = 0;

        // Only vertices whose normal almost equals normalDirection set the bounds, but the loop
        // below maps every vertex.
        for (int i = startVertex; i < vertexCount; i++) {
            tempVec3A.fromArrayBuffer(geometry.normals, i);

            if (normalDirection.isAlmostEquals(tempVec3A)) {
                tempVec3B.fromArrayBuffer(geometry.vertices, i).sub(center).applyQuaternion(invWorkDirection);
                tempBox2.expand(tempVec3B.x, tempVec3B.y);
            }
        }

        Vector2 size = tempBox2.getSize();
        Vector2 boxCenter = tempBox2.getCenter();

        if (geometry.uvs.isEmpty()) {
            geometry.uvs.put(new float[vertexCount * 2]);
        }

        // The shorter side spans 0..1 and the longer overflows it; a 2 × 4 box gives fitSize 0.5,
        // so y of -2..2 maps to -0.5..1.5.
        float fitSize = 1/Math.min(size.x, size.y);

        for (int i = 0; i < vertexCount; i++) {
            tempVec3A.fromArrayBuffer(geometry.vertices, i);
            tempVec3A.sub(center).applyQuaternion(invWorkDirection);

            float u = 0.5f + (tempVec3A.x-boxCenter.x)*fitSize;
            float v = 0.5f + (tempVec3A.y-boxCenter.y)*fitSize;
            geometry.uvs.set(i, u, v);
        }

        return transform(geometry, options);
    }

    /**
     * Adjusts the UV coordinates of a face that wraps around the texture seam,
     * shifting the U coordinate of vertices far from the largest one by 1.
     *
     * @param geometry The geometry containing the UV coordinates to be adjusted.
     * @param uv An array of three Vector2 objects representing the UV coordinates of the current face's vertices.
     * @param uvOffset The offset corresponding to the index of the face being processed.
     */
    private static void uvMapMirror(Geometry geometry, Vector2[] uv, int uvOffset) {
        // On equal U the earliest vertex stays the reference.
        int indexBig = 0;

        for (int j = 1; j < 3; j++) {
            if (uv[j].x > uv[indexBig].x) {
                indexBig = j;
            }
        }

        for (int j = 0; j < 3; j++) {
            if (j != indexBig) {
                // A gap above 0.5 means the face straddles the seam; the smaller U is pushed past
                // 1, so 0.95 and 0.05 become 0.95 and 1.05.
                if (uv[indexBig].x - uv[j].x > 0.5f) {
                    uv[j].x += 1;
                    uv[j].toArray(geometry.uvs.array(), j * 2 + uvOffset);
                }
            }
        }
    }

    /**
     * Transform UVs coordinates.
     *
     * @param geometry Geometry whose UVs are transformed.
     * @param normalDirection If not null, only vertices with this normal are transformed.
     * @param options Transformation options.
     * @return The geometry with transformed UVs.
     */
    public static Geometry transform(Geometry geometry, Vector3 normalDirection, Options options) {
        boolean applyPadding = options.padding != 0;
        Vector2 tempVec2 = new Vector2();
        Box2 tempBox2 = applyPadding ? new Box2() : null;
        Vector3 tempVec3 = normalDirection != null ? new Vector3() : null;

        int startVertex = options.vertexStart;
        int endVertex = options.vertexCount > 0 ? options.vertexCount : geometry.vertices.count();
        if (options.vertexCount > 0) {
            endVertex += options.vertexStart;
        }

        if (geometry.uvs.isEmpty()) {
            geometry.uvs.put(new float[geometry.vertices.count() * 2]);
        }

        // First pass applies flip, then scale, then offset, only to vertices passing the normal
        // filter.
        for (int i = startVertex; i < endVertex; i++) {
            if (normalDirection != null) {
                tempVec3.fromArrayBuffer(geometry.normals, i);
                if (!tempVec3.isAlmostEquals(normalDirection)) {
                    continue;
                }
            }

            tempVec2.fromArrayBuffer(geometry.uvs, i);

            if (options.flipX) {
                tempVec2.x = 1 - tempVec2.x;
            }

            if (options.flipY) {
                tempVec2.y = 1 - tempVec2.y;
            }

            tempVec2.multiply(options.scale).add(options.offset);

            // Bounds cover only the transformed vertices, so padding shrinks toward their own
            // center.
            if (applyPadding)
                tempBox2.expand(tempVec2);
            tempVec2.toArray(geometry.uvs.array(), i * 2);
        }

        if (applyPadding) {
            Vector2 center = tempBox2.getCenter();

            for (int i = startVertex; i < endVertex; i++) {
                // Must use the same filter as the first pass, or untouched vertices would also be
                // shrunk.
                if (normalDirection != null) {
                    tempVec3.fromArrayBuffer(geometry.normals, i);
                    if (!tempVec3.isAlmostEquals(normalDirection)) {
                        continue;
                    }
                }

                tempVec2.set(geometry.uvs.getX(i), geometry.uvs.getY(i));
                // Padding 0.1 scales the UVs to 90 % of their spread around the center.
                tempVec2.sub(center).multiply(1 - options.padding).add(center);
                geometry.uvs.set(i, tempVec2.x, tempVec2.y);
            }
        }

        geometry.uvs.setNeedsUpdate(true);

        return geometry;
    }

    /**
     * Transform UVs coordinates.
     *
     * @param geometry Geometry whose UVs are transformed.
     * @param options Transformation options.
     * @return The geometry with transformed UVs.
     */
    public static Geometry transform(Geometry geometry, Options options) {
        return transform(geometry, null, options);
    }

    /**
     * Assign a mapping vertices to points within a palette texture.
     *
     * @param geometry Geometry to be mapped.
     * @param size               The size of the palette, meaning the maximum number of different brick colors that can be associated with a position.
     * @param paletteTextureIndex The index of the brick color within the total palette size.
     * @return The geometry with new UVs.
     */
    public static Geometry mapToPaletteTexture(Geometry geometry, int size, int paletteTextureIndex) {
        // Every vertex gets the same UV, and the previous UVs are replaced.
        float uv[] = new float[geometry.vertices.count() * 2];
        // Picks the center of cell paletteTextureIndex: size 4, index 2 gives 0.125 + 0.5 = 0.625.
        float u = (1f / size) * 0.5f + ((1f / size) * paletteTextureIndex);
        float v = 0.5f;

        for (int i = 0; i < uv.length; i += 2) {
            uv[i] = u;
            uv[i + 1] = v;
        }

        geometry.setUVs(uv);
        return geometry;
    }

    /**
     * A vertexCount of 0 means through the last vertex; tileWidth and tileHeight of 0 disable
     * tiling.
     */
    public static class Options {
        public final Vector2 offset = new Vector2();
        public final Vector2 scale = new Vector2(1, 1);
        public float tileWidth = 0f;
        public float tileHeight = 0f;
        public int vertexStart = 0;
        public int vertexCount = 0;
        public float padding = 0f;
        public boolean flipX = false;
        public boolean flipY = false;

        /**
         * offset and scale are final, so they are reset in place.
         */
        public void reset() {
            offset.setZero();
            scale.set(1, 1);
            tileWidth = 0f;
            tileHeight = 0f;
            vertexStart = 0;
            vertexCount = 0;
            padding = 0f;
            flipX = false;
            flipY = false;
        }
    }
}
