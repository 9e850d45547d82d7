package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Tube geometry class API.
 */
public class TubeGeometry extends IndexedGeometry {

    private int vertexIndex = 0;
    private int indexOffset = 0;

    /**
     * @param path            The path along which the tube should be extruded.
     * @param tubularSegments The number of segments that make up the tube.
     * @param radius          The radius of the tube.
     * @param radialSegments  The amount of segments that make up the radius.
     * @param startAngle      The starting angle in radians.
     * @param arc             The central angle in radians.
     * @param closed          Whether or not the tube is closed.
     */
    public TubeGeometry(Curve path, float radius, int tubularSegments, int radialSegments,
                        float startAngle, float arc, boolean closed) {
        // Frames are read at indices 0..tubularSegments, so there must be tubularSegments + 1 of
        // them.
        ArrayList<Vector3[]> frames = path.computeFrenetFrames(tubularSegments);

        // each ring has one more vertex than segments
        int radialVertexCount = radialSegments + 1;

        // Example: 4 tubular and 8 radial segments give 5 * 9 = 45 ring vertices. Open caps add 18
        // + 16, for 79 in total.
        int vertexCount = (tubularSegments + 1) * radialVertexCount;
        // Each cap has radialSegments center copies plus its own radialVertexCount rim vertices.
        if (!closed) vertexCount += radialVertexCount * 2 + radialSegments * 2;

        int indexCount = (tubularSegments * radialSegments) * 6;
        // Each cap adds radialSegments triangles. Example: 192 + 48 = 240 indices.
        if (!closed) indexCount += radialSegments * 6;

        this.vertices.put(new float[vertexCount * 3]);
        this.normals.put(new float[vertexCount * 3]);
        this.uvs.put(new float[vertexCount * 2]);
        // Indices are shorts, so the vertex count has to stay within 32767.
        this.indices.put(new short[indexCount]);

        Vector3 vertex = new Vector3();
        Vector3 normal = new Vector3();

        for (int i = 0; i <= tubularSegments; i++) {
            float u = (float) i / tubularSegments;

            Vector3 P = path.getPointAt(u).asVector3();
            Vector3 N = frames.get(i)[1];
            Vector3 B = frames.get(i)[2];

            for (int j = 0; j <= radialSegments; j++) {
                float v = (float) j / radialSegments;

                double angle = v * arc + startAngle;

                float sin = (float) Math.sin(angle);
                // The negated cosine matches buildCap, so the cap rims land exactly on the tube's
                // end rings.
                float cos = -(float) Math.cos(angle);

                normal.x = ((cos * N.x) + (sin * B.x));
                normal.y = ((cos * N.y) + (sin * B.y));
                normal.z = ((cos * N.z) + (sin * B.z));
                normal.normalize();

                normals.set(vertexIndex, normal.x, normal.y, normal.z);

                vertex.x = P.x + (radius * normal.x);
                vertex.y = P.y + (radius * normal.y);
                vertex.z = P.z + (radius * normal.z);

                this.vertices.set(vertexIndex, vertex.x, vertex.y, vertex.z);

                this.uvs.set(vertexIndex, u, v);

                vertexIndex++;
            }
        }

        for (int i = 0; i < tubularSegments; i++) {
            for (int j = 0; j < radialSegments; j++) {
                // a and c lie on ring i, b on ring i + 1. Each quad becomes the triangles (a, b,
                // c) and (b, d, c).
                short a = (short) ((radialVertexCount * i) + j);
                short b = (short) ((radialVertexCount * (i + 1)) + j);
                short c = (short) ((radialVertexCount * i) + (j + 1));

                indices.put(indexOffset, a);
                indices.put(indexOffset + 1, b);
                indices.put(indexOffset + 2, c);
                indices.put(indexOffset + 3, b);
                indices.put(indexOffset + 4, (short) ((radialVertexCount * (i + 1)) + (j + 1)));
                indices.put(indexOffset + 5, c);

                indexOffset += 6;
            }
        }

        // Caps must come after the body, since they continue from the current vertexIndex and
        // indexOffset.
        if (!closed) {
            buildCap(false, path.getPointAt(0F).asVector3(), frames.get(0), radius, radialSegments, startAngle, arc);
            buildCap(true, path.getPointAt(1F).asVector3(), frames.get(tubularSegments), radius, radialSegments, startAngle, arc);
        }

        this.vertices.setNeedsUpdate(true);
        this.normals.setNeedsUpdate(true);
        this.uvs.setNeedsUpdate(true);
        this.indices.setNeedsUpdate(true);
    }

