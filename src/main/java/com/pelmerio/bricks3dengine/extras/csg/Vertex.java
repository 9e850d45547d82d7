/*
 * Holds one polygon corner: a position, a normal and optional texture coordinates. Copying, normal
 * reversal and linear blending serve polygons being cloned, flipped and split across a plane.
 */
package com.pelmerio.bricks3dengine.extras.csg;

/**
 * A polygon corner: position, normal and, where the geometry has them, texture coordinates.
 */
final class Vertex {
    double x, y, z;
    double nx, ny, nz;
    /**
     * Null when the source geometry has no texture coordinates; an interpolated vertex gets uvs
     * only when both ends have them.
     */
    float[] uv;

    Vertex(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    Vertex setNormal(double nx, double ny, double nz) {
        this.nx = nx;
        this.ny = ny;
        this.nz = nz;
        return this;
    }

    @Override
    public Vertex clone() {
        Vertex vertex = new Vertex(x, y, z).setNormal(nx, ny, nz);
        // The uv array is copied so that clones don't share it.
        vertex.uv = uv == null ? null : uv.clone();
        return vertex;
    }

    void flip() {
        setNormal(-nx, -ny, -nz);
    }

    /**
     * The vertex at t of the way to the other one.
     */
    Vertex interpolate(Vertex other, double t) {
        Vertex vertex = new Vertex(x + (other.x - x) * t, y + (other.y - y) * t, z + (other.z - z) * t);
        double nx = this.nx + (other.nx - this.nx) * t;
        double ny = this.ny + (other.ny - this.ny) * t;
        double nz = this.nz + (other.nz - this.nz) * t;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // The blended normal is scaled back to unit length; if it comes out as zero, for example
        // halfway between two opposite normals, the new vertex keeps a zero normal.
        if (length > 0) vertex.setNormal(nx / length, ny / length, nz / length);
        if (uv != null && other.uv != null) {
            vertex.uv = new float[]{(float) (uv[0] + (other.uv[0] - uv[0]) * t),
                    (float) (uv[1] + (other.uv[1] - uv[1]) * t)};
        }
        return vertex;
    }
}
