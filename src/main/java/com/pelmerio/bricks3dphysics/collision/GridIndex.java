package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a 3D grid index to quickly find overlapping entities.
 */
public class GridIndex {

    /**
     * Half of the clamped size on each axis; the grid spans center plus or minus halfExtents.
     */
    public final Vector3 halfExtents = new Vector3();
    /**
     * Moving center does not relocate entities; each keeps the cells computed at its last add or
     * update.
     */
    public final Vector3 center = new Vector3();
    /**
     * Cells per unit length. Example: size 100 with 10 cells gives cell size 10 and an inverse of
     * 0.1.
     */
    public final float invCellSizeX, invCellSizeY, invCellSizeZ;
    public final short cellsX, cellsY, cellsZ;

    /**
     * Scratch range shared by add, update and the range queries. The synchronized methods keep one
     * call from overwriting another's range.
     */
    private final short[] range = new short[6];
    /**
     * Slots addressed by the index add returns. The list never shrinks; a removed slot keeps its
     * Entity with null userData until freeList reuses it.
     */
    private final ArrayList<Entity> entities = new ArrayList<>();
    /**
     * Flattened x-major with z fastest. An entry stays null until an entity first lands in it.
     */
    private final ArrayList<Entity>[] cells;

    /**
     * Entities marked during one query, kept so their skip flags can be reset afterwards.
     */
    private final ArrayList<Entity> skipEntities = new ArrayList<>();

    /**
     * Indices of removed slots, reused last in, first out.
     */
    private final ArrayList<Integer> freeList = new ArrayList<>(0);

    /**
     * @param sizeX  The width of the index in space.
     * @param sizeY  The height of the index in space.
     * @param sizeZ  The depth of the index in space.
     * @param cellsX The number of cells of the index along the X axis.
     * @param cellsY The number of cells of the index along the Y axis.
     * @param cellsZ The number of cells of the index along the Z axis.
     */
    public GridIndex(float sizeX, float sizeY, float sizeZ, int cellsX, int cellsY, int cellsZ) {
        // Ensure the number of cells is positive.
        this.cellsX = (short) Math.max(1, cellsX);
        // Counts must fit in a short, because the cast comes after the clamp to 1.
        this.cellsY = (short) Math.max(1, cellsY);
        this.cellsZ = (short) Math.max(1, cellsZ);

        // Ensure the size is positive.
        sizeX = Math.max(1, sizeX);
        // Sizes below 1 become 1, so no axis gets a zero cell size or divides by zero.
        sizeY = Math.max(1, sizeY);
        sizeZ = Math.max(1, sizeZ);

        // Compute the half extents.
        halfExtents.set(sizeX, sizeY, sizeZ).multiply(0.5f);

        // Create the entity cells.
        cells = new ArrayList[this.cellsX * this.cellsY * this.cellsZ];

        // Precompute the inverse of the cell size.
        invCellSizeX = 1.0f / (sizeX / this.cellsX);
        invCellSizeY = 1.0f / (sizeY / this.cellsY);
        invCellSizeZ = 1.0f / (sizeZ / this.cellsZ);
    }

    /**
     * The grid index width.
     *
     * @return The width.
     */
    public float getWidth() {
        // Gives back the clamped sizeX, up to float rounding; for example 10 / 0.1 = 100.
        return cellsX / invCellSizeX;
    }

    /**
     * The grid index height.
     *
     * @return The height.
     */
    public float getHeight() {
        return cellsY / invCellSizeY;
    }

    /**
     * The grid index depth.
     *
     * @return The depth.
     */
    public float getDepth() {
        return cellsZ / invCellSizeZ;
    }

    /**
     * Gets the index of the cell at the defined position.
     *
     * @param position The position to be taken into account.
     * @return The index of the cell.
     */
    public int getIndexAt(Vector3 position) {
        return getIndexAt(position, null);
    }

