/*
 * Decides whether two shapes overlap by running GJK on the Minkowski difference of their posed
 * support points. When built with EPA enabled and given a Result, it then grows the final
 * tetrahedron to measure penetration depth, normal and contact points. The Shape overload reorders
 * the pair so a convex shape comes first, splits concave and heightfield shapes into nearby
 * triangles through query, and runs the convex test on each pair until one overlaps. The convex
 * test calls init, then alternates getSupportPoint and updateDirection, which prune the shared
 * simplex and aim the next search. Shapes, poses, simplex and direction are instance fields, so
 * one instance runs one test at a time.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.core.Vector3Pool;
import com.pelmerio.bricks3dphysics.shapes.ConcaveShape;
import com.pelmerio.bricks3dphysics.shapes.ConvexShape;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;

import java.util.ArrayList;

public class GjkEpa {
    private ConvexShape shapeA;
    private ConvexShape shapeB;

    private Vector3 posA;
    private Vector3 posB;

    private Quaternion quatA;
    private Quaternion quatB;

    /**
     * Caps the GJK loop and, through the inner EPA class, the EPA loop too; as a byte it holds at
     * most 127.
     */
    private byte maxIterations = 20;
    /**
     * Count of live entries in simplex; the newest support point sits at index simplexDim - 1.
     */
    private byte simplexDim = 0;

    /**
     * Null unless the constructor asked for EPA; even then penetration data is filled only when a
     * Result is also supplied.
     */
    private final EPA epa;

    /**
     * EPA stops once a new support point lies less than this far beyond the nearest face.
     */
    private float epaTolerance = 0.001f;

    /**
     * Up to four pooled support points, kept in the order updateDirection needs for its windings;
     * EPA reads all four after a hit.
     */
    public final SupportPoint[] simplex = new SupportPoint[4];

    /**
     * Scratch lists that query fills with nearby triangles; every branch of the Shape overload
     * clears them before returning so the next call starts empty.
     */
    private final ArrayList<PolyhedronShape> trianglesA = new ArrayList<>();
    private final ArrayList<PolyhedronShape> trianglesB = new ArrayList<>();

    /**
     * Current search direction in world space, set first by init and then by updateDirection after
     * each new support point.
     */
    public final Vector3 direction = new Vector3();

    /**
     * Extra radius added to both shapes in getSupportPoint; with margins of 0.1 each shape's
     * support is pushed 0.1 outward, so the difference grows by 0.2 along the search direction.
     */
    private float margins = 0;

    /**
     * Supplies SupportPoint objects; points are freed when pruned from the simplex, after the GJK
     * loop, or at the end of EPA.
     */
    protected final Pool<SupportPoint> supportPointPool = new Pool<>(SupportPoint.class);

    public GjkEpa() {
        this(false);
    }

    /**
     * Passing true allocates the EPA helper; the no-argument constructor leaves it off.
     */
    public GjkEpa(boolean enabledEpa) {
        epa = enabledEpa ? new EPA() : null;
    }

    /**
     * Stores the shape and pose references read by the support and direction code and empties the
     * simplex; updateDirection with zero points then aims direction from posA toward posB, so init
     * must precede any getSupportPoint call.
     */
    public void init(ConvexShape shapeA, ConvexShape shapeB, Vector3 posA, Vector3 posB, Quaternion quatA, Quaternion quatB) {
        this.shapeA = shapeA;
        this.shapeB = shapeB;
        this.posA = posA;
        this.posB = posB;
        this.quatA = quatA;
        this.quatB = quatB;
        this.simplexDim = 0;
        updateDirection();
    }

    /**
     * Returns true as soon as one convex pair overlaps; a concave shape is queried for triangles
     * near the other shape, using the other shape's bounding radius as the search radius. Pairs
     * that match no branch return false.
     */
    public boolean testCollision(Shape shapeA, Shape shapeB, Vector3 posA, Vector3 posB, Quaternion quatA, Quaternion quatB) {
        // Shape, position and rotation are swapped together so each pose stays with its shape;
        // afterwards the branches can assume a convex shape is A and a heightfield paired with a
        // concave shape is B.
        if (shapeA instanceof ConcaveShape && shapeB instanceof ConvexShape
                || (shapeA instanceof HeightfieldShape && shapeB instanceof ConcaveShape)) {
            Shape tempShape = shapeA;
            shapeA = shapeB;
            shapeB = tempShape;

            Vector3 tempPosition = posA;
            posA = posB;
            posB = tempPosition;

            Quaternion tempQuaternion = quatA;
            quatA = quatB;
            quatB = tempQuaternion;
        }

        // Scratch point for query centres, returned to Vector3Pool after whichever branch ran.
        Vector3 tempPos = Vector3Pool.get();
        boolean hasCollision = false;

        if (shapeA instanceof ConvexShape && shapeB instanceof ConvexShape) {
            hasCollision = testCollision((ConvexShape) shapeA, (ConvexShape) shapeB, posA, posB, quatA, quatB);
        } else if (shapeA instanceof ConvexShape && shapeB instanceof ConcaveShape) {
            // The query works in B's local frame, so A's world position is first moved into it;
            // the returned triangles are then tested with B's pose.
            Transform.worldPointToLocal(posB, quatB, posA, tempPos);
            ((ConcaveShape) shapeB).query(tempPos, shapeA.boundingRadius, trianglesA);

            for (PolyhedronShape triangle : trianglesA) {
                if (testCollision((ConvexShape) shapeA, triangle, posA, posB, quatA, quatB)) {
                    hasCollision = true;
                    break;
                }
            }

            trianglesA.clear();
        } else if (shapeA instanceof ConcaveShape && shapeB instanceof HeightfieldShape) {
            Transform.worldPointToLocal(posB, quatB, posA, tempPos);
            ((HeightfieldShape) shapeB).query(tempPos, shapeA.boundingRadius, trianglesB);

            // For each heightfield triangle, the centre of the Box3 stored as its tag is carried
            // to world space by B's pose and then into A's local frame, and A's triangles near
            // that point are tested against it.
            triangleHeightfield:
            for (PolyhedronShape triangleB : trianglesB) {
                ((Box3) triangleB.getTag()).getCenter(tempPos);
                Transform.worldPointToLocal(posA, quatA, tempPos.transform(posB, quatB));

                ((ConcaveShape) shapeA).query(tempPos, triangleB.boundingRadius, trianglesA);

                for (PolyhedronShape triangleA : trianglesA) {
                    if (testCollision((ConvexShape) triangleA, triangleB, posA, posB, quatA, quatB)) {
                        hasCollision = true;
                        break triangleHeightfield;
                    }
                }

                // Emptied per heightfield triangle so the next query starts fresh; the labelled
                // break skips this, which the clears after the loop cover.
                trianglesA.clear();
            }

            trianglesA.clear();
            trianglesB.clear();
        } else if (shapeA instanceof ConcaveShape && shapeB instanceof ConcaveShape) {
            // Each concave shape is queried around the other's position with the other's bounding
            // radius, and every triangle pair is tried; n and m triangles mean up to n times m GJK
            // runs.
            Transform.worldPointToLocal(posB, quatB, posA, tempPos);
            ((ConcaveShape) shapeB).query(tempPos, shapeA.boundingRadius, trianglesB);

            Transform.worldPointToLocal(posA, quatA, posB, tempPos);
            ((ConcaveShape) shapeA).query(tempPos, shapeB.boundingRadius, trianglesA);

            triangleConcave:
            for (PolyhedronShape triangleA : trianglesA) {
                for (PolyhedronShape triangleB : trianglesB) {
                    if (testCollision((ConvexShape) triangleA, triangleB, posA, posB, quatA, quatB)) {
                        hasCollision = true;
                        break triangleConcave;
                    }
                }
            }

            trianglesA.clear();
            trianglesB.clear();
        }

        Vector3Pool.free(tempPos);
        return hasCollision;
    }

    public boolean testCollision(ConvexShape shapeA, ConvexShape shapeB, Vector3 posA, Vector3 posB, Quaternion quatA, Quaternion quatB) {
        return testCollision(shapeA, shapeB, posA, posB, quatA, quatB, null);
    }

    /**
     * Each iteration adds one support point; true comes only when updateDirection finds a
     * tetrahedron enclosing the origin, while a support point that fails to pass the origin along
     * the direction proves separation. If maxIterations pass with neither, the result is false.
     */
    public boolean testCollision(ConvexShape shapeA, ConvexShape shapeB, Vector3 posA, Vector3 posB, Quaternion quatA, Quaternion quatB, Result result) {
        init(shapeA, shapeB, posA, posB, quatA, quatB);

        boolean hasCollision = false;

        for (byte i = 0; i < maxIterations; i++) {
            SupportPoint supportPoint = getSupportPoint(direction);
            // The exit check below ignores the first point when a Result is given, so a distance
            // query always holds at least two points before it can stop.
            simplex[simplexDim++] = supportPoint;

            // Exit if we are certain that the origin is not contained by the Minkowski sum
            if (supportPoint.point.dot(direction) < 0 && (result == null || simplexDim > 1)) {
                // Before leaving, record the closest point of the current triangle to the origin
                if (simplexDim >= 3 && result != null) {
                    // With three or more points, the origin's closest point on the triangle of
                    // simplex[0..2] gives a separation estimate; when simplexDim is 4 the newest
                    // point is left out.
                    Vector3 closestPoint = Vector3Pool.get();
                    Vector3 barycentricCoords = Vector3Pool.get();

                    Triangle.closestPointToPoint(Vector3.zero, simplex[0].point, simplex[1].point,
                            simplex[2].point, closestPoint, barycentricCoords);
                    float distance = closestPoint.length();
                    // Check that the barycentric coordinates are valid and the distance is smaller
                    // than the current best result
                    if (!Float.isNaN(barycentricCoords.x) && distance < result.distance) {
                        // Result is not reset here, so result.distance acts as the best value
                        // across calls, such as across triangle pairs; hasHit marks that a
                        // distance was recorded, not an overlap.
                        result.hasHit = true;
                        // The normal points from the closest point back toward the origin; when
                        // the shapes touch and that point is zero, the direction from B's position
                        // to A's is used instead.
                        result.normal.copy(closestPoint).normalize().negate();
                        if (result.normal.isZero()) {
                            result.normal.subVectors(posB, posA).normalize().negate();
                        }
                        result.distance = distance;

                        // Blending each vertex's furthest points with the same weights maps the
                        // closest point back onto each shape; weights (0.5, 0.5, 0) give the
                        // midpoint of the first two vertices' points on A.
                        result.closestPointA.setZero();
                        result.closestPointA.multiplyAdd(barycentricCoords.x, simplex[0].furthestPointA);
                        result.closestPointA.multiplyAdd(barycentricCoords.y, simplex[1].furthestPointA);
                        result.closestPointA.multiplyAdd(barycentricCoords.z, simplex[2].furthestPointA);

                        result.closestPointB.setZero();
                        result.closestPointB.multiplyAdd(barycentricCoords.x, simplex[0].furthestPointB);
                        result.closestPointB.multiplyAdd(barycentricCoords.y, simplex[1].furthestPointB);
                        result.closestPointB.multiplyAdd(barycentricCoords.z, simplex[2].furthestPointB);
                    }

                    Vector3Pool.free(closestPoint)
                            .free(barycentricCoords);
                }
                break;
            }

            // True means the origin lies inside the four-point simplex; otherwise the simplex was
            // pruned and direction re-aimed.
            if (updateDirection()) {
                hasCollision = true;
                break;
            }
        }

        // EPA needs the full tetrahedron, which is still in simplex because the enclosing case
        // returns before trimming it.
        if (hasCollision && epa != null && result != null) {
            epa.run(result);
        }

        // Frees the points left after GJK and EPA; simplexDim itself is reset only by the next
        // init.
        for (int i = 0, l = simplexDim; i < l; i++) {
            supportPointPool.free(simplex[i]);
            simplex[i] = null;
        }

        return hasCollision;
    }

    /**
     * Returns a pooled point the caller must free: A's support along direction and B's along the
     * opposite, each found in its shape's local frame and moved back to world space, with point
     * holding their difference.
     */
    public SupportPoint getSupportPoint(Vector3 direction) {
        SupportPoint supportPoint = supportPointPool.get();

        Vector3 tempDirection = Vector3Pool.get();

        Transform.worldDirectionToLocal(quatA, direction, tempDirection);
        shapeA.getSupportPoint(tempDirection, supportPoint.furthestPointA);

        // B is searched along the opposite direction so that A minus B is furthest along
        // direction.
        Transform.worldDirectionToLocal(quatB, direction.negate(tempDirection), tempDirection);
        shapeB.getSupportPoint(tempDirection, supportPoint.furthestPointB);

        Vector3Pool.free(tempDirection);

        supportPoint.furthestPointA.transform(posA, quatA);
        supportPoint.furthestPointB.transform(posB, quatB);

        if (margins != 0) {
            Vector3 tempMargin = Vector3Pool.get().set(1, 1, 1);
            // A direction whose squared length is below this tiny threshold cannot be normalized,
            // so the margin offset falls back to (1, 1, 1) times margins.
            if (direction.lengthSq() >= 9.9999994e-11f) {
                tempMargin.copy(direction).normalize();
            }
            tempMargin.multiply(margins);
            supportPoint.furthestPointA.add(tempMargin);
            supportPoint.furthestPointB.sub(tempMargin);
            Vector3Pool.free(tempMargin);
        }

        supportPoint.point.subVectors(supportPoint.furthestPointA, supportPoint.furthestPointB);

        return supportPoint;
    }

    public byte getMaxIterations() {
        return maxIterations;
    }

    /**
     * The cast keeps the low eight bits, so only 0 to 127 are stored unchanged; the same cap
     * governs EPA.
     */
    public void setMaxIterations(int maxIterations) {
        this.maxIterations = (byte) maxIterations;
    }

    public float getEpaTolerance() {
        return epaTolerance;
    }

    public void setEpaTolerance(float epaTolerance) {
        this.epaTolerance = epaTolerance;
    }

    public byte getSimplexDim() {
        return simplexDim;
    }

    /**
     * Overwrites the live count without touching the array; init sets it back to 0.
     */
    public void setSimplexDim(byte simplexDim) {
        this.simplexDim = simplexDim;
    }

    public float getMargins() {
        return margins;
    }

    public void setMargins(float margins) {
        this.margins = margins;
    }

    /**
     * Prunes the simplex to the part nearest the origin and points direction toward the origin
     * from it; returns true only in the four-point case when no face has the origin more than 1e-5
     * outside it.
     */
    public boolean updateDirection() {
        // Tolerance for the tetrahedron test, separate from the margins field used in
        // getSupportPoint.
        final float margins = 0.00001f;

        switch (simplexDim) {
            case 0:
                // The first search runs from A's position toward B's.
                direction.subVectors(posB, posA);
                break;
            case 1:
                // With one point, the next search runs opposite the first direction.
                direction.negate();
                break;
            case 2: {
                // simplex[1] is the newest point; ao points from it to the origin and ab from it
                // to the older point.
                Vector3 ao = simplex[1].point.negate(Vector3Pool.get());
                Vector3 ab = Vector3Pool.get().subVectors(simplex[0].point, simplex[1].point);

                // A negative dot means the origin lies away from the older point; then simplex[1]
                // is freed, simplex[0] stays alone, and direction becomes the negated position of
                // the freed point.
                if (ab.dot(ao) < 0) {
                    direction.copy(ao);
                    supportPointPool.free(simplex[1]);
                    simplex[1] = null;
                    simplexDim = 1;
                } else {
                    // (ab × ao) × ab is perpendicular to the segment and leans toward the origin.
                    direction.crossVectors(ab, ao).cross(ab);

                    // Brute force normal calculation
                    if (direction.isZero()) {
                        // A zero cross means the origin is on the segment's line; for ab along x,
                        // (1 - |x|, 1 - |y|, 1 - |z|) gives (0, 1, 1), a direction off that line.
                        ab.normalize();
                        direction.set(1 - Math.abs(ab.x), 1 - Math.abs(ab.y), 1 - Math.abs(ab.z));
                    }
                }

                Vector3Pool.free(ao).free(ab);
                break;
            }
            case 3: {
                // a is the newest point; ac runs from a to b, ab from a to c, and abc is their
                // cross, the triangle's normal.
                SupportPoint a = simplex[2];
                SupportPoint b = simplex[1];
                SupportPoint c = simplex[0];

                Vector3 ao = a.point.negate(Vector3Pool.get());
                Vector3 ac = Vector3Pool.get().subVectors(b.point, a.point);
                Vector3 ab = Vector3Pool.get().subVectors(c.point, a.point);
                Vector3 abc = Vector3Pool.get().crossVectors(ac, ab);
                Vector3 tempVector = Vector3Pool.get();

                // The origin lies beyond the edge from a to c: keep that edge if the origin
                // projects onto it, else try the edge from a to b, else keep only a.
                if (tempVector.crossVectors(abc, ab).dot(ao) > 0) {
                    if (ab.dot(ao) > 0) {
                        simplex[0] = c;
                        simplex[1] = a;
                        simplex[2] = null;
                        simplexDim = 2;
                        direction.crossVectors(ab, ao).cross(ab);
                        supportPointPool.free(b);
                    } else if (ac.dot(ao) > 0) {
                        simplex[0] = b;
                        simplex[1] = a;
                        simplex[2] = null;
                        simplexDim = 2;
                        direction.crossVectors(ac, ao).cross(ac);
                        supportPointPool.free(c);
                    } else {
                        simplex[0] = a;
                        simplex[1] = null;
                        simplex[2] = null;
                        simplexDim = 1;
                        supportPointPool.free(b).free(c);
                    }
                } else {
                    // The origin lies beyond the edge from a to b instead: keep that edge if the
                    // origin projects onto it, else keep only a.
                    if (tempVector.crossVectors(ac, abc).dot(ao) > 0) {
                        if (ac.dot(ao) > 0) {
                            simplex[0] = b;
                            simplex[1] = a;
                            simplex[2] = null;
                            simplexDim = 2;
                            direction.crossVectors(ac, ao).cross(ac);
                            supportPointPool.free(c);
                        } else {
                            simplex[0] = a;
                            simplex[1] = null;
                            simplex[2] = null;
                            simplexDim = 1;
                            supportPointPool.free(b).free(c);
                        }
                    } else {
                        // The origin is above or below the triangle; the order a, b, c or c, b, a
                        // is chosen to match the search along abc or its negation, and the default
                        // case builds its face normals from that order.
                        if (abc.dot(ao) > 0) {
                            simplex[0] = a;
                            simplex[1] = b;
                            simplex[2] = c;
                            simplexDim = 3;
                            direction.copy(abc);
                        } else {
                            abc.negate(direction);
                        }
                    }
                }

                Vector3Pool.free(ao).free(ac).free(ab).free(abc).free(tempVector);
                break;
            }
            default: {
                // a is the newest point; each face below uses the other three points in a set
                // order, and the point it leaves out is freed if that face is chosen.
                SupportPoint a = simplex[3];
                SupportPoint b = simplex[2];
                SupportPoint c = simplex[1];
                SupportPoint d = simplex[0];

                Vector3 tempA = Vector3Pool.get();
                // A face wins only if the origin is more than 1e-5 on its normal side, and the
                // largest such distance wins.
                float largestDot = margins;
                byte simplexToDelete = -1;

                // -p·n equals n·(origin - p), positive when the origin lies on the normal side of
                // face B, C, D, which leaves out a.
                float dot = -b.point.dot(Triangle.computeNormal(b.point, c.point, d.point, tempA));
                if (dot > margins) {
                    largestDot = dot;
                    simplexToDelete = 0;
                    direction.copy(tempA);
                }

                dot = -a.point.dot(Triangle.computeNormal(a.point, c.point, b.point, tempA));
                if (dot > largestDot) {
                    largestDot = dot;
                    simplexToDelete = 1;
                    direction.copy(tempA);
                }

                dot = -c.point.dot(Triangle.computeNormal(c.point, a.point, d.point, tempA));
                if (dot > largestDot) {
                    largestDot = dot;
                    simplexToDelete = 2;
                    direction.copy(tempA);
                }

                dot = -d.point.dot(Triangle.computeNormal(d.point, a.point, b.point, tempA));
                if (dot > largestDot) {
                    simplexToDelete = 3;
                    direction.copy(tempA);
                }

                Vector3Pool.free(tempA);

                // No face has the origin outside it, so the tetrahedron encloses it; the simplex
                // stays at four points for EPA.
                if (simplexToDelete == -1) {
                    return true;
                }

                // Resize simplex
                simplexDim = 3;

                // simplexToDelete names the chosen face, not a slot: face 0 (B, C, D) drops a, 1
                // (A, C, B) drops d, 2 (C, A, D) drops b, 3 (D, A, B) drops c; the kept points
                // keep the face's vertex order.
                switch (simplexToDelete) {
                    case 0:
                        simplex[0] = b;
                        simplex[1] = c;
                        simplex[2] = d;
                        supportPointPool.free(a);
                        break;
                    case 1:
                        simplex[0] = a;
                        simplex[1] = c;
                        simplex[2] = b;
                        supportPointPool.free(d);
                        break;
                    case 2:
                        simplex[0] = c;
                        simplex[1] = a;
                        simplex[2] = d;
                        supportPointPool.free(b);
                        break;
                    case 3:
                        simplex[0] = d;
                        simplex[1] = a;
                        simplex[2] = b;
                        supportPointPool.free(c);
                        break;
                }

                simplex[3] = null;
                break;
            }
        }

        return false;
    }

    /**
     * Grows a polytope from the enclosing tetrahedron, each round pushing out the face nearest the
     * origin until it stops moving; it shares the outer getSupportPoint, pool, tolerance and
     * iteration cap.
     */
    private class EPA {
        /**
         * Face slots up to 64; only the first four are built here.
         */
        private final Face[] faces = new Face[64];
        /**
         * Horizon edges as ordered vertex pairs, at most 32 per round.
         */
        private final SupportPoint[][] looseEdges = new SupportPoint[32][2];
        /**
         * Support points created during the run; the tetrahedron's four belong to simplex and are
         * freed by the caller.
         */
        private final ArrayList<SupportPoint> usedSupportPoints = new ArrayList<>();

        private EPA() {
            for (byte i = 0; i < 4; i++) {
                faces[i] = new Face();
            }
        }

        /**
         * Fills result with penetration as a negative distance, plus the normal and the contact
         * points on each shape.
         */
        private void run(Result result) {
            // Reset discards any distance GJK left in the result.
            result.reset();

            float distance = 0;
            float bestDistance = Float.MAX_VALUE;
            int nbFaces = 4;
            Face bestFace = null;
            int nbLooseEdges = 0;

            Vector3 tempVector = Vector3Pool.get();

            // Faces use the same vertex orders as updateDirection's four-point case, so their
            // normals agree with the orientation that case tested.
            SupportPoint a = simplex[3];
            SupportPoint b = simplex[2];
            SupportPoint c = simplex[1];
            SupportPoint d = simplex[0];

            // Face 0: [B, C, D]
            faces[0].vertexA = b;
            faces[0].vertexB = c;
            faces[0].vertexC = d;
            faces[0].computeNormal();
            // Face 1: [A, C, B]
            faces[1].vertexA = a;
            faces[1].vertexB = c;
            faces[1].vertexC = b;
            faces[1].computeNormal();
            // Face 2: [C, A, D]
            faces[2].vertexA = c;
            faces[2].vertexB = a;
            faces[2].vertexC = d;
            faces[2].computeNormal();
            // Face 3: [D, A, B]
            faces[3].vertexA = d;
            faces[3].vertexB = a;
            faces[3].vertexC = b;
            faces[3].computeNormal();

            for (int i = 0; i < maxIterations; i++) {
                // Find the face that is closest to the origin
                distance = faces[0].vertexA.point.dot(faces[0].normal);
                bestDistance = distance;
                bestFace = faces[0];
                // vertexA·normal is the face plane's distance from the origin; the smallest marks
                // the face to expand.
                for (byte j = 1; j < nbFaces; j++) {
                    distance = faces[j].vertexA.point.dot(faces[j].normal);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        bestFace = faces[j];
                    }
                }

                // Find support point in the direction closest to the origin (normal of the face)
                SupportPoint supportPoint = getSupportPoint(bestFace.normal);
                // Kept for freeing at the end, since it may become a vertex of new faces.
                usedSupportPoints.add(supportPoint);
                distance = supportPoint.point.dot(bestFace.normal);

                // Stops once the support point lies less than epaTolerance beyond the face, or on
                // the last round; a face at 0.5 with support at 0.5004 leaves a gap of 0.0004,
                // below 0.001, and the distance is stored as -0.5004.
                if (distance - bestDistance < epaTolerance || i == maxIterations - 1) {
                    // The origin's projection onto the face is taken as normal times the support
                    // distance, then expressed in the face's barycentric weights.
                    bestFace.normal.multiply(distance, tempVector);

                    Vector3 barycentricCoords = Vector3Pool.get();
                    Triangle.barycentricCoordinates(tempVector, bestFace.vertexA.point, bestFace.vertexB.point, bestFace.vertexC.point, barycentricCoords);

                    if (!Float.isNaN(barycentricCoords.x)) {
                        result.hasHit = true;
                        result.normal.copy(tempVector).normalize().negate();
                        if (result.normal.isZero()) {
                            result.normal.subVectors(posB, posA).normalize().negate();
                        }
                        // A negative distance marks penetration, unlike the positive separation
                        // GJK records.
                        result.distance = -distance;

                        result.closestPointA.setZero();
                        result.closestPointA.multiplyAdd(barycentricCoords.x, bestFace.vertexA.furthestPointA);
                        result.closestPointA.multiplyAdd(barycentricCoords.y, bestFace.vertexB.furthestPointA);
                        result.closestPointA.multiplyAdd(barycentricCoords.z, bestFace.vertexC.furthestPointA);

                        result.closestPointB.setZero();
                        result.closestPointB.multiplyAdd(barycentricCoords.x, bestFace.vertexA.furthestPointB);
                        result.closestPointB.multiplyAdd(barycentricCoords.y, bestFace.vertexB.furthestPointB);
                        result.closestPointB.multiplyAdd(barycentricCoords.z, bestFace.vertexC.furthestPointB);
                    }
                    Vector3Pool.free(barycentricCoords);
                    break;
                }

                nbLooseEdges = 0;

                // Find all triangles that are facing the support point
                for (byte j = 0; j < nbFaces; j++) {
                    // If the support points is in the direction of the face normal
                    if (faces[j].normal.dot(tempVector.subVectors(supportPoint.point, faces[j].vertexA.point)) > 0) {
                        // Each visible face's three edges go into the loose list; an edge shared
                        // by two visible faces appears reversed in the second, so it cancels,
                        // leaving only the horizon around the removed region.
                        for (byte k = 0; k < 3; k++) {
                            SupportPoint edgeA = faces[j].get(k);
                            SupportPoint edgeB = faces[j].get((k + 1) % 3);

                            // Check if the edge is already in the set of loose edges (exists, delete it, doesn't exist, add it)
                            boolean foundEdge = false;
                            for (byte l = 0; l < nbLooseEdges; l++) {
                                // If the reverse edge exists, remove it and stop searching
                                if (looseEdges[l][1] == edgeA && looseEdges[l][0] == edgeB) {
                                    looseEdges[l][0] = looseEdges[nbLooseEdges - 1][0];
                                    looseEdges[l][1] = looseEdges[nbLooseEdges - 1][1];
                                    nbLooseEdges--;
                                    foundEdge = true;
                                    break;
                                }
                            }

                            // If it is a new edge we add it to the set of edges horizon
                            if (!foundEdge) {
                                // When all 32 slots are taken, the rest of this face's edges are
                                // not recorded.
                                if (nbLooseEdges >= looseEdges.length) {
                                    break;
                                }
                                looseEdges[nbLooseEdges][0] = edgeA;
                                looseEdges[nbLooseEdges][1] = edgeB;
                                nbLooseEdges++;
                            }
                        }

                        // Delete the triangle that is facing the supporting point, replacing it with the last face
                        faces[j].vertexA = faces[nbFaces - 1].vertexA;
                        faces[j].vertexB = faces[nbFaces - 1].vertexB;
                        faces[j].vertexC = faces[nbFaces - 1].vertexC;
                        faces[j].normal.copy(faces[nbFaces - 1].normal);
                        // We will now review the triangle we just copied
                        nbFaces--;
                        // The last face was copied into slot j, so j is revisited to test it.
                        j--;
                    }
                }

                // Create new faces from the support point and the loose edges
                for (byte j = 0; j < nbLooseEdges && nbFaces < faces.length; j++) {
                    // New faces stop once all 64 slots are used; slots past the first four are
                    // created on first use and reused in later runs.
                    if (faces[nbFaces] == null) {
                        faces[nbFaces] = new Face();
                    }

                    faces[nbFaces].vertexA = looseEdges[j][0];
                    faces[nbFaces].vertexB = looseEdges[j][1];
                    faces[nbFaces].vertexC = supportPoint;
                    faces[nbFaces].computeNormal();

                    // If the origin sits more than 1e-5 on the normal side, swapping two vertices
                    // and negating the normal flips the face, so each new normal points away from
                    // the origin.
                    if (faces[nbFaces].vertexA.point.dot(faces[nbFaces].normal) + 1e-05f < 0) {
                        SupportPoint tempVertex = faces[nbFaces].vertexA;
                        faces[nbFaces].vertexA = faces[nbFaces].vertexB;
                        faces[nbFaces].vertexB = tempVertex;
                        faces[nbFaces].normal.negate();
                    }

                    nbFaces++;
                }
            }

            // Frees only points made during EPA; the tetrahedron's points are freed by
            // testCollision.
            supportPointPool.free(usedSupportPoints);

            // Clean up faces
            for (int i = 0; i < nbFaces; i++) {
                // Clearing vertex references in the live faces keeps pooled points from being held
                // between runs.
                faces[i].vertexA = faces[i].vertexB = faces[i].vertexC = null;
            }

            Vector3Pool.free(tempVector);
        }

        /**
         * A triangle of support points whose normal follows its vertex order.
         */
        private class Face {
            private SupportPoint vertexA;
            private SupportPoint vertexB;
            private SupportPoint vertexC;
            private final Vector3 normal = new Vector3();

            /**
             * Indices 0 to 2 map to the vertices, so (k + 1) % 3 walks the edges A to B, B to C
             * and C to A.
             */
            private SupportPoint get(int i) {
                return i == 0 ? vertexA : i == 1 ? vertexB : i == 2 ? vertexC : null;
            }

            private void computeNormal() {
                Triangle.computeNormal(vertexA.point, vertexB.point, vertexC.point, normal);
            }
        }
    }

    /**
     * point is furthestPointA minus furthestPointB, all in world space.
     */
    public static class SupportPoint {
        public final Vector3 point = new Vector3();
        public final Vector3 furthestPointA = new Vector3();
        public final Vector3 furthestPointB = new Vector3();
    }

    /**
     * Holds the closest separation found by GJK or, after EPA, the penetration.
     */
    public static class Result {
        public final Vector3 closestPointA = new Vector3();
        public final Vector3 closestPointB = new Vector3();
        public final Vector3 normal = new Vector3();
        public boolean hasHit = false;
        /**
         * Starts at the largest float so the first measured distance always replaces it.
         */
        public float distance = Float.MAX_VALUE;

        public void reset() {
            closestPointA.setZero();
            closestPointB.setZero();
            normal.setZero();
            hasHit = false;
            distance = Float.MAX_VALUE;
        }
    }
}
