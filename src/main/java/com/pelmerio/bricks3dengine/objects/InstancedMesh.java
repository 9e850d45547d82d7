package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Draws many sub-meshes as instances of one geometry. Each sub-mesh takes 11 floats in
 * geometry.transforms: position xyz at 0-2, a w value at 3 (written as 1f), quaternion at 4-7 and
 * scale at 8-10. So index 2 starts at 22 and its quaternion at 26. Textured materials keep 2
 * tile-offset floats per sub-mesh; others keep 3 color floats.
 */
public class InstancedMesh extends Mesh {
    private int subMeshCount = 0;
    private int currentSubMeshId = 0;
    private int[] subMeshIndices;
    private final InstancedGeometry geometry;

    public InstancedMesh(InstancedGeometry geometry, InstancedMeshMaterial material) {
        super(geometry, material);
        this.geometry = geometry;
        // Hidden until the first sub-mesh is added.
        setVisible(false);
        setFrustumCulling(FrustumCulling.DISABLED);
    }

    /**
     * Resize the data buffers for sub-mesh indices, transforms and colors or tile offsets.
     */
    private void allocateArrayBuffers() {
        // Must run after subMeshCount is raised. Existing data is kept and new slots are zero.
        // Only tileOffsets or colors is resized, whichever the current texture state selects.
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        boolean isTextureSet = material.getTexture() != null;
        if (subMeshIndices == null || subMeshIndices.length == 0) {
            subMeshIndices = new int[this.subMeshCount];
            geometry.transforms.put(new float[this.subMeshCount * 11]);
            if (isTextureSet) {
                material.tileOffsets.put(new float[this.subMeshCount * 2]);
            } else {
                material.colors.put(new float[this.subMeshCount * 3]);
            }
        } else {
            subMeshIndices = Arrays.copyOf(subMeshIndices, this.subMeshCount);
            geometry.transforms.put(Arrays.copyOf(geometry.transforms.array(), this.subMeshCount * 11));
            if (isTextureSet) {
                material.tileOffsets.put(Arrays.copyOf(material.tileOffsets.array(), this.subMeshCount * 2));
            } else {
                material.colors.put(Arrays.copyOf(material.colors.array(), this.subMeshCount * 3));
            }
        }
    }

    /**
     * Add a new sub-mesh to the instanced mesh.
     *
     * @param color      The fill color for the sub-mesh.
     * @param tileOffset The offset of the texture tile atlas.
     * @param position   The position of the sub-mesh.
     * @param quaternion The rotation of the sub-mesh.
     * @param scale      The scale of the sub-mesh.
     * @return A unique identifier for the sub-mesh.
     */
    public int addSubMesh(int color, Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        // The new sub-mesh takes the next free slot; its id comes from a separate counter.
        int subMeshIndex = this.subMeshCount;
        boolean isTextureSet = material.getTexture() != null;
        this.subMeshCount += 1;
        allocateArrayBuffers();
        geometry.transforms.put(subMeshIndex, position.x, position.y, position.z, 1f, quaternion.x, quaternion.y, quaternion.z, quaternion.w, scale.x, scale.y, scale.z);
        if (isTextureSet) {
            // With a texture set, tileOffset must not be null and color is ignored. Without one,
            // tileOffset is not read.
            material.tileOffsets.set(subMeshIndex, tileOffset.x, tileOffset.y);
            material.tileOffsets.setNeedsUpdate(true);
        } else {
            ColorUtils.toFloatArray(color, material.colors, subMeshIndex);
            material.colors.setNeedsUpdate(true);
        }
        geometry.setInstancedCount(this.subMeshCount);
        geometry.transforms.setNeedsUpdate(true);
        setVisible(true);
        // Ids only grow, so subMeshIndices stays ascending and indexOfSubMeshId can binary-search
        // it.
        int subMeshId = this.currentSubMeshId;
        subMeshIndices[subMeshIndex] = subMeshId;
        this.currentSubMeshId += 1;
        return subMeshId;
    }