    /**
     * Gets the index of the cell at the defined position.
     *
     * @param position The position to be taken into account.
     * @param cells    An optional array where the range of cells is added, which is structured as follows:
     *                 cells[0]: The first cell index on the X axis.
     *                 cells[1]: The last cell index on the X axis (exclusive).
     *                 cells[2]: The first cell index on the Y axis.
     *                 cells[3]: The last cell index on the Y axis (exclusive).
     *                 cells[4]: The first cell index on the Z axis.
     *                 cells[5]: The last cell index on the Z axis (exclusive).
     * @return The index of the cell.
     */
    public int getIndexAt(Vector3 position, short[] cells) {
        // Clamp the position.
        float x = Mathf.clamp(position.x - center.x, -halfExtents.x, halfExtents.x) + halfExtents.x;
        // The shift after clamping maps into [0, size], so positions outside the grid fall into
        // border cells.
        float y = Mathf.clamp(position.y - center.y, -halfExtents.y, halfExtents.y) + halfExtents.y;
        float z = Mathf.clamp(position.z - center.z, -halfExtents.z, halfExtents.z) + halfExtents.z;

        // Calculate the cell indices.
        short cx = (short) Mathf.clamp(Mathf.floor(x * invCellSizeX), 0, cellsX - 1);
        // A point on the upper face maps one past the last cell, and the clamp pulls it back.
        // Example: y = 100 with size 100 and 10 cells gives 10, kept as 9.
        short cy = (short) Mathf.clamp(Mathf.floor(y * invCellSizeY), 0, cellsY - 1);
        short cz = (short) Mathf.clamp(Mathf.floor(z * invCellSizeZ), 0, cellsZ - 1);

        // Add the cell indices to the array.
        if (cells != null) {
            cells[0] = cx;
            // A single-cell range, with exclusive upper ends.
            cells[1] = (short) (cx + 1);
            cells[2] = cy;
            cells[3] = (short) (cy + 1);
            cells[4] = cz;
            cells[5] = (short) (cz + 1);
        }

        // Same flattening as addEntityToCells and queryRange; all three must stay in step.
        return cx * cellsY * cellsZ + cy * cellsZ + cz;
    }

    /**
     * Get the cells at the defined position and radius.
     *
     * @param position The position to be taken into account.
     * @param radius   The detection radius.
     * @param cells    An array where the range of cells is added, which is structured as follows:
     *                 cells[0]: The first cell index on the X axis.
     *                 cells[1]: The last cell index on the X axis (exclusive).
     *                 cells[2]: The first cell index on the Y axis.
     *                 cells[3]: The last cell index on the Y axis (exclusive).
     *                 cells[4]: The first cell index on the Z axis.
     *                 cells[5]: The last cell index on the Z axis (exclusive).
     */
    public void getCellsAt(Vector3 position, float radius, short[] cells) {
        // Clamp the position.
        float x = Mathf.clamp(position.x - center.x, -halfExtents.x, halfExtents.x) + halfExtents.x;
        // The center is clamped before the radius is applied, so a sphere centred outside the grid
        // is treated as centred on its border.
        float y = Mathf.clamp(position.y - center.y, -halfExtents.y, halfExtents.y) + halfExtents.y;
        float z = Mathf.clamp(position.z - center.z, -halfExtents.z, halfExtents.z) + halfExtents.z;

        // Calculate the cell indices.
        cells[0] = (short) Mathf.clamp(Mathf.floor((x - radius) * invCellSizeX - 0.00001f), 0, cellsX);
        // The 0.00001 margins make a sphere that touches a cell boundary also take the neighbour.
        // Example: cell size 10, x = 25, radius 5 gives floor(1.99999) = 1 to ceil(3.00001) = 4,
        // so cells 1 to 3. Ends clamp to [0, cellsX] because the upper end is exclusive.
        cells[1] = (short) Mathf.clamp(Mathf.ceil((x + radius) * invCellSizeX + 0.00001f), 0, cellsX);

        cells[2] = (short) Mathf.clamp(Mathf.floor((y - radius) * invCellSizeY - 0.00001f), 0, cellsY);
        // With radius 0 and y = 25, the range is 2 to 3, a single cell.
        cells[3] = (short) Mathf.clamp(Mathf.ceil((y + radius) * invCellSizeY + 0.00001f), 0, cellsY);

        cells[4] = (short) Mathf.clamp(Mathf.floor((z - radius) * invCellSizeZ - 0.00001f), 0, cellsZ);
        // A negative radius can push the start past the end. The loops then do nothing, and the
        // entity lands in no cell.
        cells[5] = (short) Mathf.clamp(Mathf.ceil((z + radius) * invCellSizeZ + 0.00001f), 0, cellsZ);
    }

