package com.pelmerio.bricks3dengine.extras.csg;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A convex planar polygon, its vertices counter-clockwise seen from the front of its plane.
 */
final class Polygon {
    final ArrayList<Vertex> vertices;
    final Plane plane;

    /**
     * The list is kept as given, not copied, and flip reverses it in place.
     */
    Polygon(ArrayList<Vertex> vertices, Plane plane) {
        this.vertices = vertices;
        this.plane = plane;
    }

    @Override
    public Polygon clone() {
        ArrayList<Vertex> copies = new ArrayList<>(vertices.size());
        for (Vertex vertex : vertices) copies.add(vertex.clone());
        return new Polygon(copies, plane.clone());
    }

    /**
     * Turns the polygon to face the other way.
     */
    void flip() {
        // Reversing the order keeps the corners counter-clockwise as seen from the new front.
        Collections.reverse(vertices);
        for (Vertex vertex : vertices) vertex.flip();
        plane.flip();
    }
}
