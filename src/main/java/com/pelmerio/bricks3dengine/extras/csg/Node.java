package com.pelmerio.bricks3dengine.extras.csg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a BSP tree of a solid's polygons: those in its plane, the subtrees in front of and behind it.
 * Behind the leaves is inside the solid. The tree is walked without recursion, deep trees being common.
 */
final class Node {
    private Plane plane;
    private Node front, back;
    private List<Polygon> polygons = new ArrayList<>();

    Node() {
    }

    Node(List<Polygon> polygons) {
        build(polygons);
    }

    /**
     * Adds the polygons to the tree, splitting them by the planes they cross.
     */
    void build(List<Polygon> polygons) {
        // The two stacks move in step, and each node is popped with the list still to be sorted
        // into it.
        ArrayDeque<Node> nodes = new ArrayDeque<>();
        ArrayDeque<List<Polygon>> lists = new ArrayDeque<>();
        nodes.push(this);
        lists.push(polygons);
        while (!nodes.isEmpty()) {
            Node node = nodes.pop();
            List<Polygon> list = lists.pop();
            // Called again on a filled tree, build keeps the existing planes and sorts the new
            // polygons down them.
            if (list.isEmpty()) continue;
            // A child is created only when there are polygons to fill it, so only an empty root
            // lacks a plane. The plane is copied because invert flips node planes and polygon
            // planes separately; a shared plane would be flipped twice.
            if (node.plane == null) node.plane = list.get(0).plane.clone();

            ArrayList<Polygon> front = new ArrayList<>(), back = new ArrayList<>();
            for (Polygon polygon : list) {
                // Polygons in the node's plane stay at this node whichever way they face.
                node.plane.splitPolygon(polygon, node.polygons, node.polygons, front, back);
            }
            if (!front.isEmpty()) {
                if (node.front == null) node.front = new Node();
                nodes.push(node.front);
                lists.push(front);
            }
            if (!back.isEmpty()) {
                if (node.back == null) node.back = new Node();
                nodes.push(node.back);
                lists.push(back);
            }
        }
    }

    /**
     * Turns the solid inside out.
     */
    void invert() {
        // The node list is taken before any swap, so swapping children doesn't change which nodes
        // are visited.
        for (Node node : nodes()) {
            for (Polygon polygon : node.polygons) polygon.flip();
            if (node.plane != null) node.plane.flip();
            Node front = node.front;
            node.front = node.back;
            node.back = front;
        }
    }

    /**
     * Returns the parts of the polygons outside this tree's solid.
     */
    List<Polygon> clipPolygons(List<Polygon> polygons) {
        // An empty tree holds no solid, so every polygon is outside it.
        if (plane == null) return new ArrayList<>(polygons);

        ArrayList<Polygon> result = new ArrayList<>();
        ArrayDeque<Node> nodes = new ArrayDeque<>();
        ArrayDeque<List<Polygon>> lists = new ArrayDeque<>();
        nodes.push(this);
        lists.push(polygons);
        while (!nodes.isEmpty()) {
            Node node = nodes.pop();
            List<Polygon> list = lists.pop();
            ArrayList<Polygon> front = new ArrayList<>(), back = new ArrayList<>();
            for (Polygon polygon : list) {
                // A polygon in a node's plane counts as in front when it faces the same way, and
                // behind otherwise.
                node.plane.splitPolygon(polygon, front, back, front, back);
            }
            if (node.front != null) {
                nodes.push(node.front);
                lists.push(front);
            } else {
                // Reaching the end of a front branch means outside the solid. Parts that reach the
                // end of a back branch are inside and dropped.
                result.addAll(front);
            }
            if (node.back != null) {
                nodes.push(node.back);
                lists.push(back);
            }
        }
        return result;
    }

    /**
     * Removes the parts of this tree's polygons inside the other tree's solid.
     */
    void clipTo(Node bsp) {
        for (Node node : nodes()) {
            node.polygons = bsp.clipPolygons(node.polygons);
        }
    }

    List<Polygon> allPolygons() {
        ArrayList<Polygon> result = new ArrayList<>();
        for (Node node : nodes()) result.addAll(node.polygons);
        return result;
    }

    private List<Node> nodes() {
        // This list is breadth-first and grows while it is scanned, so parents come before their
        // children.
        ArrayList<Node> nodes = new ArrayList<>();
        nodes.add(this);
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);
            if (node.front != null) nodes.add(node.front);
            if (node.back != null) nodes.add(node.back);
        }
        return nodes;
    }
}