    /**
     * Add a new sub-mesh to the instanced mesh with solid color and not texture.
     *
     * @param color      The fill color for the sub-mesh.
     * @param position   The position of the sub-mesh.
     * @param quaternion The rotation of the sub-mesh.
     * @param scale      The scale of the sub-mesh.
     * @return A unique identifier for the sub-mesh.
     */
    public int addSubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(color, null, position, quaternion, scale);
    }

    /**
     * Add a new sub-mesh to the instanced mesh with solid color and not texture.
     *
     * @param color      The fill color for the sub-mesh.
     * @param position   The position of the sub-mesh.
     * @param quaternion The rotation of the sub-mesh.
     * @return A unique identifier for the sub-mesh.
     */
    public int addSubMesh(int color, Vector3 position, Quaternion quaternion) {
        return addSubMesh(color, null, position, quaternion, Vector3.one);
    }

    /**
     * Add a new sub-mesh to the instanced mesh with texture and not solid color.
     *
     * @param tileOffset The offset of the texture tile atlas.
     * @param position   The position of the sub-mesh.
     * @param quaternion The rotation of the sub-mesh.
     * @param scale      The scale of the sub-mesh.
     * @return A unique identifier for the sub-mesh.
     */
    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return addSubMesh(0, tileOffset, position, quaternion, scale);
    }

    /**
     * Add a new sub-mesh to the instanced mesh with texture and not solid color.
     *
     * @param tileOffset The offset of the texture tile atlas.
     * @param position   The position of the sub-mesh.
     * @param quaternion The rotation of the sub-mesh.
     * @return A unique identifier for the sub-mesh.
     */
    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion) {
        return addSubMesh(0, tileOffset, position, quaternion, Vector3.one);
    }

    /**
     * Add an array of sub-meshes.
     *
     * @param subMeshList The array of sub-meshes.
     */
    public void addSubMeshes(ArrayList<SubMesh> subMeshList) {
        // Hidden while the buffers are filled. An empty list leaves the mesh hidden only when it
        // has no sub-meshes.
        setVisible(false);
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        int subMeshIndex = this.subMeshCount;
        this.subMeshCount += subMeshList.size();
        boolean isTextureSet = material.getTexture() != null;
        allocateArrayBuffers();
        for (int i = subMeshIndex, j = 0; i < this.subMeshCount; i++, j++) {
            SubMesh subMesh = subMeshList.get(j);
            geometry.transforms.put(i, subMesh.position.x, subMesh.position.y, subMesh.position.z, 1f, subMesh.orientation.x, subMesh.orientation.y, subMesh.orientation.z, subMesh.orientation.w, subMesh.scale.x, subMesh.scale.y, subMesh.scale.z);
            if (isTextureSet) {
                // A null tile offset leaves the slot at zero.
                if (subMesh.tileOffset != null) {
                    material.tileOffsets.set(i, subMesh.tileOffset.x, subMesh.tileOffset.y);
                }
            } else {
                ColorUtils.toFloatArray(subMesh.color, material.colors, i);
            }
            int subMeshId = this.currentSubMeshId++;
            // The id is also written back to the SubMesh.
            subMesh.id = subMeshId;
            subMeshIndices[i] = subMeshId;
        }
        geometry.setInstancedCount(this.subMeshCount);
        geometry.transforms.setNeedsUpdate(true);
        if (isTextureSet) {
            material.tileOffsets.setNeedsUpdate(true);
        } else {
            material.colors.setNeedsUpdate(true);
        }
        setVisible(this.subMeshCount > 0);
    }

    public void removeSubMesh(int subMeshId) {
        if (subMeshCount == 0)
            return;
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        boolean isTextureSet = material.getTexture() != null;
        // Negative for an unknown id. The data then stays as is, but the instanced count and
        // visibility are still reset.
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            geometry.transforms.remove(index);
            geometry.transforms.setNeedsUpdate(true);
            if (isTextureSet) {
                material.tileOffsets.remove(index);
                material.tileOffsets.setNeedsUpdate(true);
            } else {
                material.colors.remove(index);
                material.colors.setNeedsUpdate(true);
            }
            subMeshCount--;
            // Removing shifts later sub-meshes down one slot, keeping the ids ascending.
            subMeshIndices = ArrayUtils.remove(subMeshIndices, index, 1);
        }
        geometry.setInstancedCount(subMeshIndices.length);
        setVisible(subMeshCount > 0);
    }

    public void clear() {
        subMeshCount = 0;
        // Ids restart from 0, so ids kept from before the clear may match new sub-meshes.
        currentSubMeshId = 0;
        setVisible(false);
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        boolean isTextureSet = material.getTexture() != null;
        subMeshIndices = new int[0];
        geometry.transforms.clear(false);
        geometry.transforms.setNeedsUpdate(true);
        if (isTextureSet) {
            material.tileOffsets.clear(false);
            material.tileOffsets.setNeedsUpdate(true);
        } else {
            material.colors.clear(false);
            material.colors.setNeedsUpdate(true);
        }
        geometry.setInstancedCount(0);
        removeAllChildren();
    }

    public void updateSubMesh(int subMeshId, int color) {
        int index = indexOfSubMeshId(subMeshId);
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        // A textured mesh has no colors, so this call does nothing for it.
        if (index >= 0 && !material.colors.isEmpty()) {
            ColorUtils.toFloatArray(color, material.colors, index);
            material.colors.setNeedsUpdate(true);
        }
    }

    public void updateSubMesh(int subMeshId, boolean value) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            geometry.transforms.setW(index, value ? 1 : 0);
            geometry.transforms.setNeedsUpdate(true);
        }
    }

    public void updateSubMesh(int subMeshId, Vector3 position, Quaternion quaternion, Vector3 scale) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            if (position != null) {
                // Offsets follow the 11-float layout: position at 0, quaternion at 4, scale at 8.
                position.toArray(geometry.transforms.array(), index * 11);
                geometry.transforms.setNeedsUpdate(true);
            }
            if (quaternion != null) {
                quaternion.toArray(geometry.transforms.array(), index * 11 + 4);
                geometry.transforms.setNeedsUpdate(true);
            }
            if (scale != null) {
                scale.toArray(geometry.transforms.array(), index * 11 + 8);
                geometry.transforms.setNeedsUpdate(true);
            }
        }
    }

    public void updateSubMeshes(boolean value) {
        for (int i = 0; i < subMeshCount; i++) {
            geometry.transforms.setW(i, value ? 1 : 0);
        }
        geometry.transforms.setNeedsUpdate(true);
    }

    public void getSubMeshTransform(int subMeshId, Vector3 position, Quaternion quaternion, Vector3 scale) {
        int index = indexOfSubMeshId(subMeshId);
        if (index >= 0) {
            if (position != null) {
                position.fromArrayBuffer(geometry.transforms, index, 0);
            }
            if (quaternion != null) {
                quaternion.fromArrayBuffer(geometry.transforms, index, 4);
            }
            if (scale != null) {
                scale.fromArrayBuffer(geometry.transforms, index, 8);
            }
        }
    }

    /**
     * Returns opaque black for an unknown id or a textured mesh.
     */
    public int getSubMeshColor(int subMeshId) {
        int index = indexOfSubMeshId(subMeshId);
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        if (index >= 0 && !material.colors.isEmpty()) {
            return material.getColorAt(index);
        }
        // opaque black
        return 0xFF000000;
    }

    /**
     * Returns false and leaves tileOffset untouched for an unknown id or an untextured mesh.
     */
    public boolean getSubMeshTileOffset(int id, Vector2 tileOffset) {
        int index = indexOfSubMeshId(id);
        InstancedMeshMaterial material = (InstancedMeshMaterial) this.material;
        if (index >= 0 && !material.tileOffsets.isEmpty()) {
            tileOffset.fromArrayBuffer(material.tileOffsets, index);
            return true;
        }
        return false;
    }

    public int getSubMeshCount() {
        return subMeshCount;
    }

    /**
     * Only the counter changes; the buffers are resized to it on the next add.
     */
    public void setSubMeshCount(int subMeshCount) {
        this.subMeshCount = subMeshCount;
    }

    /**
     * Returns the internal array, so changing it affects lookups.
     */
    public int[] getSubMeshIndices() {
        return subMeshIndices;
    }

    /**
     * Binary search needs subMeshIndices in ascending order. A missing id gives a negative result.
     */
    public int indexOfSubMeshId(int subMeshId) {
        return Arrays.binarySearch(subMeshIndices, subMeshId);
    }

    /**
     * The array must be ascending and match subMeshCount for lookups to work.
     */
    public void setSubMeshIndices(int[] subMeshIndices) {
        this.subMeshIndices = subMeshIndices;
    }

    public boolean isSubMeshVisible(int id) {
        int index = indexOfSubMeshId(id);
        // A sub-mesh counts as visible only when its w value is exactly 1.
        return index >= 0 && geometry.transforms.getW(index) == 1;
    }
}
