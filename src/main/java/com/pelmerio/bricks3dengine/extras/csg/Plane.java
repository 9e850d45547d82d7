package com.pelmerio.bricks3dengine.extras.csg;

import java.util.ArrayList;
import java.util.List;

/**
 * The plane of a polygon: normal . p = w.
 */
final class Plane {
    /**
     * How far from the plane a point still counts as on it.
     */
    static final double EPSILON = 1e-5;

    /**
     * These are bit flags. A polygon's type is the OR of its vertices' types, so front and back
     * vertices together give SPANNING.
     */
    private static final int COPLANAR = 0, FRONT = 1, BACK = 2, SPANNING = 3;

    double nx, ny, nz, w;

    private Plane(double nx, double ny, double nz, double w) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        this.w = w;
    }

    /**
     * The plane through a, b, c counter-clockwise, or null when they are collinear.
     */
    static Plane fromPoints(Vertex a, Vertex b, Vertex c) {
        double ux = b.x - a.x, uy = b.y - a.y, uz = b.z - a.z;
        double vx = c.x - a.x, vy = c.y - a.y, vz = c.z - a.z;
        // This is the cross product of b - a and c - a. For a = (0,0,0), b = (1,0,0), c = (0,1,0)
        // it is (0,0,1), and w = 0.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // A near-zero length means the points are collinear or coincide, so no normal can be
        // taken.
        if (length < 1e-10) return null;
        nx /= length;
        ny /= length;
        nz /= length;
        return new Plane(nx, ny, nz, nx * a.x + ny * a.y + nz * a.z);
    }

    @Override
    public Plane clone() {
        return new Plane(nx, ny, nz, w);
    }

    void flip() {
        nx = -nx;
        ny = -ny;
        nz = -nz;
        w = -w;
    }

    private double distanceTo(Vertex v) {
        return nx * v.x + ny * v.y + nz * v.z - w;
    }

    /**
     * Puts the polygon into the list of its side of this plane, split in two if it spans the plane.
     * A polygon in the plane goes to coplanarFront or coplanarBack as it faces the same way or not.
     */
    void splitPolygon(Polygon polygon, List<Polygon> coplanarFront, List<Polygon> coplanarBack,
                      List<Polygon> front, List<Polygon> back) {
        int size = polygon.vertices.size();
        int polygonType = 0;
        int[] types = new int[size];
        for (int i = 0; i < size; i++) {
            double t = distanceTo(polygon.vertices.get(i));
            types[i] = t < -EPSILON ? BACK : t > EPSILON ? FRONT : COPLANAR;
            polygonType |= types[i];
        }

        switch (polygonType) {
            case COPLANAR:
                Plane p = polygon.plane;
                (nx * p.nx + ny * p.ny + nz * p.nz > 0 ? coplanarFront : coplanarBack).add(polygon);
                break;
            case FRONT:
                front.add(polygon);
                break;
            case BACK:
                back.add(polygon);
                break;
            default:
                ArrayList<Vertex> f = new ArrayList<>(), b = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    int j = (i + 1) % size;
                    Vertex vi = polygon.vertices.get(i), vj = polygon.vertices.get(j);
                    if (types[i] != BACK) f.add(vi);
                    // A vertex on the plane goes to both halves. The back half gets a copy so the
                    // two polygons never share a vertex that a flip would turn twice.
                    if (types[i] != FRONT) b.add(types[i] != BACK ? vi.clone() : vi);
                    if ((types[i] | types[j]) == SPANNING) {
                        // This is the fraction of the edge from vi at which it crosses the plane:
                        // with distances -2 at vi and 2 at vj, t = 2 / 4 = 0.5.
                        double t = -distanceTo(vi) / (nx * (vj.x - vi.x) + ny * (vj.y - vi.y) + nz * (vj.z - vi.z));
                        Vertex v = vi.interpolate(vj, t);
                        f.add(v);
                        b.add(v.clone());
                    }
                }
                // Both halves keep the original plane, copied so each half can be flipped on its
                // own.
                if (f.size() >= 3) front.add(new Polygon(f, polygon.plane.clone()));
                if (b.size() >= 3) back.add(new Polygon(b, polygon.plane.clone()));
                break;
        }
    }
}