    /**
     * Get the cells at the defined box.
     *
     * @param box The box to be taken into account.
     * @param cells    An array where the range of cells is added, which is structured as follows:
     *                 cells[0]: The first cell index on the X axis.
     *                 cells[1]: The last cell index on the X axis (exclusive).
     *                 cells[2]: The first cell index on the Y axis.
     *                 cells[3]: The last cell index on the Y axis (exclusive).
     *                 cells[4]: The first cell index on the Z axis.
     *                 cells[5]: The last cell index on the Z axis (exclusive).
     */
    public void getCellsAt(Box3 box, short[] cells) {
        // Min and max are clamped separately, so a box wholly outside still maps to border cells.
        // Example: with size 100 and 10 cells, a box beyond +X gives floor(9.99999) = 9 to
        // ceil(10.00001) clamped to 10, which is cell 9 only.
        float minX = Mathf.clamp(box.min.x - center.x, -halfExtents.x, halfExtents.x) + halfExtents.x;
        float maxX = Mathf.clamp(box.max.x - center.x, -halfExtents.x, halfExtents.x) + halfExtents.x;

        float minY = Mathf.clamp(box.min.y - center.y, -halfExtents.y, halfExtents.y) + halfExtents.y;
        float maxY = Mathf.clamp(box.max.y - center.y, -halfExtents.y, halfExtents.y) + halfExtents.y;

        float minZ = Mathf.clamp(box.min.z - center.z, -halfExtents.z, halfExtents.z) + halfExtents.z;
        float maxZ = Mathf.clamp(box.max.z - center.z, -halfExtents.z, halfExtents.z) + halfExtents.z;

        // Calculate the cell indices.
        cells[0] = (short) Mathf.clamp(Mathf.floor(minX * invCellSizeX - 0.00001f), 0, cellsX);
        // Uses the same margins as the sphere version, so a box edge lying on a boundary also
        // takes the neighbouring cell.
        cells[1] = (short) Mathf.clamp(Mathf.ceil(maxX * invCellSizeX + 0.00001f), 0, cellsX);

        cells[2] = (short) Mathf.clamp(Mathf.floor(minY * invCellSizeY - 0.00001f), 0, cellsY);
        cells[3] = (short) Mathf.clamp(Mathf.ceil(maxY * invCellSizeY + 0.00001f), 0, cellsY);

        cells[4] = (short) Mathf.clamp(Mathf.floor(minZ * invCellSizeZ - 0.00001f), 0, cellsZ);
        cells[5] = (short) Mathf.clamp(Mathf.ceil(maxZ * invCellSizeZ + 0.00001f), 0, cellsZ);
    }

    /**
     * Add a user data object that can be recovered in queries.
     *
     * @param position The position to be taken into account.
     * @param radius   The entity detection radius.
     * @param userData The user data object.
     * @return The index of the entity.
     */
    public synchronized int add(Vector3 position, float radius, Object userData) {
        // Writes the shared range; the method lock keeps another call from overwriting it before
        // addObjectToCells reads it.
        getCellsAt(position, radius, range);
        return addObjectToCells(range, userData);
    }

    /**
     * Add a user data object that can be recovered in queries.
     *
     * @param box      The box to be taken into account.
     * @param userData The user data object.
     * @return The index of the entity.
     */
    public synchronized int add(Box3 box, Object userData) {
        getCellsAt(box, range);
        return addObjectToCells(range, userData);
    }

