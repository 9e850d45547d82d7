package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.Stack;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Arrays;
import java.util.List;

/**
 * A dynamic tree arranges data in a binary tree to accelerate queries such as volumetric
 * queries and ray casts. Leafs are proxies with an AABB. In the class we store the proxy
 * with an integer to the actual data.
 */
public class DynamicTree {

    /**
     * Marks an empty free list in freeNodeId. Node ids start at 0, so -1 never matches a real id.
     */
    public static final byte NULL_NODE = -1;

    /**
     * Null while the tree is empty. Internal nodes always have two children, so a node is a leaf
     * exactly when child1 is null.
     */
    private DynamicTreeNode root;
    /**
     * Counts pool nodes in use, leaves and internal nodes alike; n objects occupy 2n - 1 nodes.
     */
    private int nodeCount = 0;

    /**
     * Shared by every query. A query started from inside onQuery would use the same stack, and its
     * closing clear would empty the outer traversal.
     */
    private final Stack<DynamicTreeNode> nodeStack = new Stack<>();

    /**
     * Margin passed to Box3.expand for every stored box, so small moves stay inside the fat box
     * and updateObject can skip reinsertion.
     */
    private float fattenFactor = 0.1f;

    private final Box3 combinedAABB = new Box3();

    /**
     * Pool indexed by node id. Free nodes form a linked list through their parent field and carry
     * height -1; freeNodeId is the head.
     */
    private DynamicTreeNode[] nodes;
    private int freeNodeId;

    public DynamicTree() {
        nodes = new DynamicTreeNode[16];
        // Filled from the end so nodes[i + 1] already exists, giving the free chain 0 -> 1 -> ...
        // -> 15 with a null last link.
        for (int i = nodes.length - 1; i >= 0; i--) {
            nodes[i] = new DynamicTreeNode(i);
            nodes[i].parent = i != nodes.length - 1 ? nodes[i + 1] : null;
            nodes[i].height = -1;
        }
        freeNodeId = 0;
    }

    /**
     * Set the fatten factor.
     *
     * @param fattenFactor
     */
    public void setFattenFactor(float fattenFactor) {
        // Only boxes stored after this call use the new margin; boxes already in the tree keep
        // theirs.
        this.fattenFactor = fattenFactor;
    }

    /**
     * Add object to this dynamic tree.
     *
     * @param aabb     The object AABB.
     * @param userData The user data will be returned when querying.
     * @return The node id that allows updating the object.
     */
    public int addObject(Box3 aabb, Object userData) {
        // Allocate a node.
        final DynamicTreeNode node = allocateNode();

        // Fatten the AABB.
        node.aabb.copy(aabb).expand(fattenFactor);

        node.userData = userData;

        // The returned id is the pool slot. It stays stable until removeObject, after which it may
        // be handed out again.
        insertLeaf(node.id);

        return node.id;
    }

    /**
     * Remove an object from this dynamic tree.
     *
     * @param nodeId The node id.
     */
    public void removeObject(int nodeId) {
        DynamicTreeNode node = nodes[nodeId];

        // removeLeaf must run first because it reads the leaf's parent link, which freeNode
        // overwrites with the free-list link.
        removeLeaf(nodeId);
        // Each id must be removed only once; a node pushed onto the free list twice would later be
        // handed out twice.
        freeNode(node);
    }

    /**
     * Update an object AABB.
     *
     * @param nodeId       The node id to update.
     * @param newAABB      The new AABB.
     * @return True if the proxy was re-inserted into the tree; false otherwise.
     */
    public boolean updateObject(int nodeId, Box3 newAABB) {
        DynamicTreeNode node = nodes[nodeId];

        // The fat box still encloses the new box, so the tree is left as it is.
        if (node.aabb.contains(newAABB)) {
            return false;
        }

        // The node keeps its id and userData across reinsertion; only its box and position change.
        removeLeaf(nodeId);

        node.aabb.copy(newAABB).expand(fattenFactor);

        insertLeaf(nodeId);
        return true;
    }