    /**
     * @param path            The path along which the tube should be extruded.
     * @param tubularSegments The number of segments that make up the tube.
     * @param radius          The radius of the tube.
     * @param radialSegments  The amount of segments that make up the radius.
     */
    public TubeGeometry(Curve path, float radius, int tubularSegments, int radialSegments) {
        // A full 2π sweep, closed, so no caps are added.
        this(path, radius, tubularSegments, radialSegments, 0, (float) Math.PI * 2, true);
    }

    /**
     * @param path            The path along which the tube should be extruded.
     * @param tubularSegments The number of segments that make up the tube.
     * @param radius          The radius of the tube.
     * @param radialSegments  The amount of segments that make up the radius.
     * @param startAngle      The starting angle in radians.
     * @param arc             The central angle in radians.
     */
    public TubeGeometry(Curve path, float radius, int tubularSegments, int radialSegments,
                        float startAngle, float arc) {
        this(path, radius, tubularSegments, radialSegments, startAngle, arc, true);
    }

    /**
     * The rim is duplicated here rather than shared with the tube, so that its vertices carry the
     * flat cap normal.
     */
    private void buildCap(boolean isStart, Vector3 position, Vector3[] frame, float radius,
                          int radialSegments, float startAngle, float arc) {
        Vector3 normal = frame[0];
        Vector3 tangent = frame[1];
        Vector3 binormal = frame[2];

        // The cap at path position 0 is built with isStart false, so it takes the negated
        // frame[0].
        if (!isStart) normal = normal.clone().negate();

        int centerIndexStart = vertexIndex;

        // There is one center copy per triangle; center i pairs with rim i and i + 1.
        for (int i = 1; i <= radialSegments; i++) {
            vertices.set(vertexIndex, position.x, position.y, position.z);

            normals.set(vertexIndex, normal.x, normal.y, normal.z);

            uvs.set(vertexIndex, 0.5F, 0.5F);

            vertexIndex++;
        }

        int centerIndexEnd = vertexIndex;

        Vector3 vertex = new Vector3();

        for (int i = 0; i <= radialSegments; i++) {
            float u = (float) i / radialSegments;

            double angle = u * arc + startAngle;

            float sin = (float) Math.sin(angle);
            float cos = -(float) Math.cos(angle);

            vertex.x = (cos * tangent.x) + (sin * binormal.x);
            vertex.y = (cos * tangent.y) + (sin * binormal.y);
            vertex.z = (cos * tangent.z) + (sin * binormal.z);
            vertex.normalize();

            vertices.set(vertexIndex, position.x + vertex.x * radius, position.y + vertex.y * radius, position.z + vertex.z * radius);

            normals.set(vertexIndex, normal.x, normal.y, normal.z);

            // This maps the unit circle into the [0, 1] UV square centered on 0.5.
            uvs.set(vertexIndex, 0.5F + cos * 0.5F, 0.5F + sin * 0.5F);

            vertexIndex++;
        }

        for (int i = 0; i < radialSegments; i++) {
            int center = centerIndexStart + i;
            int ring = centerIndexEnd + i;

            // The two caps use opposite winding because they face opposite directions.
            if (isStart) {
                indices.put(indexOffset, (short) center);
                indices.put(indexOffset + 1, (short) (ring + 1));
                indices.put(indexOffset + 2, (short) ring);
            } else {
                indices.put(indexOffset, (short) center);
                indices.put(indexOffset + 1, (short) ring);
                indices.put(indexOffset + 2, (short) (ring + 1));
            }

            indexOffset += 3;
        }
    }
}