    /**
     * Add an object to the index.
     *
     * @param cells    An array with the range of cells, which is structured as follows:
     *                 cells[0]: The first cell index on the X axis.
     *                 cells[1]: The last cell index on the X axis (exclusive).
     *                 cells[2]: The first cell index on the Y axis.
     *                 cells[3]: The last cell index on the Y axis (exclusive).
     *                 cells[4]: The first cell index on the Z axis.
     *                 cells[5]: The last cell index on the Z axis (exclusive).
     * @param userData The user data object.
     * @return The index of the entity.
     */
    private int addObjectToCells(short[] cells, Object userData) {
        int index;
        Entity entity;

        if (!freeList.isEmpty()) {
            // Reuses the most recently freed slot, whose Entity already has an empty cells list
            // from remove.
            index = freeList.remove(freeList.size() - 1);
            entity = entities.get(index);
        } else {
            index = entities.size();
            entities.add(entity = new Entity());
        }

        // A non-null userData is what marks a slot live. An entity stored with null is ignored by
        // update and remove and never returns to freeList.
        entity.userData = userData;
        addEntityToCells(entity, cells);

        return index;
    }

    /**
     * Removes an entity from its cells
     * @param entity The entity to be removed.
     */
    private void removeEntityFromCells(Entity entity) {
        // Here cells is the field array; entity.cells holds the flattened indices recorded when
        // the entity was added.
        for (int i = 0; i < entity.cells.size(); i++) {
            int cellIndex = entity.cells.get(i);
            ArrayList<Entity> cell = cells[cellIndex];
            if (cell != null) {
                // Entity does not override equals, so this removes by identity.
                cell.remove(entity);
            }
        }
        // Emptied so the next addEntityToCells records only the new cells.
        entity.cells.clear();
    }

    /**
     * Add an existing entity to cells.
     *
     * @param entity The entity to be added.
     * @param cells  An array with the range of cells, which is structured as follows:
     *               cells[0]: The first cell index on the X axis.
     *               cells[1]: The last cell index on the X axis (exclusive).
     *               cells[2]: The first cell index on the Y axis.
     *               cells[3]: The last cell index on the Y axis (exclusive).
     *               cells[4]: The first cell index on the Z axis.
     *               cells[5]: The last cell index on the Z axis (exclusive).
     */
    private void addEntityToCells(Entity entity, short[] cells) {
        // The parameter shadows the field, so the grid is reached through this.cells.
        for (int cx = cells[0]; cx < cells[1]; cx++) {
            for (int cy = cells[2]; cy < cells[3]; cy++) {
                for (int cz = cells[4]; cz < cells[5]; cz++) {
                    int index = cx * cellsY * cellsZ + cy * cellsZ + cz;

                    // Created lazily and never set back to null, even once emptied.
                    if (this.cells[index] == null) {
                        this.cells[index] = new ArrayList<>();
                    }

                    entity.cells.add(index);
                    this.cells[index].add(entity);
                }
            }
        }
    }

    /**
     * Update the entity position in space.
     *
     * @param index    The index of the entity.
     * @param sphere   The entity spherical detection.
     */
    public synchronized void update(int index, Sphere sphere) {
        update(index, sphere.center, sphere.radius);
    }

    /**
     * Update the entity position in space.
     *
     * @param index    The index of the entity.
     * @param position The position to be taken into account.
     * @param radius   The entity detection radius.
     */
    public synchronized void update(int index, Vector3 position, float radius) {
        Entity entity = getEntityAt(index);

        // Out-of-range or removed indices are ignored.
        if (entity == null || entity.userData == null) {
            return;
        }

        // Old cells are cleared first, so the entity ends up only in the new range.
        removeEntityFromCells(entity);

        getCellsAt(position, radius, range);
        addEntityToCells(entity, range);
    }

    /**
     * Update the entity position in space.
     *
     * @param index    The index of the entity.
     * @param box      The box to be taken into account.
     */
    public synchronized void update(int index, Box3 box) {
        Entity entity = getEntityAt(index);

        if (entity == null || entity.userData == null) {
            return;
        }

        removeEntityFromCells(entity);

        getCellsAt(box, range);
        addEntityToCells(entity, range);
    }

    /**
     * Remove an object from the index.
     *
     * @param index The index of the entity.
     */
    public synchronized void remove(int index) {
        Entity entity = getEntityAt(index);

        if (entity == null || entity.userData == null) {
            return;
        }

        removeEntityFromCells(entity);

        // Marks the slot free. A second remove returns early above, so the index enters freeList
        // only once.
        entity.userData = null;

        freeList.add(index);
    }

