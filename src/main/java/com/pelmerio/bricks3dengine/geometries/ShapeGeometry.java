/*
 * Builds a non-indexed triangle mesh from one or more 2D shapes, either as a flat face at z = 0 or
 * extruded from z = 0 to z = depth with optional bevel rings, stroked outlines and per-vertex
 * group values. The main constructor passes each shape to a private Builder. Its addShape fills a
 * per-shape list of ring positions (inVertices), then copies chosen ring points, three per
 * triangle, into output lists for positions, UVs and groups that grow across all shapes. After the
 * last shape those lists become geometry attributes, and normals are computed from the finished
 * triangles.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.Earcut;
import com.pelmerio.bricks3dengine.extras.shape.PathStroke;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Box2;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShapeGeometry extends Geometry {

    public ShapeGeometry(Shape shape, float depth) {
        this(shape, new Options(depth));
    }

    public ShapeGeometry(Shape shape, float depth, int curveSegments) {
        this(shape, new Options(depth, curveSegments));
    }

    public ShapeGeometry(Shape shape, Options options) {
        this(Collections.singletonList(shape), options);
    }

    public ShapeGeometry(List<Shape> shapes, float depth) {
        this(shapes, new Options(depth));
    }

    public ShapeGeometry(List<Shape> shapes, float depth, int curveSegments) {
        this(shapes, new Options(depth, curveSegments));
    }

    /**
     * All shapes share one Builder, so each shape's triangles are appended after those of earlier
     * shapes. UVs and groups are handed over only when their option is on, since the Builder
     * leaves the other lists null.
     */
    public ShapeGeometry(List<Shape> shapes, Options options) {
        Builder builder = new Builder(options);
        for (Shape shape : shapes) {
            builder.addShape(shape, options);
            // Every ring and cap index in addShape counts from the current shape's first ring, so
            // without this clear the next shape would read the previous shape's positions.
            builder.inVertices.clear();
        }
        setVertices(builder.outVertices.toArray());
        if (options.useUVs) {
            setUVs(builder.outUVs.toArray());
        }
        if (options.useVertexGroups) {
            setGroups(builder.outGroups.toArray());
        }
        // The Builder writes no normals, so they are derived here from the emitted triangles once
        // every shape is in.
        computeVertexNormals();
    }

    /**
     * Settings the Builder reads for every shape. depth and curveSegments are fixed at
     * construction, while the other public fields are meant to be set before the ShapeGeometry
     * constructor runs.
     */
    public static class Options {

        public final float depth;
        public final int curveSegments;
        /**
         * Chooses which caps buildTopBottomFaces emits. Side walls are built whenever depth > 0,
         * whatever this is set to.
         */
        public CapFill capFill = CapFill.BOTH;
        /**
         * Number of extra rings at each end of an extruded shape; 0 keeps only the two rings at z
         * = 0 and z = depth.
         */
        public int bevelSegments = 0;
        public float bevelSize = 4;
        /**
         * Above 0, each shape's path is first turned into a stroked outline shape of this width,
         * using the cap and join styles below.
         */
        public float strokeWidth = 0;
        public PathStroke.CapStyle strokeCapStyle = PathStroke.CapStyle.BUTT;
        public PathStroke.JoinStyle strokeJoinStyle = PathStroke.JoinStyle.MITER;
        public float bevelOffset = 0;
        /**
         * Group value written for caps and flat faces; side-wall vertices get groupOffset + 1.
         */
        public float groupOffset = 0;
        public boolean useVertexGroups = false;
        public boolean useUVs = true;
        /**
         * Holds the reciprocal of the current shape's bounding-box width and height plus 1/depth.
         * addShape overwrites it for each shape, so each shape's UVs are scaled by its own box.
         */
        private Vector3 uvScale;

        public Options(float depth, int curveSegments) {
            this.depth = depth;
            this.curveSegments = curveSegments;
        }

        public Options(float depth) {
            // Curved path segments are split into 12 points when no count is given.
            this(depth, 12);
        }

    }

    /**
     * inVertices holds the current shape's ring positions as flat x,y,z triples. The out lists
     * hold three floats per emitted vertex (two for UVs) and grow across all shapes.
     */
    private static class Builder {

        private final FloatList inVertices = new FloatList();
        private final FloatList outVertices = new FloatList();
        private final FloatList outUVs;
        private final FloatList outGroups;
        private final Options options;

        private Builder(Options options) {
            this.options = options;
            this.outUVs = options.useUVs ? new FloatList() : null;
            this.outGroups = options.useVertexGroups ? new FloatList() : null;
        }

        private void addShape(Shape shape, Options options) {
            Shape finalShape;

            // With a positive stroke width the shape's outline becomes a closed stroke shape, and
            // that shape, not the original, is triangulated and extruded.
            if (options.strokeWidth > 0) {
                ArrayList<Vector2> pathPoints = shape.getPoints(options.curveSegments);
                PathStroke.Result pathStroke = PathStroke.create(pathPoints, options.strokeWidth, options.strokeJoinStyle, options.strokeCapStyle, options.curveSegments);
                finalShape = pathStroke.toShape();
            } else {
                finalShape = shape;
            }

            ArrayList<Vector2> vertices = finalShape.getPoints(options.curveSegments);
            ArrayList<ArrayList<Vector2>> holes = finalShape.getHolesPoints(options.curveSegments);

            // The outer contour is made clockwise. Only when it had to be reversed are the holes
            // checked, and any clockwise hole is reversed; holes of an already clockwise contour
            // are left as given.
            if (!ShapeUtils.isClockwise(vertices)) {
                Collections.reverse(vertices);
                for (int h = 0; h < holes.size(); h++) {
                    ArrayList<Vector2> hole = holes.get(h);
                    if (ShapeUtils.isClockwise(hole)) {
                        Collections.reverse(hole);
                    }
                }
            }

            ShapeUtils.removeDuplicateEndPoints(vertices);
            int faceVertexCount = vertices.size();
            int[] holeIndices = new int[holes.size()];

            // The contour is copied first because vertices and faceOutVertices are the same list
            // and end up holding the contour followed by every hole, so later vertices.size()
            // counts hole points too.
            final ArrayList<Vector2> contour = new ArrayList<>(vertices);
            final ArrayList<Vector2> faceOutVertices = vertices;

            for (int h = 0; h < holes.size(); h++) {
                ArrayList<Vector2> hole = holes.get(h);
                ShapeUtils.removeDuplicateEndPoints(hole);
                // Records each hole's start offset in the combined list. For example, a 4-point
                // contour and a 3-point hole give holeIndices = [4] and 7 points in all.
                holeIndices[h] = faceVertexCount;
                faceVertexCount += hole.size();
                faceOutVertices.addAll(hole);
            }
            // Earcut returns index triples into the combined list. Each extruded ring stores its
            // points in the same order, so the same indices address the matching point in any
            // ring.
            int[][] faceIndices = Earcut.triangulate(faceOutVertices, holeIndices);

            options.uvScale = null;

            if (options.useUVs) {
                Box2 box = new Box2().setFromPoints(faceOutVertices);
                Vector2 size = box.getSize();
                // The 1/depth term is read only by the side-wall UVs; the flat branch uses just x
                // and y.
                options.uvScale = new Vector3(
                        1f / size.x,
                        1f / size.y,
                        1f / options.depth);
            }

            // A positive depth extrudes; a depth of zero or less takes the flat branch below.
            if (options.depth > 0) {
                ArrayList<Vector2> contourBevels = new ArrayList<>();
                // For point i, j is the previous and k the next neighbour, wrapping at both ends.
                // With 4 points, i = 0 uses j = 3 and k = 1, and i = 3 uses j = 2 and k = 0.
                for (int i = 0, il = contour.size(), j = il - 1, k = i + 1; i < il; i++, j++, k++) {
                    if (j == il) j = 0;
                    if (k == il) k = 0;
                    contourBevels.add(getBevelVec(contour.get(i), contour.get(j), contour.get(k)));
                }
                ArrayList<ArrayList<Vector2>> holeBevels = new ArrayList<>();
                // allBevels follows the same contour-then-holes order as vertices, so
                // allBevels.get(i) pairs with vertices.get(i).
                ArrayList<Vector2> allBevels = new ArrayList<>(contourBevels);
                for (ArrayList<Vector2> hole : holes) {
                    ArrayList<Vector2> bevels = new ArrayList<>();
                    for (int i = 0, il = hole.size(), j = il - 1, k = i + 1; i < il; i++, j++, k++) {
                        if (j == il) j = 0;
                        if (k == il) k = 0;
                        bevels.add(getBevelVec(hole.get(i), hole.get(j), hole.get(k)));
                    }
                    holeBevels.add(bevels);
                    allBevels.addAll(bevels);
                }

                // Top fill
                for (int b = 0; b < options.bevelSegments; b++) {
                    // At b = 0 a ring sits at z = -bevelSize and is shifted by bevelOffset. As b
                    // grows, z shrinks along a cosine and the shift grows along a sine, so the
                    // rings curve toward the z = 0 ring.
                    float t = (float) b / options.bevelSegments;
                    float z = (float) (options.bevelSize * Math.cos(t * Mathf.HALF_PI));
                    float shrinkBy = (float) (options.bevelSize * Math.sin(t * Mathf.HALF_PI) + options.bevelOffset);

                    // Each ring writes contour points then hole points, giving it the same count
                    // and order as vertices.
                    for (int i = 0; i < contour.size(); i++) {
                        final Vector2 vert = scalePt2(contour.get(i), contourBevels.get(i), shrinkBy);
                        inVertices.add(vert.x, vert.y, -z);
                    }

                    // cheat by adding existing holes using only shrinkBy and b to vertices
                    for (int h = 0; h < holes.size(); h++) {
                        ArrayList<Vector2> hole = holes.get(h);
                        ArrayList<Vector2> ahole = holeBevels.get(h);

                        for (int i = 0; i < hole.size(); i++) {
                            final Vector2 vert = scalePt2(hole.get(i), ahole.get(i), shrinkBy);
                            inVertices.add(vert.x, vert.y, -z);
                        }
                    }
                }

                // top
                float bs = options.bevelSize + options.bevelOffset;
                for (int i = 0; i < vertices.size(); i++) {
                    final Vector2 vert = options.bevelSegments > 0 ? scalePt2(vertices.get(i), allBevels.get(i), bs) : vertices.get(i);
                    inVertices.add(vert.x, vert.y, 0);
                }

                // bottom
                for (int i = 0; i < vertices.size(); i++) {
                    final Vector2 vert = options.bevelSegments > 0 ? scalePt2(vertices.get(i), allBevels.get(i), bs) : vertices.get(i);
                    inVertices.add(vert.x, vert.y, options.depth);
                }

                // bottom fill
                for (int b = options.bevelSegments - 1; b >= 0; b--) {
                    float t = (float) b / options.bevelSegments;
                    float z = (float) (options.bevelSize * Math.cos(t * Mathf.HALF_PI));
                    float shrinkBy = (float) (options.bevelSize * Math.sin(t * Mathf.HALF_PI) + options.bevelOffset);

                    for (int i = 0; i < contour.size(); i++) {
                        final Vector2 vert = scalePt2(contour.get(i), contourBevels.get(i), shrinkBy);
                        inVertices.add(vert.x, vert.y, options.depth + z);
                    }

                    // cheat by adding existing holes using only shrinkBy and b to vertices
                    for (int h = 0; h < holes.size(); h++) {
                        ArrayList<Vector2> hole = holes.get(h);
                        ArrayList<Vector2> ahole = holeBevels.get(h);

                        for (int i = 0; i < hole.size(); i++) {
                            final Vector2 vert = scalePt2(hole.get(i), ahole.get(i), shrinkBy);
                            inVertices.add(vert.x, vert.y, options.depth + z);
                        }
                    }
                }
                // vertices.size() (contour plus holes) is the stride between consecutive rings in
                // inVertices.
                buildTopBottomFaces(faceIndices, vertices.size());
                buildSideFaces(contour, holes, vertices.size());
            } else {
                // For a flat shape, triangles go straight to the output at z = 0 with their index
                // order reversed, the same winding the front cap uses, and each vertex gets group
                // groupOffset.
                for (int[] face : faceIndices) {
                    final Vector2 a = vertices.get(face[2]);
                    final Vector2 b = vertices.get(face[1]);
                    final Vector2 c = vertices.get(face[0]);
                    outVertices.add(a.x, a.y, 0);
                    outVertices.add(b.x, b.y, 0);
                    outVertices.add(c.x, c.y, 0);
                    if (options.useUVs) {
                        outUVs.add(a.x * options.uvScale.x, a.y * options.uvScale.y);
                        outUVs.add(b.x * options.uvScale.x, b.y * options.uvScale.y);
                        outUVs.add(c.x * options.uvScale.x, c.y * options.uvScale.y);
                    }
                    if (options.useVertexGroups) {
                        outGroups.add(options.groupOffset, options.groupOffset, options.groupOffset);
                    }
                }
            }
        }

        /**
         * Caps reuse the Earcut triangles. The front cap uses the first ring with reversed winding
         * and the back cap uses the last ring with the original winding, so the two caps face
         * opposite ways.
         */
        private void buildTopBottomFaces(int[][] faceIndices, int faceVertexCount) {
            if (options.capFill == CapFill.BOTH || options.capFill == CapFill.TOP) {
                for (int[] face : faceIndices) {
                    addFace3(face[2], face[1], face[0]);
                }
            }
            if (options.capFill == CapFill.BOTH || options.capFill == CapFill.BOTTOM) {
                if (options.bevelSegments > 0) {
                    // Moves the offset to the last ring. For example, 7 points and 2 bevel
                    // segments give 6 rings and an offset of 7 * 5 = 35; with no bevel the offset
                    // is one ring.
                    faceVertexCount *= options.bevelSegments * 2 + 1;
                }
                for (int[] face : faceIndices) {
                    addFace3(face[0] + faceVertexCount, face[1] + faceVertexCount, face[2] + faceVertexCount);
                }
            }
        }

        /**
         * Contour walls start at ring offset 0, and each hole's walls start after all earlier
         * contour and hole points, matching where those points sit in every ring.
         */
        private void buildSideFaces(ArrayList<Vector2> contour, ArrayList<ArrayList<Vector2>> holes, int faceVertexCount) {
            buildSideWalls(contour, 0, faceVertexCount);
            int sidewallPt = contour.size();
            for (ArrayList<Vector2> hole : holes) {
                buildSideWalls(hole, sidewallPt, faceVertexCount);
                sidewallPt += hole.size();
            }
        }

        /**
         * Returns pt moved by size times vec, computed on a clone of vec so the stored bevel
         * vector is not scaled.
         */
        private Vector2 scalePt2(Vector2 pt, Vector2 vec, float size) {
            return vec.clone().multiply(size).add(pt);
        }

        /**
         * For each edge from point i back to i - 1 (point 0 pairs with the last point), adds one
         * quad per gap between consecutive rings, 2 * bevelSegments + 1 quads in all.
         */
        private void buildSideWalls(ArrayList<Vector2> contour, int shapeStartIndex, int faceVertexCount) {
            for (int i = contour.size() - 1; i >= 0; i--) {
                int j = i;
                int k = i - 1;
                if (k < 0) k = contour.size() - 1;
                for (int s = 0, sl = (options.bevelSegments * 2) + 1; s < sl; s++) {
                    // slen1 and slen2 are the starts of rings s and s + 1. With 7 points per ring,
                    // s = 0, shapeStartIndex 0 and j = 2 give a = 2, b = 1, c = 8 and d = 9.
                    int slen1 = faceVertexCount * s;
                    int slen2 = faceVertexCount * (s + 1);
                    int a = shapeStartIndex + j + slen1;
                    int b = shapeStartIndex + k + slen1;
                    int c = shapeStartIndex + k + slen2;
                    int d = shapeStartIndex + j + slen2;
                    addFace4(a, b, c, d);
                }
            }
        }

        /**
         * index counts ring points, so that point's x, y and z sit at 3 * index onwards in
         * inVertices.
         */
        private void addVertex(int index) {
            outVertices.add(inVertices.get(index * 3),
                    inVertices.get(index * 3 + 1),
                    inVertices.get(index * 3 + 2));
        }

        /**
         * UVs are computed from the three positions just appended, which are the last three in
         * outVertices. One group value is added per vertex.
         */
        private void addFace3(int a, int b, int c) {
            addVertex(a);
            addVertex(b);
            addVertex(c);
            if (options.useUVs) {
                int i = outVertices.size() / 3;
                generateTopUV(outVertices, i - 3, i - 2, i - 1, options.uvScale, outUVs);
            }
            if (options.useVertexGroups) {
                outGroups.add(options.groupOffset, options.groupOffset, options.groupOffset);
            }
        }

        /**
         * Splits the quad into triangles a,b,d and b,c,d. The UV call passes output vertices i-6
         * (a), i-3 (b), i-2 (c) and i-1 (d), and all six vertices get group groupOffset + 1.
         */
        private void addFace4(int a, int b, int c, int d) {
            addVertex(a);
            addVertex(b);
            addVertex(d);

            addVertex(b);
            addVertex(c);
            addVertex(d);

            if (options.useUVs) {
                int i = outVertices.size() / 3;
                generateSideWallUV(outVertices, i - 6, i - 3, i - 2, i - 1, options.uvScale, outUVs);
            }
            if (options.useVertexGroups) {
                outGroups.addAll(
                        options.groupOffset + 1,
                        options.groupOffset + 1,
                        options.groupOffset + 1,
                        options.groupOffset + 1,
                        options.groupOffset + 1,
                        options.groupOffset + 1);
            }
        }

        /**
         * Calculate a vector of the bevel.
         */
        private static Vector2 getBevelVec(Vector2 inPt, Vector2 inPrev, Vector2 inNext) {
            // offsets the edges before and after inPt to the left by 1 unit and
            // returns the vector from inPt to the intersection of the two offset lines

            float v_trans_x, v_trans_y;
            float shrink_by;

            // v_prev is the incoming edge and v_next the outgoing one. Their cross product,
            // collinear0, is near zero when the two edges are parallel.
            final float v_prev_x = inPt.x - inPrev.x;
            final float v_prev_y = inPt.y - inPrev.y;
            final float v_next_x = inNext.x - inPt.x;
            final float v_next_y = inNext.y - inPt.y;
            float v_prev_lensq = (v_prev_x * v_prev_x + v_prev_y * v_prev_y);

            // check for collinear edges
            final float collinear0 = (v_prev_x * v_next_y - v_prev_y * v_next_x);

            if (Math.abs(collinear0) > 0.00001f) {
                // not collinear.

                // length of vectors for normalizing.

                final float v_prev_len = (float) Math.sqrt(v_prev_lensq);
                final float v_next_len = (float) Math.sqrt(v_next_x * v_next_x + v_next_y * v_next_y);

                // shift adjacent points by unit vectors to the left.

                final float ptPrevShift_x = (inPrev.x - v_prev_y / v_prev_len);
                final float ptPrevShift_y = (inPrev.y + v_prev_x / v_prev_len);

                // (-y, x) divided by the length is each edge's unit left normal. Shifting a
                // neighbour by it gives one point on that edge's offset line.
                final float ptNextShift_x = (inNext.x - v_next_y / v_next_len);
                final float ptNextShift_y = (inNext.y + v_next_x / v_next_len);

                // scaling factor for v_prev to intersection point.

                final float sf = ((ptNextShift_x - ptPrevShift_x) * v_next_y - (ptNextShift_y - ptPrevShift_y) * v_next_x) /
                        (v_prev_x * v_next_y - v_prev_y * v_next_x);

                // vector from inPt to intersection point.

                v_trans_x = (ptPrevShift_x + v_prev_x * sf - inPt.x);
                // Example: inPrev (0,0), inPt (1,0) and inNext (1,1) give both shifted points
                // (0,1), sf = 0 and a result of (-1,1), whose length is √2 at this right-angle
                // corner.
                v_trans_y = (ptPrevShift_y + v_prev_y * sf - inPt.y);

                // Don't normalize!, otherwise sharp corners become ugly.
                return new Vector2(v_trans_x, v_trans_y);
            } else {
                // handle special case of collinear edges

                boolean direction_eq = false; // assumes: opposite

                // For parallel edges, direction_eq is true when both x parts are clearly positive.
                // When v_prev's x is not clearly positive, it is true if both x parts are clearly
                // negative or the y signs match.
                if (v_prev_x > 0.00001f) {
                    if (v_next_x > 0.00001f) {
                        direction_eq = true;
                    }
                } else {
                    if (v_prev_x < -0.00001f && v_next_x < -0.00001f || Mathf.sign(v_prev_y) == Mathf.sign(v_next_y)) {
                        direction_eq = true;
                    }
                }

                if (direction_eq) {
                    // Same direction: the left normal of v_prev, divided below by its length,
                    // gives a unit vector. For example, v_prev (2,0) gives (0,1).
                    v_trans_x = -v_prev_y;
                    v_trans_y = v_prev_x;
                    shrink_by = (float) Math.sqrt(v_prev_lensq);
                } else {
                    // The edge turns straight back: the vector runs along v_prev and is divided by
                    // length/√2, giving length √2. For example, (2,0) becomes about (1.414,0).
                    v_trans_x = v_prev_x;
                    v_trans_y = v_prev_y;
                    shrink_by = (float) Math.sqrt(v_prev_lensq / 2f);
                }
            }

            return new Vector2(v_trans_x / shrink_by, v_trans_y / shrink_by);
        }

        /**
         * Planar mapping of three output vertices: u = x * uvScale.x and v = y * uvScale.y, with z
         * ignored.
         */
        private static void generateTopUV(FloatList attrArray, int ia, int ib, int ic, Vector3 uvScale, FloatList uvArray) {
            float a_x = attrArray.get(ia * 3) * uvScale.x;
            float a_y = attrArray.get(ia * 3 + 1) * uvScale.y;
            float b_x = attrArray.get(ib * 3) * uvScale.x;
            float b_y = attrArray.get(ib * 3 + 1) * uvScale.y;
            float c_x = attrArray.get(ic * 3) * uvScale.x;
            float c_y = attrArray.get(ic * 3 + 1) * uvScale.y;

            uvArray.add(a_x, a_y);
            uvArray.add(b_x, b_y);
            uvArray.add(c_x, c_y);
        }

        /**
         * u comes from x when edge a-b changes more in x than in y, otherwise from y, and v is 1 -
         * z * uvScale.z. Six UVs are written in addFace4's vertex order a,b,d,b,c,d.
         */
        private static void generateSideWallUV(FloatList attrArray, int ia, int ib, int ic, int id, Vector3 uvScale, FloatList uvArray) {
            float a_x = attrArray.get(ia * 3) * uvScale.x;
            float a_y = attrArray.get(ia * 3 + 1) * uvScale.y;
            float a_z = attrArray.get(ia * 3 + 2) * uvScale.z;
            float b_x = attrArray.get(ib * 3) * uvScale.x;
            float b_y = attrArray.get(ib * 3 + 1) * uvScale.y;
            float b_z = attrArray.get(ib * 3 + 2) * uvScale.z;
            float c_x = attrArray.get(ic * 3) * uvScale.x;
            float c_y = attrArray.get(ic * 3 + 1) * uvScale.y;
            float c_z = attrArray.get(ic * 3 + 2) * uvScale.z;
            float d_x = attrArray.get(id * 3) * uvScale.x;
            float d_y = attrArray.get(id * 3 + 1) * uvScale.y;
            float d_z = attrArray.get(id * 3 + 2) * uvScale.z;

            if (Math.abs(a_y - b_y) < Math.abs(a_x - b_x)) {
                uvArray.add(a_x, 1 - a_z);
                uvArray.add(b_x, 1 - b_z);
                uvArray.add(d_x, 1 - d_z);

                uvArray.add(b_x, 1 - b_z);
                uvArray.add(c_x, 1 - c_z);
                uvArray.add(d_x, 1 - d_z);
            } else {
                uvArray.add(a_y, 1 - a_z);
                uvArray.add(b_y, 1 - b_z);
                uvArray.add(d_y, 1 - d_z);

                uvArray.add(b_y, 1 - b_z);
                uvArray.add(c_y, 1 - c_z);
                uvArray.add(d_y, 1 - d_z);
            }
        }

    }

}
