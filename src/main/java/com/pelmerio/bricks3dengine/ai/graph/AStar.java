/*
 * Finds a shortest path between two graph nodes using A*. The queue is ordered by each node's cost
 * field, which holds g plus the straight-line distance to the goal. A node is finalised when it is
 * polled: its frontier edge then moves into the shortest-path tree. Each search first calls clear,
 * which resets every node's cost, so the Graph's nodes are shared mutable state between searches.
 * It returns a list of node indices from start to goal, or null if the goal cannot be reached.
 */
package com.pelmerio.bricks3dengine.ai.graph;

import com.pelmerio.bricks3dengine.ai.graph.Graph.Edge;
import com.pelmerio.bricks3dengine.ai.graph.Graph.Node;
import com.pelmerio.bricks3dengine.core.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.PriorityQueue;

public class AStar implements Comparator<Graph.Node> {
    private final SparseArray<Float> gCost = new SparseArray<>();
    private final SparseArray<Edge> shortestPathTree = new SparseArray<>();
    private final SparseArray<Edge> searchFrontier = new SparseArray<>();
    /**
     * Ordered by compare, so the node with the lowest cost is polled first.
     */
    private final PriorityQueue<Node> queue = new PriorityQueue<>(10, this);
    private final Graph graph;

    public AStar(Graph graph) {
        this.graph = graph;
    }

    public ArrayList<Integer> search(int fromIndex, int toIndex) {
        clear();

        Node fromNode = graph.getNode(fromIndex);
        queue.add(fromNode);

        while (!queue.isEmpty()) {
            Node node1 = queue.poll();

            // Check if node has been visited before
            if (shortestPathTree.containsKey(node1.index)) {
                continue;
            }

            if (searchFrontier.containsKey(node1.index)) {
                shortestPathTree.put(node1.index, searchFrontier.get(node1.index));
            }

            // Check if target node found
            if (node1.index == toIndex) {
                return getPath(fromIndex, toIndex);
            }

            for (Edge edge : graph.getEdges(node1.index)) {
                // Update G cost
                float newG = gCost.get(node1.index, 0f) + edge.cost;
                float newF = newG + heuristic(edge.to, toIndex);

                // A node already on the frontier is updated only if this route is strictly
                // cheaper.
                if (searchFrontier.containsKey(edge.to) && !(newG < gCost.get(edge.to, 0f))) {
                    continue;
                }

                gCost.put(edge.to, newG);
                searchFrontier.put(edge.to, edge);

                Node node2 = graph.getNode(edge.to);
                // Removing and re-adding is needed because PriorityQueue does not reorder an
                // element whose cost changes in place.
                queue.remove(node2);
                node2.cost = newF;

                queue.add(node2);
            }
        }

        return null;
    }

    private ArrayList<Integer> getPath(int fromIndex, int toIndex) {
        ArrayList<Integer> path = new ArrayList<>();

        int i = toIndex;
        path.add(i);

        while (i != fromIndex) {
            // Walks back along the recorded edges; each finalised node except the start has one.
            i = shortestPathTree.get(i).from;
            path.add(i);
        }

        Collections.reverse(path);

        return path;
    }

    public float heuristic(int fromIndex, int toIndex) {
        Node node1 = graph.getNode(fromIndex);
        Node node2 = graph.getNode(toIndex);

        // Euclidean distance between node positions; it never overestimates while edge costs are
        // at least the distance between their nodes.
        return node1.position.distanceTo(node2.position);
    }

    public void clear() {
        SparseArray<Node> nodes = graph.getNodes();

        for (int i = 0; i < nodes.size(); i++)
            nodes.valueAt(i).cost = 0;

        queue.clear();
        gCost.clear();
        shortestPathTree.clear();
        searchFrontier.clear();
    }

    @Override
    public int compare(Node o1, Node o2) {
        return Float.compare(o1.cost, o2.cost);
    }
}