    public DynamicTreeNode getRoot() {
        return root;
    }

    /**
     * Insert a proxy into this dynamic tree.
     */
    private void insertLeaf(int leafId) {
        DynamicTreeNode leaf = nodes[leafId];

        if (root == null) {
            root = leaf;
            root.parent = null;
            return;
        }

        // Find the best sibling for this object by examining all the existing AABBs.
        // We will insert a new internal node eventually with an object AABB and an existing AABB.
        DynamicTreeNode sibling = root;

        while (!sibling.isLeaf()) {
            final DynamicTreeNode child1 = sibling.child1;
            final DynamicTreeNode child2 = sibling.child2;

            // Costs use getVolume. Example: sibling volume 10 and volume with the leaf 14 give a
            // pairing cost of 28 and an inherited cost of 8 for descending.
            final float area = sibling.aabb.getVolume();

            combinedAABB.union(sibling.aabb, leaf.aabb);

            final float combinedArea = combinedAABB.getVolume();

            // Cost of creating a new internal node.
            final float cost = combinedArea * 2;

            // Minimum cost of pushing the leaf further down the tree.
            final float inheritanceCost = (combinedArea - area) * 2;

            // Cost of descending into child1. For an internal child its current volume is
            // subtracted, so only the growth counts.
            final float cost1;
            combinedAABB.union(leaf.aabb, child1.aabb);
            if (child1.isLeaf()) {
                cost1 = combinedAABB.getVolume() + inheritanceCost;
            } else {
                cost1 = combinedAABB.getVolume() + inheritanceCost - child1.aabb.getVolume();
            }

            final float cost2;
            combinedAABB.union(leaf.aabb, child2.aabb);
            if (child2.isLeaf()) {
                cost2 = combinedAABB.getVolume() + inheritanceCost;
            } else {
                cost2 = combinedAABB.getVolume() + inheritanceCost - child2.aabb.getVolume();
            }

            // If the cost of creating a new parent node for this node and the new leaf is greater than the cost of
            // recursively inserting into one of the children, the new object should go into the children.
            if (cost < cost1 && cost < cost2) {
                // Pairing with this node is cheaper than either child, so this node becomes the
                // leaf's sibling.
                break;
            }

            // On a tie child2 is taken.
            sibling = cost1 < cost2 ? child1 : child2;
        }

        final DynamicTreeNode oldParent = sibling.parent;

        // May grow the pool. Existing node references stay valid because the array copy keeps the
        // same objects.
        final DynamicTreeNode newParent = allocateNode();
        newParent.parent = oldParent;

        newParent.aabb.union(leaf.aabb, sibling.aabb);
        // Provisional; the loop below refits heights and boxes from the children on the way up.
        newParent.height = (short) (sibling.height + 1);

        if (oldParent != null) {
            if (oldParent.child1 == sibling) {
                oldParent.child1 = newParent;
            } else {
                oldParent.child2 = newParent;
            }

            newParent.child1 = sibling;
            // The new leaf always becomes child2 of the new parent.
            newParent.child2 = leaf;

            sibling.parent = newParent;
            leaf.parent = newParent;
        } else {
            newParent.child1 = sibling;
            newParent.child2 = leaf;

            sibling.parent = newParent;
            leaf.parent = newParent;

            root = newParent;
        }

        DynamicTreeNode index = leaf.parent;

        while (index != null) {
            // balance may rotate a child above index and return it. The refit applies to the
            // returned node, and its parent continues the climb.
            index = balance(index);

            // Must be set before the next balance call higher up, which reads the heights of this
            // subtree.
            index.height = (short) (Math.max(index.child1.height, index.child2.height) + 1);
            index.aabb.union(index.child1.aabb, index.child2.aabb);

            index = index.parent;
        }
    }

