/*
 * Geometric helpers for a single 3D triangle: static methods take the vertices as separate Vector3
 * arguments and write results into caller-supplied targets, and a Triangle instance holds its own
 * three vertices and forwards to those static methods. The static methods share three class-wide
 * scratch vectors, and every static method that touches them directly is static synchronized, so
 * they run under the Triangle class lock. The intersection test first rejects triangles by plane
 * side, then compares intervals on the line where the two planes meet, and for coplanar input
 * checks edge crossings and point containment. Results are written in place, and the target is
 * usually returned for chaining.
 */
package com.pelmerio.bricks3dengine.math;

import com.pelmerio.bricks3dengine.geometries.Geometry;


public class Triangle implements com.pelmerio.bricks3dengine.core.Cloneable<Triangle> {
    /**
     * The vertices are final, so every setter and transform changes them in place rather than
     * replacing them.
     */
    public final Vector3 vA = new Vector3();
    public final Vector3 vB = new Vector3();
    public final Vector3 vC = new Vector3();
    /**
     * Cached normal, allocated lazily by computeNormal() or getNormal() and cloned by copy; null
     * until then.
     */
    private Vector3 normal;
    private Object tag;

    /**
     * Scratch vectors shared by all callers and used only inside static synchronized methods.
     * Nested calls still overwrite them: computeNormal writes tmpVector3, and containsPoint writes
     * all three.
     */
    private static final Vector3 tmpVector1 = new Vector3();
    private static final Vector3 tmpVector2 = new Vector3();
    private static final Vector3 tmpVector3 = new Vector3();

