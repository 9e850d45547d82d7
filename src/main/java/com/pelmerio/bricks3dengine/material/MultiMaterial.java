package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;

/**
 * MultiMaterial uses mesh groups to assign different
 * materials to different parts of the mesh.
 */
public class MultiMaterial extends Material {

    private final ArrayList<Group> groups = new ArrayList<>();

    /**
     * Adds the specified material to a new group.
     *
     * @param material The material for the new group.
     * @param index The index of the new group.
     * @param drawStart The drawStart of the new group.
     * @param drawCount The drawCount of the new group.
     */
    public void add(Material material, int index, int drawStart, int drawCount) {
        this.groups.add(new Group(material, index, drawStart, drawCount));
    }

    /**
     * Changes the specified group to the specific material.
     *
     * @param index The index of the group.
     * @param material The new material for the group.
     */
    public void set(int index, Material material) {
        for (Group group : this.groups) {
            if (group.index == index) {
                group.material = material;
            }
        }
    }

    /**
     * Gets the material for the given group.
     *
     * @param index The index of the group.
     * @return The material for the given group.
     */
    public Material get(int index) {
        for (Group group : this.groups) {
            if (group.index == index) {
                return group.material;
            }
        }
        return null;
    }

    /**
     * Gets the groups list.
     *
     * @return The groups list.
     */
    public ArrayList<Group> getGroups() {
        return this.groups;
    }

    /**
     * Static method to return a multi-material for this geometry.
     *
     * @param geometry A geometry with groups defined.
     * @param materials An array of materials.
     * @return The MultiMaterial.
     */
    public static MultiMaterial createFromGeometry(Geometry geometry, Material... materials) {
        if (geometry == null || geometry.groups.isEmpty()) return null;

        MultiMaterial multiMaterial = new MultiMaterial();
        ElementArrayBuffer indexBuffer = geometry.getIndices();
        int length = indexBuffer != null ? indexBuffer.length() : geometry.groups.count();
        int groupIndex, lastGroupIndex = Integer.MIN_VALUE, drawStart = 0;

        for (int i = 0; i < length; i++) {
            groupIndex = (int) geometry.groups.get(indexBuffer != null ? (int) indexBuffer.get(i) : i);
            if (groupIndex != lastGroupIndex) {
                if (lastGroupIndex >= 0) {
                    multiMaterial.add(materials[Math.min(lastGroupIndex, materials.length - 1)],
                            lastGroupIndex, drawStart, i - drawStart);
                }
                lastGroupIndex = groupIndex;
                drawStart = i;
            }
        }
        if (lastGroupIndex >= 0) {
            multiMaterial.add(materials[Math.min(lastGroupIndex, materials.length - 1)],
                    lastGroupIndex, drawStart, length - drawStart);
        }

        return multiMaterial;
    }

    /**
     * Recreates groups and materials from geometry.
     *
     * @param geometry A geometry with groups defined.
     */
    public void updateFromGeometry(Geometry geometry) {
        if (this.groups.isEmpty() || geometry == null || geometry.groups.isEmpty()) return;

        ElementArrayBuffer indexBuffer = geometry.getIndices();
        SparseArray<Material> materialsByIndex = new SparseArray<>();
        for (Group group : this.groups) {
            materialsByIndex.put(group.index, group.material);
        }
        this.groups.clear();
        // A group the geometry did not have before takes the last material, as in createFromGeometry
        Material lastMaterial = materialsByIndex.valueAt(materialsByIndex.size() - 1);

        int length = indexBuffer != null ? indexBuffer.length() : geometry.groups.count();
        int groupIndex, lastGroupIndex = Integer.MIN_VALUE, drawStart = 0;

        for (int i = 0; i < length; i++) {
            groupIndex = (int) geometry.groups.get(indexBuffer != null ? (int) indexBuffer.get(i) : i);
            if (groupIndex != lastGroupIndex) {
                if (lastGroupIndex >= 0) {
                    this.add(materialsByIndex.get(lastGroupIndex, lastMaterial), lastGroupIndex, drawStart,
                            i - drawStart);
                }
                lastGroupIndex = groupIndex;
                drawStart = i;
            }
        }
        if (lastGroupIndex >= 0) {
            this.add(materialsByIndex.get(lastGroupIndex, lastMaterial), lastGroupIndex, drawStart,
                    length - drawStart);
        }
    }

    @Override
    public boolean isTransparent() {
        for (Group group : this.groups) {
            if (group.material.isTransparent()) return true;
        }
        return false;
    }

    @Override
    public Transparency getTransparency() {
        return isTransparent() ? Transparency.Z_ORDER : Transparency.DISABLED;
    }

    @Override
    public void setNeedsUpdate(boolean value) {
        super.setNeedsUpdate(value);
        for (Group group : this.groups) {
            group.material.setNeedsUpdate(value);
        }
    }

    @Override
    public void onRender(GLRenderer renderer) {
        for (Group group : this.groups) {
            group.material.onRender(renderer);
        }
    }

    public static class Group {
        public Material material;
        public int index, drawStart, drawCount;

        public Group(Material material, int index, int drawStart, int drawCount) {
            this.material = material;
            this.index = index;
            this.drawStart = drawStart;
            this.drawCount = drawCount;
        }
    }
}
