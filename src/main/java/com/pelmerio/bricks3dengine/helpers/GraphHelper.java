/*
 * Turns a Graph into drawable objects and can build a square grid graph on the XZ plane to feed
 * into create. create adds one sphere mesh per node and a single Line of edge segments.
 * generateGraph links every pair of nodes within one and a half grid steps.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.ai.graph.Graph;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.IcosahedronGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

public class GraphHelper {

    public static Object3D create(Graph graph, float nodeSize, int nodeColor, int edgeColor) {
        Object3D graphObject = new Object3D();

        MeshMaterial nodeMaterial = new MeshMaterial(nodeColor);
        // One geometry and one material are shared by all node meshes.
        IcosahedronGeometry nodeGeometry = new IcosahedronGeometry(nodeSize, 2);

        SparseArray<Graph.Node> nodes = graph.getNodes();
        for (int i = 0; i < nodes.size(); i++) {
            Graph.Node node = nodes.valueAt(i);
            Mesh mesh = new Mesh(nodeGeometry, nodeMaterial);
            mesh.setTag(node.index);
            mesh.position.copy((Vector3) node.position);
            // The matrix is computed once and auto update is switched off, so moving a node mesh
            // later needs an explicit updateMatrix call.
            mesh.updateMatrix();
            mesh.setMatrixAutoUpdate(false);
            graphObject.addChild(mesh);
        }

        ArrayList<Vector3> edgePoints = new ArrayList<>();
        for (int i = 0; i < nodes.size(); i++) {
            // Each edge adds its two endpoint positions in order; edges stored in both directions,
            // as generateGraph makes them, are drawn twice.
            for (Graph.Edge edge : graph.getEdges(nodes.valueAt(i).index)) {
                Graph.Node nodeFrom = graph.getNode(edge.from);
                Graph.Node nodeTo = graph.getNode(edge.to);
                edgePoints.add((Vector3) nodeFrom.position);
                edgePoints.add((Vector3) nodeTo.position);
            }
        }

        LineMaterial lineMaterial = new LineMaterial(edgeColor, 2f);
        Line edges = new Line(edgePoints, lineMaterial);
        edges.setMatrixAutoUpdate(false);
        graphObject.addChild(edges);
        return graphObject;
    }

    /**
     * Gera um grafo nodal em grade sobre o plano XZ.
     * @param size O tamanho da área.
     * @param divisions Número de divisões para cada eixo.
     */
    public static Graph generateGraph(float size, int divisions) {
        Graph graph = new Graph();
        float half = size / 2;
        float step = size / divisions;

        // Ids run row by row along x, so the node at column x and row z has id z·(divisions+1)+x,
        // the same value later passed to getNode.
        for (int z = 0, id = 0; z <= divisions; z++) {
            float zOffset = z * step - half;
            for (int x = 0; x <= divisions; x++, id++) {
                Vector3 nodePosition = new Vector3(x * step - half, 0, zOffset);
                Graph.Node node = new Graph.Node(id, nodePosition);
                graph.addNode(node);
            }
        }

        final int totalNodes = graph.getNodeCount();
        // The threshold of 1.5·step accepts side and diagonal neighbours only: with size 10 and
        // divisions 2, step is 5 and the limit squared is 56.25, so a diagonal neighbour (50) is
        // linked and a node two steps away (100) is not.
        float squareDistance = step + step / 2;
        float minimumDistance = (float) Math.pow(squareDistance, 2);
        for (int f = 0; f < totalNodes; f++) {
            Graph.Node nodeFrom = graph.getNode(f);
            for (int t = 0; t < totalNodes; t++) {
                if (f == t) {
                    continue;
                }
                Graph.Node nodeTo = graph.getNode(t);
                float distance = nodeTo.position.distanceToSq(nodeFrom.position);
                if (distance <= minimumDistance) {
                    // Squared distances are compared, and the root is taken only for kept edges,
                    // which store their length.
                    distance = (float) Math.sqrt(distance);
                    graph.addEdge(new Graph.Edge(f, t, distance));
                }
            }
        }
        return graph;
    }
}
