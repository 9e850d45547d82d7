/*
 * Stores boxes with attached user data in a tree of nested bounds, where each box is kept in the
 * deepest node that fully contains it, down to a fixed depth. Insertion creates child nodes
 * lazily, and drops them again if they were created for a box that none of them can hold. The
 * sphere and box queries gather user data from intersecting elements and skip any child whose
 * bounds miss the query region. removeEmptyChildren, countElements and computeHeight all walk the
 * tree recursively through the same children arrays.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class Octree {
    /**
     * Nodes at level 8 never subdivide, so an element that would fit a smaller cell still stays at
     * that level.
     */
    private static final byte MAX_LEVEL = 8;

    /**
     * Holds elements that fit inside this node's box but not inside any child's box, or that
     * reached the depth limit.
     */
    private final ArrayList<OctreeElement> elements = new ArrayList<>();
    /**
     * Null until the first subdivide, then eight entries. removeEmptyChildren can shrink it, after
     * which an index no longer stands for a fixed octant.
     */
    private Octree[] children;
    public final Box3 aabb = new Box3();

    public Octree() {
    }

    public Octree(Box3 aabb) {
        this.aabb.copy(aabb);
    }

    public boolean insert(Box3 aabb, Object userData) {
        return insert(aabb, userData, 0);
    }

    /**
     * Returns false only when this node's box does not fully contain the box; otherwise the
     * element is stored somewhere in this subtree. Children are tried in array order and the first
     * one that accepts the box keeps it. A box that straddles a center plane fits no child and
     * stays at this node.
     */
    private boolean insert(Box3 aabb, Object userData, int level) {
        if (!this.aabb.contains(aabb)) {
            return false;
        }
        if (level < MAX_LEVEL) {
            boolean subdivided = false;
            if (!hasSubdivided()) {
                subdivide();
                subdivided = true;
            }

            for (Octree child : children) {
                if (child.insert(aabb, userData, level + 1)) {
                    return true;
                }
            }

            // Children created only for this call are discarded if none of them took the element,
            // so failed attempts leave no empty subtrees. Children that already existed are kept.
            if (subdivided) {
                children = null;
            }
        }
        elements.add(new OctreeElement(aabb, userData));
        return true;
    }

    public boolean hasSubdivided() {
        return children != null && children.length > 0;
    }

    /**
     * Splits the box at its center into eight octants. Child 0 spans from the min corner to the
     * center, and child 6 spans from the center to the max corner.
     */
    private void subdivide() {
        if (hasSubdivided()) {
            return;
        }
        Vector3 center = aabb.getCenter();
        children = new Octree[8];
        children[0] = new Octree(new Box3(aabb.min, center));
        children[1] = new Octree(new Box3(center.x, aabb.min.y, aabb.min.z, aabb.max.x, center.y, center.z));
        children[2] = new Octree(new Box3(center.x, aabb.min.y, center.z, aabb.max.x, center.y, aabb.max.z));
        children[3] = new Octree(new Box3(aabb.min.x, aabb.min.y, center.z, center.x, center.y, aabb.max.z));
        children[4] = new Octree(new Box3(aabb.min.x, center.y, aabb.min.z, center.x, aabb.max.y, center.z));
        children[5] = new Octree(new Box3(center.x, center.y, aabb.min.z, aabb.max.x, aabb.max.y, center.z));
        children[6] = new Octree(new Box3(center, aabb.max));
        children[7] = new Octree(new Box3(aabb.min.x, center.y, center.z, center.x, aabb.max.y, aabb.max.z));
    }

    /**
     * Appends to result without clearing it, so the caller can accumulate results over several
     * calls. Each element lives in exactly one node, so one call adds its user data at most once.
     */
    public List query(Vector3 center, float radius, List result) {
        for (Octree.OctreeElement element : elements) {
            if (element.aabb.intersects(center, radius)) {
                result.add(element.userData);
            }
        }
        if (hasSubdivided()) {
            for (Octree child : children) {
                if (child.aabb.intersects(center, radius)) {
                    child.query(center, radius, result);
                }
            }
        }
        return result;
    }

    /**
     * Uses the same traversal as the sphere query, with box overlap as the test for both elements
     * and children.
     */
    public List query(Box3 aabb, List result) {
        for (Octree.OctreeElement element : elements) {
            if (element.aabb.intersects(aabb)) {
                result.add(element.userData);
            }
        }
        if (hasSubdivided()) {
            for (Octree child : children) {
                if (child.aabb.intersects(aabb)) {
                    child.query(aabb, result);
                }
            }
        }
        return result;
    }

    public ArrayList<Octree.OctreeElement> getElements() {
        return elements;
    }

    public Octree[] getChildren() {
        return children;
    }

    public void removeEmptyChildren() {
        if (hasSubdivided()) {
            // Walks backward so that removing index i does not shift the entries still to be
            // visited. If every child is removed, the array ends up empty and hasSubdivided
            // reports false.
            for (int i = children.length - 1; i >= 0; i--) {
                if (countElements(children[i]) == 0) {
                    children = ArrayUtils.remove(children, i, 1);
                } else {
                    children[i].removeEmptyChildren();
                }
            }
        }
    }

    public static int countElements(Octree tree) {
        int count = tree.elements.size();
        if (tree.hasSubdivided()) {
            for (Octree child : tree.children) {
                count += countElements(child);
            }
        }
        return count;
    }

    /**
     * A leaf has height 0, and any other node is one more than its tallest child. For example, a
     * root whose children are all leaves gets max(0, 0+1) = 1.
     */
    public static short computeHeight(Octree tree) {
        short height = 0;
        if (tree.hasSubdivided()) {
            for (Octree child : tree.children) {
                height = (short) Math.max(height, computeHeight(child) + 1);
            }
        }
        return height;
    }

    public static class OctreeElement {
        public final Box3 aabb = new Box3();
        public final Object userData;

        private OctreeElement(Box3 aabb, Object userData) {
            // Copies the given box into this element's own Box3, so later changes to the caller's
            // box do not move the element.
            this.aabb.copy(aabb);
            this.userData = userData;
        }
    }
}