    /**
     * Remove a proxy from the tree.
     */
    private void removeLeaf(int leafId) {
        final DynamicTreeNode leaf = nodes[leafId];

        if (leaf == root) {
            root = null;
            return;
        }

        final DynamicTreeNode parent = leaf.parent;
        DynamicTreeNode grandParent = parent.parent;
        // A leaf's parent is internal, so it has both children; the sibling takes the parent's
        // place and the parent is freed.
        final DynamicTreeNode sibling = parent.child1 == leaf ? parent.child2 : parent.child1;

        if (grandParent != null) {
            if (grandParent.child1 == parent) {
                grandParent.child1 = sibling;
            } else {
                grandParent.child2 = sibling;
            }

            sibling.parent = grandParent;

            freeNode(parent);

            // Adjust ancestor bounds.
            DynamicTreeNode index = grandParent;

            // Removing a leaf can shrink or unbalance any ancestor, so every box and height up to
            // the root is refit.
            while (index != null) {
                index = balance(index);

                index.aabb.union(index.child1.aabb, index.child2.aabb);
                index.height = (short) (Math.max(index.child1.height, index.child2.height) + 1);

                index = index.parent;
            }
        } else {
            root = sibling;
            sibling.parent = null;
            freeNode(parent);
        }
    }

    /**
     * Free an existing node to the free list. Adjust the next pointer.
     */
    private void freeNode(DynamicTreeNode node) {
        // The parent field doubles as the next link, and height -1 marks the node as free.
        node.parent = freeNodeId != NULL_NODE ? nodes[freeNodeId] : null;
        node.height = -1;
        freeNodeId = node.id;
        nodeCount--;
    }

    /**
     * Perform a left or right rotation if node A is imbalanced.
     */
    private DynamicTreeNode balance(DynamicTreeNode nodeA) {
        // A leaf, or a node whose children are both leaves, cannot be out of balance.
        if (nodeA.isLeaf() || nodeA.height < 2) {
            return nodeA;
        }

        final DynamicTreeNode nodeB = nodeA.child1;
        final DynamicTreeNode nodeC = nodeA.child2;

        // Rotate only when one child is at least two levels taller, for example heights 3 and 1.
        final int balance = nodeC.height - nodeB.height;

        // Rotate C up.
        if (balance > 1) {
            // Saved before nodeC.child1 is overwritten.
            final DynamicTreeNode nodeF = nodeC.child1;
            final DynamicTreeNode nodeG = nodeC.child2;

            nodeC.child1 = nodeA;
            nodeC.parent = nodeA.parent;
            nodeA.parent = nodeC;

            if (nodeC.parent != null) {
                if (nodeC.parent.child1 == nodeA) {
                    nodeC.parent.child1 = nodeC;
                } else {
                    nodeC.parent.child2 = nodeC;
                }
            } else {
                root = nodeC;
            }

            // Rotate.
            if (nodeF.height > nodeG.height) {
                nodeC.child2 = nodeF;
                nodeA.child2 = nodeG;
                nodeG.parent = nodeA;
                // A is refit before C because C's box and height are built from A's.
                nodeA.aabb.union(nodeB.aabb, nodeG.aabb);
                nodeC.aabb.union(nodeA.aabb, nodeF.aabb);
                nodeA.height = (short) (Math.max(nodeB.height, nodeG.height) + 1);
                nodeC.height = (short) (Math.max(nodeA.height, nodeF.height) + 1);
            } else {
                nodeC.child2 = nodeG;
                nodeA.child2 = nodeF;
                nodeF.parent = nodeA;
                nodeA.aabb.union(nodeB.aabb, nodeF.aabb);
                nodeC.aabb.union(nodeA.aabb, nodeG.aabb);
                nodeA.height = (short) (Math.max(nodeB.height, nodeF.height) + 1);
                nodeC.height = (short) (Math.max(nodeA.height, nodeG.height) + 1);
            }

            // Returned so the caller refits and climbs from the new subtree root.
            return nodeC;
        }

        // Rotate B up.
        if (balance < -1) {
            final DynamicTreeNode nodeD = nodeB.child1;
            final DynamicTreeNode nodeE = nodeB.child2;

            nodeB.child1 = nodeA;
            nodeB.parent = nodeA.parent;
            nodeA.parent = nodeB;

            if (nodeB.parent != null) {
                if (nodeB.parent.child1 == nodeA) {
                    nodeB.parent.child1 = nodeB;
                } else {
                    nodeB.parent.child2 = nodeB;
                }
            } else {
                root = nodeB;
            }

            // Rotate.
            if (nodeD.height > nodeE.height) {
                nodeB.child2 = nodeD;
                nodeA.child1 = nodeE;
                nodeE.parent = nodeA;
                nodeA.aabb.union(nodeC.aabb, nodeE.aabb);
                nodeB.aabb.union(nodeA.aabb, nodeD.aabb);
                nodeA.height = (short) (Math.max(nodeC.height, nodeE.height) + 1);
                nodeB.height = (short) (Math.max(nodeA.height, nodeD.height) + 1);
            } else {
                nodeB.child2 = nodeE;
                nodeA.child1 = nodeD;
                nodeD.parent = nodeA;
                nodeA.aabb.union(nodeC.aabb, nodeD.aabb);
                nodeB.aabb.union(nodeA.aabb, nodeE.aabb);
                nodeA.height = (short) (Math.max(nodeC.height, nodeD.height) + 1);
                nodeB.height = (short) (Math.max(nodeA.height, nodeE.height) + 1);
            }

            return nodeB;
        }

        return nodeA;
    }