    public static synchronized void closestPointToPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 target) {
        closestPointToPoint(point, a, b, c, target, null);
    }

    /**
     * Writes the point of triangle abc closest to the given point into target and, if given, its barycentric
     * coordinates into barycentric.
     */
    public static synchronized void closestPointToPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 target, Vector3 barycentric) {
        // Voronoi regions are tested in this order: vertex a, vertex b, edge ab, vertex c, edge
        // ac, edge bc, then the interior, and each early return is the exact answer for its
        // region. vector1 and vector2 hold the edges ab and ac throughout, while vector3 is reused
        // as point minus a, then b, then c.
        Vector3 vector1 = tmpVector1;
        vector1.subVectors(b, a);

        Vector3 vector2 = tmpVector2;
        vector2.subVectors(c, a);

        Vector3 vector3 = tmpVector3;
        vector3.subVectors(point, a);

        float d1 = vector1.dot(vector3);
        float d2 = vector2.dot(vector3);

        // Both projections are non-positive, so the point lies behind a along ab and ac and a is
        // closest. With a=(0,0,0), b=(1,0,0), c=(0,1,0) and point (-1,-1,0), d1=d2=-1.
        if (d1 <= 0 && d2 <= 0) {
            target.copy(a);

            if (barycentric != null) {
                barycentric.set(1, 0, 0);
            }

            return;
        }

        vector3.subVectors(point, b);

        float d3 = vector1.dot(vector3);
        float d4 = vector2.dot(vector3);

        if (d3 >= 0 && d4 <= d3) {
            target.copy(b);

            if (barycentric != null) {
                barycentric.set(0, 1, 0);
            }

            return;
        }

        // vc is the unnormalised barycentric weight of c. When it is non-positive and the point
        // projects between a and b, the answer lies on ab at the fraction v=d1/(d1-d3).
        float vc = d1 * d4 - d3 * d2;

        if (vc <= 0 && d1 >= 0 && d3 <= 0) {
            float v = d1 / (d1 - d3);
            target.copy(a).multiplyAdd(v, vector1);

            if (barycentric != null) {
                barycentric.set(1 - v, v, 0);
            }

            return;
        }

        vector3.subVectors(point, c);

        float d5 = vector1.dot(vector3);
        float d6 = vector2.dot(vector3);

        if (d6 >= 0 && d5 <= d6) {
            target.copy(c);

            if (barycentric != null) {
                barycentric.set(0, 0, 1);
            }

            return;
        }

        // vb plays the same role for edge ac, with w the fraction along a to c.
        float vb = d5 * d2 - d1 * d6;

        if (vb <= 0 && d2 >= 0 && d6 <= 0) {
            float w = d2 / (d2 - d6);
            target.copy(a).multiplyAdd(w, vector2);

            if (barycentric != null) {
                barycentric.set(1 - w, 0, w);
            }

            return;
        }

        // va handles edge bc, and vector3 is reused for c minus b because point minus c is no
        // longer needed. w is the fraction from b toward c.
        float va = d3 * d6 - d5 * d4;

        if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0) {
            vector3.subVectors(c, b);
            float w = (d4 - d3) / ((d4 - d3) + (d5 - d6));
            target.copy(b).multiplyAdd(w, vector3);

            if (barycentric != null) {
                barycentric.set(0, 1 - w, w);
            }

            return;
        }

        // In the interior the weights are normalised by their sum. For the triangle above and
        // point (0.25,0.25,5), va=0.5 and vb=vc=0.25, so v=w=0.25, the target is (0.25,0.25,0) and
        // the barycentric result is (0.5,0.25,0.25).
        float denom = 1 / (va + vb + vc);
        float v = vb * denom;
        float w = vc * denom;

        target.copy(a).multiplyAdd(v, vector1).multiplyAdd(w, vector2);

        if (barycentric != null) {
            barycentric.set(1 - v - w, v, w);
        }
    }

    /**
     * The point comes first and the triangle after it. u and v are the weights of c and b scaled
     * by the determinant dot00*dot11-dot01², and the strict final test puts points on edge bc
     * outside, while points on ab or ac pass. A degenerate triangle has a zero determinant and
     * never contains anything.
     */
    public static synchronized boolean containsPoint(Vector3 point, Vector3 a, Vector3 b, Vector3 c) {
        Vector3 v0 = tmpVector1;
        c.sub(a, v0);

        Vector3 v1 = tmpVector2;
        b.sub(a, v1);

        Vector3 v2 = tmpVector3;
        point.sub(a, v2);

        float dot00 = v0.dot(v0);
        float dot01 = v0.dot(v1);
        float dot02 = v0.dot(v2);
        float dot11 = v1.dot(v1);
        float dot12 = v1.dot(v2);

        float u = dot11 * dot02 - dot01 * dot12;

        if (u < 0) {
            return false;
        }

        float v = dot00 * dot12 - dot01 * dot02;

        if (v < 0) {
            return false;
        }

        return u + v < dot00 * dot11 - dot01 * dot01;
    }

    /**
     * The normal is (vC-vB)×(vA-vB), so a,b,c counter-clockwise in the xy-plane gives +z. The
     * second operand lives in tmpVector3, so the target must not be tmpVector3.
     */
    public static synchronized Vector3 computeNormal(Vector3 vA, Vector3 vB, Vector3 vC, Vector3 target, boolean normalized) {
        target.subVectors(vC, vB).cross(tmpVector3.subVectors(vA, vB));
        return normalized ? target.normalize() : target;
    }

    public static synchronized Vector3 computeNormal(Vector3 vA, Vector3 vB, Vector3 vC, Vector3 target) {
        return computeNormal(vA, vB, vC, target, true);
    }

    public static synchronized Vector3 computeNormal(Vector3 vA, Vector3 vB, Vector3 vC) {
        return computeNormal(vA, vB, vC, new Vector3(), true);
    }

    /**
     * Half the cross product length. For (0,0,0), (1,0,0), (0,1,0) the cross product is (0,0,1),
     * giving 0.5.
     */
    public static synchronized float area(Vector3 vA, Vector3 vB, Vector3 vC) {
        return tmpVector1.subVectors(vA, vB).cross(tmpVector2.subVectors(vA, vC)).length() * .5f;
    }

    /**
     * The centroid: the vertex sum times the float nearest one third.
     */
    public static synchronized Vector3 midpoint(Vector3 vA, Vector3 vB, Vector3 vC, Vector3 target) {
        return target.addVectors(vA, vB).add(vC).multiply(0.33333334f);
    }

    public static synchronized Vector3 midpoint(Vector3 vA, Vector3 vB, Vector3 vC) {
        return midpoint(vA, vB, vC, new Vector3());
    }

    /**
     * The result is written as x for a, y for b and z for c. For point=b this yields (0,1,0), and
     * a degenerate triangle makes the determinant zero, so float division gives infinite or NaN
     * weights.
     */
    public static synchronized void barycentricCoordinates(Vector3 point, Vector3 a, Vector3 b, Vector3 c, Vector3 target) {
        Vector3 vector1 = tmpVector1;
        vector1.subVectors(b, a);

        Vector3 vector2 = tmpVector2;
        vector2.subVectors(c, a);

        Vector3 vector3 = tmpVector3;
        vector3.subVectors(point, a);

        float d00 = vector1.dot(vector1);
        float d01 = vector1.dot(vector2);
        float d11 = vector2.dot(vector2);
        float d20 = vector3.dot(vector1);
        float d21 = vector3.dot(vector2);

        float d = 1 / (d00 * d11 - d01 * d01);

        target.y = (d11 * d20 - d01 * d21) * d;
        target.z = (d00 * d21 - d01 * d20) * d;
        target.x = 1 - target.y - target.z;
    }

    /**
     * Planar variant giving weights of (x,y) for the three corners in x, y and z. It uses no
     * scratch vectors and takes no lock. For (x,y)=(x3,y3) it gives 0,0,1.
     */
    public static void barycentricWeights(float x, float y, float x1, float y1, float x2, float y2, float x3, float y3, Vector3 target) {
        float invDom = 1 / ((y2 - y3) * (x1 - x3) + (y1 - y3) * (x3 - x2));

        target.x = ((y2 - y3) * (x - x3) + (x3 - x2) * (y - y3)) * invDom;
        target.y = ((y3 - y1) * (x - x3) + (x1 - x3) * (y - y3)) * invDom;
        target.z = 1 - target.x - target.y;
    }

    /**
     * Signed volume of the tetrahedron formed with the origin, whose sign follows the winding. For
     * (1,0,0), (0,1,0), (0,0,1) it is 1/6.
     */
    public static synchronized float signedVolume(Vector3 p1, Vector3 p2, Vector3 p3) {
        return p1.dot(tmpVector1.crossVectors(p2, p3)) / 6;
    }

    public boolean isLinkedWith(Triangle triangle) {
        return isLinkedWith(triangle, 1e-5f);
    }

    /**
     * True when any vertex of this triangle lies within tolerance of any vertex of the other,
     * checking all nine pairs regardless of vertex order.
     */
    public boolean isLinkedWith(Triangle triangle, float tolerance) {
        return vA.isAlmostEquals(triangle.vA, tolerance) ||
                vB.isAlmostEquals(triangle.vA, tolerance) ||
                vC.isAlmostEquals(triangle.vA, tolerance) ||
                vA.isAlmostEquals(triangle.vB, tolerance) ||
                vB.isAlmostEquals(triangle.vB, tolerance) ||
                vC.isAlmostEquals(triangle.vB, tolerance) ||
                vA.isAlmostEquals(triangle.vC, tolerance) ||
                vB.isAlmostEquals(triangle.vC, tolerance) ||
                vC.isAlmostEquals(triangle.vC, tolerance);
    }

    /**
     * Reads nine consecutive floats from index, three each for vA, vB and vC.
     */
    public Triangle setFromArray(float[] array, int index) {
        vA.fromArray(array, index);
        vB.fromArray(array, index + 3);
        vC.fromArray(array, index + 6);

        return this;
    }

    /**
     * indices holds vertex numbers, and each is multiplied by 3 to get a float offset. If
     * indices[index] is 4, vA is read from array[12..14].
     */
    public Triangle setFromArray(float[] array, short[] indices, int index) {
        vA.fromArray(array, indices[index] * 3);
        vB.fromArray(array, indices[index + 1] * 3);
        vC.fromArray(array, indices[index + 2] * 3);

        return this;
    }

    @Override
    public Triangle clone() {
        return new Triangle().copy(this);
    }

    @Override
    public Triangle copy(Triangle val) {
        // The tag is not copied. The normal is cloned rather than shared, and when val has none
        // this triangle keeps its previous normal.
        vA.copy(val.vA);
        vB.copy(val.vB);
        vC.copy(val.vC);

        if (val.normal != null) {
            normal = val.normal.clone();
        }

        return this;
    }

    /**
     * Uses no scratch vectors, so unlike the no-argument overload it takes no lock.
     */
    public Vector3 midpoint(Vector3 target) {
        return target.addVectors(vA, vB).add(vC).multiply(0.33333334f);
    }

    public Vector3 midpoint() {
        return midpoint(vA, vB, vC, new Vector3());
    }

    public Vector3 computeNormal(Vector3 target) {
        return computeNormal(vA, vB, vC, target);
    }

    /**
     * Recomputes into the cached vector and returns that same object, so each call overwrites what
     * earlier callers hold.
     */
    public Vector3 computeNormal() {
        if (normal == null) {
            normal = new Vector3();
        }

        return computeNormal(normal);
    }

    /**
     * Returns the cache without recomputing, so after the vertices change it stays stale until
     * computeNormal() runs.
     */
    public Vector3 getNormal() {
        if (normal == null) {
            normal = new Vector3();
        }

        return normal;
    }

    public float area() {
        return area(vA, vB, vC);
    }

    public float signedVolume() {
        return signedVolume(vA, vB, vC);
    }

    /**
     * Indices 0 to 2 map to vA to vC, and any other index returns null.
     */
    public Vector3 get(int index) {
        if (index == 0) {
            return vA;
        } else if (index == 1) {
            return vB;
        } else if (index == 2) {
            return vC;
        }

        return null;
    }

    @Override
    public int hashCode() {
        // equals compares vertices within a tolerance, so no vertex-based hash can stay consistent with it
        return Triangle.class.hashCode();
    }

    /**
     * Only the vertices are transformed; the cached normal is left as it was.
     */
    public Triangle applyMatrix4(float[] m) {
        vA.applyMatrix4(m);
        vB.applyMatrix4(m);
        vC.applyMatrix4(m);

        return this;
    }

    /**
     * The geometry gets the nine floats from toArray and derives its normals itself.
     */
    public Geometry toGeometry() {
        Geometry geometry = new Geometry();
        geometry.setVertices(toArray());
        geometry.computeVertexNormals();

        return geometry;
    }

    public float[] toArray() {
        return new float[]{
                vA.x, vA.y, vA.z,
                vB.x, vB.y, vB.z,
                vC.x, vC.y, vC.z
        };
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object object) {
        tag = object;
    }

    /**
     * Compares vertices pairwise in order, so the same triangle with rotated vertices is unequal.
     * A non-Triangle falls to Object.equals, which is identity and thus false.
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Triangle) {
            Triangle triangle = (Triangle) object;
            return vA.isAlmostEquals(triangle.vA) && vB.isAlmostEquals(triangle.vB) && vC.isAlmostEquals(triangle.vC);
        }

        return super.equals(object);
    }

    /**
     * Returns three new Line3 objects: a to b, b to c and c to a.
     */
    public Line3[] edges() {
        return new Line3[]{
                new Line3(vA, vB, false),
                new Line3(vB, vC, false),
                new Line3(vC, vA, false)
        };
    }

    public boolean intersects(Triangle other) {
        return intersects(other, 1e-5f);
    }

    public boolean intersects(Triangle other, float tolerance) {
        return Triangle.intersects(vA, vB, vC, other.vA, other.vB, other.vC, tolerance);
    }

    public static synchronized boolean intersects(Vector3 t1a, Vector3 t1b, Vector3 t1c, Vector3 t2a, Vector3 t2b, Vector3 t2c) {
        return Triangle.intersects(t1a, t1b, t1c, t2a, t2b, t2c, 1e-5f);
    }

    /**
     * Rejects triangles lying entirely on one side of the other's plane, then compares the intervals both triangles
     * cover on the line where their planes meet.
     */
    public static synchronized boolean intersects(Vector3 t1a, Vector3 t1b, Vector3 t1c, Vector3 t2a, Vector3 t2b, Vector3 t2c, float tolerance) {
        // The normals are normalised, so dotA to dotF are signed distances and the tolerance uses
        // the vertices' length units. tmpVector3 becomes free only after both computeNormal calls.
        Vector3 triangle1Normal = computeNormal(t1a, t1b, t1c, tmpVector1);
        float triangle1Distance = -triangle1Normal.dot(t1a);

        Vector3 triangle2Normal = computeNormal(t2a, t2b, t2c, tmpVector2);
        float triangle2Distance = -triangle2Normal.dot(t2a);

        float dotA = triangle2Normal.dot(t1a) + triangle2Distance;
        float dotB = triangle2Normal.dot(t1b) + triangle2Distance;
        float dotC = triangle2Normal.dot(t1c) + triangle2Distance;

        // Snapping near-zero distances to exactly zero lets a vertex touching the plane count as
        // on it, so the same-side rejection below ignores it.
        if (Mathf.isAlmostZero(dotA, tolerance)) {
            dotA = 0;
        }
        if (Mathf.isAlmostZero(dotB, tolerance)) {
            dotB = 0;
        }
        if (Mathf.isAlmostZero(dotC, tolerance)) {
            dotC = 0;
        }

        if ((dotA > 0 && dotB > 0 && dotC > 0) || (dotA < 0 && dotB < 0 && dotC < 0)) {
            return false;
        }

        float dotD = triangle1Normal.dot(t2a) + triangle1Distance;
        float dotE = triangle1Normal.dot(t2b) + triangle1Distance;
        float dotF = triangle1Normal.dot(t2c) + triangle1Distance;

        if (Mathf.isAlmostZero(dotD, tolerance)) {
            dotD = 0;
        }
        if (Mathf.isAlmostZero(dotE, tolerance)) {
            dotE = 0;
        }
        if (Mathf.isAlmostZero(dotF, tolerance)) {
            dotF = 0;
        }

        if ((dotD > 0 && dotE > 0 && dotF > 0) || (dotD < 0 && dotE < 0 && dotF < 0)) {
            return false;
        }

        // If all three vertices of triangle 1 lie on plane 2, the triangles share a plane and the
        // interval method below cannot apply.
        if (dotA == 0 && dotB == 0 && dotC == 0) {
            return coplanarTriTriTest(t1a, t1b, t1c, t2a, t2b, t2c);
        }

        // Direction of the line where the planes meet. The dot product with each vertex gives a
        // scalar position along that line.
        Vector3 intersectLine = tmpVector3.crossVectors(triangle1Normal, triangle2Normal).normalize();
        float t1a1 = intersectLine.dot(t1a);
        float t1b1 = intersectLine.dot(t1b);
        float t1c1 = intersectLine.dot(t1c);
        float t2a1 = intersectLine.dot(t2a);
        float t2b1 = intersectLine.dot(t2b);
        float t2c1 = intersectLine.dot(t2c);
        float temp;

        // Move the vertex lying alone on its side of the other plane to the front
        if (Mathf.sign(dotA) == Mathf.sign(dotB)) {
            temp = t1c1;
            t1c1 = t1a1;
            t1a1 = temp;

            temp = dotA;
            dotA = dotB;
            dotB = dotC;
            dotC = temp;
        } else if (Mathf.sign(dotA) == Mathf.sign(dotC)) {
            temp = t1b1;
            t1b1 = t1a1;
            t1a1 = temp;
        } else {
            temp = dotA;
            dotA = dotB;
            dotB = temp;
        }

        if (Mathf.sign(dotD) == Mathf.sign(dotE)) {
            temp = t2c1;
            t2c1 = t2a1;
            t2a1 = temp;

            temp = dotD;
            dotD = dotF;
            dotF = temp;
        } else if (Mathf.sign(dotD) == Mathf.sign(dotF)) {
            temp = t2b1;
            t2b1 = t2a1;
            t2a1 = temp;

            temp = dotD;
            dotD = dotE;
            dotE = temp;
        }

        // Interpolates the projections at the points where each triangle's edges cross the other
        // plane, using ratios of signed distances; pt1c and pt2c do the same for triangle 2.
        float pt1 = (t1b1 - t1a1) * (dotB / (dotB - dotA)) + t1a1;
        float pt2 = t1a1 + (t1c1 - t1a1) * (dotB / (dotB - dotC));
        float pt1c = (t2b1 - t2a1) * (dotD / (dotD - dotE)) + t2a1;
        float pt2c = t2a1 + (t2c1 - t2a1) * (dotD / (dotD - dotF));

        // Sorts each interval low to high so the overlap test can compare endpoints directly.
        if (pt1 > pt2) {
            temp = pt1;
            pt1 = pt2;
            pt2 = temp;
        }

        if (pt1c > pt2c) {
            temp = pt1c;
            pt1c = pt2c;
            pt2c = temp;
        }

        // Endpoints are inclusive, so touching intervals count. For example, [0,2] and [1,3]
        // overlap because 2 lies in [1,3].
        return (pt1 >= pt1c && pt1 <= pt2c) ||
                (pt2 >= pt1c && pt2 <= pt2c) ||
                (pt1c >= pt1 && pt1c <= pt2) ||
                (pt2c >= pt1 && pt2c <= pt2);
    }

    /**
     * One vertex per triangle is enough for containment: with no edge crossings, a triangle inside
     * the other has every vertex inside.
     */
    private static boolean coplanarTriTriTest(Vector3 t1a, Vector3 t1b, Vector3 t1c, Vector3 t2a, Vector3 t2b, Vector3 t2c) {
        return edgeAgainstTriEdges(t1a, t1b, t2a, t2b, t2c) ||
                edgeAgainstTriEdges(t1b, t1c, t2a, t2b, t2c) ||
                edgeAgainstTriEdges(t1c, t1a, t2a, t2b, t2c) ||
                containsPoint(t1a, t2a, t2b, t2c) ||
                containsPoint(t2a, t1a, t1b, t1c);
    }

    /**
     * Counts any non-NaN result of Line3.intersectLine as a crossing between v0–v1 and one edge of
     * triangle t0,t1,t2.
     */
    private static boolean edgeAgainstTriEdges(Vector3 v0, Vector3 v1, Vector3 t0, Vector3 t1, Vector3 t2) {
        return !Float.isNaN(Line3.intersectLine(v0, v1, t0, t1)) ||
                !Float.isNaN(Line3.intersectLine(v0, v1, t1, t2)) ||
                !Float.isNaN(Line3.intersectLine(v0, v1, t2, t0));
    }
}
