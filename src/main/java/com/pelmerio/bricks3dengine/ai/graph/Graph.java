/*
 * Stores a directed graph as nodes keyed by index plus an edge list per node, also keyed by index.
 * A node must be added before any edge that starts from it, since addEdge appends to the list
 * created in addNode. Node.cost is scratch space that AStar uses as its queue priority.
 */
package com.pelmerio.bricks3dengine.ai.graph;

import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.math.Vector;

import java.util.ArrayList;

public class Graph {
    private final SparseArray<Node> nodes = new SparseArray<>();
    private final SparseArray<ArrayList<Edge>> edges = new SparseArray<>();

    public void addNode(Node node) {
        nodes.put(node.index, node);
        // Adding a node again with the same index replaces its edge list with an empty one,
        // dropping its outgoing edges.
        edges.put(node.index, new ArrayList<>());
    }

    public void addEdge(Edge edge) {
        edges.get(edge.from).add(edge);
    }

    public boolean hasNode(int nodeIndex) {
        return this.nodes.containsKey(nodeIndex);
    }

    public Node getNode(int nodeIndex) {
        return this.nodes.get(nodeIndex);
    }

    public ArrayList<Edge> getEdges(int nodeIndex) {
        return this.edges.get(nodeIndex);
    }

    public boolean hasEdge(int fromIndex, int toIndex) {
        if (!hasNode(fromIndex) || !hasNode(toIndex))
            return false;

        // Linear scan of the outgoing edges of fromIndex.
        for (Edge edge : edges.get(fromIndex)) {
            if (edge.to == toIndex) {
                return true;
            }
        }

        return false;
    }

    public int getNodeCount() {
        return nodes.size();
    }

    public SparseArray<Node> getNodes() {
        return nodes;
    }

    public static class Node {
        public final int index;
        public final Vector position;
        /**
         * Written and read by AStar during a search; it has no meaning outside one.
         */
        protected float cost;

        public Node(int index, Vector position) {
            this.index = index;
            this.position = position;
        }
    }

    public static class Edge {
        public final int from;
        public final int to;
        public final float cost;

        public Edge(int from, int to, float cost) {
            this.from = from;
            this.to = to;
            this.cost = cost;
        }
    }
}