    /**
     * Get the user data object of the entity.
     *
     * @param index The entity index.
     * @return The user data object.
     */
    public Object getUserData(int index) {
        Entity entity = getEntityAt(index);
        return entity != null ? entity.userData : null;
    }

    /**
     * Get the cells intercepted by the entity.
     *
     * @param index The entity index.
     * @return The list of intercepted cells.
     */
    public ArrayList<Integer> getEntityCells(int index) {
        Entity entity = getEntityAt(index);
        // Returns a copy, or null for an unknown or removed index.
        return entity != null && entity.userData != null ? new ArrayList<>(entity.cells) : null;
    }

    /**
     * Return the number of entities in this index.
     *
     * @return The number of entities.
     */
    public int getEntityCount() {
        // Counts slots, including removed ones waiting to be reused.
        return entities.size();
    }

    /**
     * Returns an entity.
     *
     * @param index The entity index.
     * @return The Entity.
     */
    private Entity getEntityAt(int index) {
        return index >= 0 && index < entities.size() ? entities.get(index) : null;
    }

    /**
     * Get entities that might be overlapping the defined box.
     *
     * @param box     A box.
     * @param results The query results.
     */
    public synchronized void query(Box3 box, List results) {
        getCellsAt(box, this.range);
        queryRange(this.range, results);
    }

    /**
     * Get entities that might be overlapping the given position and radius.
     *
     * @param position The position to be taken into account.
     * @param radius   The detection radius.
     * @param results  The query results.
     */
    public synchronized void query(Vector3 position, float radius, List results) {
        getCellsAt(position, radius, this.range);
        queryRange(this.range, results);
    }

    /**
     * Get entities that might be overlapping the given position.
     *
     * @param position The position to be taken into account.
     * @param results  The query results.
     */
    public synchronized void query(Vector3 position, List results) {
        int cellIndex = getIndexAt(position);

        ArrayList<Entity> cell = cells[cellIndex];

        if (cell != null) {
            for (Entity entity : cell) {
                if (!entity.skip) {
                    results.add(entity.userData);
                    entity.skip = true;
                    skipEntities.add(entity);
                }
            }

            // Flags are reset so the next query starts with every skip false.
            for (Entity entity : skipEntities) {
                entity.skip = false;
            }
            skipEntities.clear();
        }
    }

    /**
     * Get entities that might be overlapping the defined range of cells.
     *
     * @param range   An array with the range of cells, which is structured as follows:
     *                range[0]: The first cell index on the X axis.
     *                range[1]: The last cell index on the X axis (exclusive).
     *                range[2]: The first cell index on the Y axis.
     *                range[3]: The last cell index on the Y axis (exclusive).
     *                range[4]: The first cell index on the Z axis.
     *                range[5]: The last cell index on the Z axis (exclusive).
     * @param results The query results.
     */
    private void queryRange(short[] range, List results) {
        for (int cx = range[0]; cx < range[1]; cx++) {
            for (int cy = range[2]; cy < range[3]; cy++) {
                for (int cz = range[4]; cz < range[5]; cz++) {
                    int index = cx * cellsY * cellsZ + cy * cellsZ + cz;
                    ArrayList<Entity> cell = cells[index];

                    if (cell != null) {

                        for (Entity entity : cell) {
                            // An entity that spans several cells is reported once per query.
                            // results is appended to, not cleared.
                            if (!entity.skip) {
                                results.add(entity.userData);
                                entity.skip = true;
                                skipEntities.add(entity);
                            }
                        }
                    }
                }
            }
        }

        // A flag left true would hide that entity from every later query.
        for (Entity entity : skipEntities) {
            entity.skip = false;
        }

        skipEntities.clear();
    }

    /**
     * Records the flattened indices of the cells it occupies, so removal need not recompute its
     * range.
     */
    private static class Entity {
        private Object userData;
        private final ArrayList<Integer> cells = new ArrayList<>();
        /**
         * True only while a query is running; between queries it must stay false.
         */
        private boolean skip = false;
    }
}