    /**
     * Allocates and initializes a new node.
     *
     * @return The node.
     */
    private DynamicTreeNode allocateNode() {
        // An empty free list means every slot is in use, so nodeCount equals the old length.
        // Example: growing 16 to 32 creates ids 16 to 31, chained in order with head 16.
        if (freeNodeId == NULL_NODE) {
            nodes = Arrays.copyOf(nodes, nodes.length * 2);
            int i = nodes.length - 1;

            while (i >= nodeCount) {
                nodes[i] = new DynamicTreeNode(i);
                nodes[i].parent = i != nodes.length - 1 ? nodes[i + 1] : null;
                nodes[i].height = -1;
                i--;
            }

            freeNodeId = nodeCount;
        }

        DynamicTreeNode node = nodes[freeNodeId];

        // Pop the head; its parent field holds the next free node.
        freeNodeId = node.parent != null ? node.parent.id : NULL_NODE;

        // Clears the free link and stale tree links. The box is not reset because every caller
        // overwrites it; height 0 marks a leaf.
        node.parent = null;
        node.child1 = null;
        node.child2 = null;
        node.height = 0;
        node.userData = null;
        nodeCount++;

        return node;
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given box.
     * An intersection result (fast accept) will not be performed.
     *
     * @param queryBox The box to test.
     */
    public void query(Box3 queryBox, List userDataList, OnQueryListener onQueryListener) {
        // An empty tree pushes null, and the loop skips it.
        nodeStack.push(root);

        while (!nodeStack.isEmpty()) {
            DynamicTreeNode node = nodeStack.pop();

            // Matches against fat boxes, so a hit is a candidate whose real box may not overlap.
            if (node == null || !node.aabb.intersects(queryBox)) {
                continue;
            }

            if (!node.isLeaf()) {
                nodeStack.push(node.child1);
                nodeStack.push(node.child2);
            } else {
                // userData is appended before the listener runs, so the hit that stops the query
                // is still added.
                if (userDataList != null) {
                    userDataList.add(node.userData);
                }
                // Returning false stops at once and leaves nodes on the stack; the clear below
                // drops them.
                if (onQueryListener != null && !onQueryListener.onQuery(node)) {
                    break;
                }
            }
        }

        nodeStack.clear();
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given sphere.
     * An intersection result (fast accept) will not be performed.
     *
     * @param querySphereCenter The sphere's center.
     * @param querySphereRadius The sphere's radius.
     */
    public void query(Vector3 querySphereCenter, float querySphereRadius, List userDataList, OnQueryListener onQueryListener) {
        nodeStack.push(root);

        while (!nodeStack.isEmpty()) {
            DynamicTreeNode node = nodeStack.pop();

            if (node == null || !node.aabb.intersects(querySphereCenter, querySphereRadius)) {
                continue;
            }

            if (!node.isLeaf()) {
                nodeStack.push(node.child1);
                nodeStack.push(node.child2);
            } else {
                if (userDataList != null) {
                    userDataList.add(node.userData);
                }
                if (onQueryListener != null && !onQueryListener.onQuery(node)) {
                    break;
                }
            }
        }

        nodeStack.clear();
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given box.
     * An intersection result (fast accept) will not be performed.
     *
     * @param queryBox          The box to test.
     * @param onQueryListener   A callback to perform with every object in the tree whose box
     *                          intersects {@code aabb}.
     */
    public void query(Box3 queryBox, OnQueryListener onQueryListener) {
        query(queryBox, null, onQueryListener);
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given box.
     * An intersection result (fast accept) will not be performed.
     *
     * @param queryBox          The box to test.
     * @param userDataList      A list of user data objects in the tree whose box intersects
     *                          {@code aabb}.
     */
    public void query(Box3 queryBox, List userDataList) {
        query(queryBox, userDataList, null);
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given sphere.
     * An intersection result (fast accept) will not be performed.
     *
     * @param querySphereCenter The sphere's center.
     * @param querySphereRadius The sphere's radius.
     * @param onQueryListener   A callback to perform with every object in the tree whose box
     *                          intersects the given sphere.
     */
    public void query(Vector3 querySphereCenter, float querySphereRadius, OnQueryListener onQueryListener) {
        query(querySphereCenter, querySphereRadius, null, onQueryListener);
    }

    /**
     * Query this tree with a callback for every node whose bounding box intersects the given sphere.
     * An intersection result (fast accept) will not be performed.
     *
     * @param querySphereCenter The sphere's center.
     * @param querySphereRadius The sphere's radius.
     * @param userDataList      A list of user data objects in the tree whose box intersects
     *                          the given sphere.
     */
    public void query(Vector3 querySphereCenter, float querySphereRadius, List userDataList) {
        query(querySphereCenter, querySphereRadius, userDataList, null);
    }

    /**
     * Get the user data.
     *
     * @param nodeId The node id.
     * @return The user data.
     */
    public Object getUserData(int nodeId) {
        return nodes[nodeId].userData;
    }

    /**
     * Get the fat AABB.
     *
     * @param nodeId The node id.
     * @return The fat AABB.
     */
    public final Box3 getFatAABB(int nodeId) {
        // Returns the stored box itself, not a copy; changing it alters the tree without
        // refitting.
        return nodes[nodeId].aabb;
    }

    /**
     * On query listener.
     */
    public interface OnQueryListener {

        /**
         * A method for query result listening.
         *
         * @param node The node who intercepts the set query box.
         * @return True if the query should continue; false otherwise.
         */
        boolean onQuery(DynamicTreeNode node);
    }

    public static class DynamicTreeNode {
        public final Box3 aabb = new Box3();
        public final int id;

        public DynamicTreeNode parent;
        public DynamicTreeNode child1;
        public DynamicTreeNode child2;

        public short height;

        public Object userData;

        private DynamicTreeNode(int id) {
            this.id = id;
        }

        public boolean isLeaf() {
            return child1 == null;
        }
    }

    /**
     * Recomputes recursively without reading the cached height field; cost grows with subtree
     * size.
     */
    public static short computeHeight(DynamicTreeNode node) {
        if (node.isLeaf()) {
            return 0;
        } else {
            short height1 = computeHeight(node.child1);
            short height2 = computeHeight(node.child2);
            return (short) (Math.max(height1, height2) + 1);
        }
    }
}
