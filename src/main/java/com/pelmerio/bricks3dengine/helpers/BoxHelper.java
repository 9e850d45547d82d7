/*
 * Builds box helpers from a Box3. getPoints expands the box into 24 points, two for each of its
 * twelve edges, and the line overload draws those points. The mesh overload instead sizes and
 * centres a box geometry. The index table and the reusable vector slots are instance state, and
 * getPoints refills the slots on each call.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;

public class BoxHelper {

    /**
     * Pairs of slots into vectors; slots 8 to 11 hold the same corners as 4 to 7, so the top ring
     * repeats those positions.
     */
    public final byte[] indices = {
            0, 1, 1, 2, 2, 3, 3, 0, // bottom
            0, 4, 1, 5, 2, 6, 3, 7, // sides
            8, 9, 9, 10, 10, 11, 11, 8 // top
    };

    private final Vector3[] vectors = new Vector3[12];

    /**
     * Allocates exactly 72 floats, three per index.
     */
    public float[] getPoints(Box3 box) {
        return getPoints(box, new float[indices.length * 3], 0);
    }

    /**
     * Writes three floats per index from offset onward, so array needs offset + 72 free slots; the
     * twelve slots are overwritten on every call.
     */
    public float[] getPoints(Box3 box, float[] array, int offset) {
        for (int i = 0; i < vectors.length; i++) {
            if (vectors[i] == null) {
                vectors[i] = new Vector3();
            }
        }

        vectors[0].set(box.min.x, box.min.y, box.min.z);
        vectors[1].set(box.min.x, box.min.y, box.max.z);
        vectors[2].set(box.max.x, box.min.y, box.max.z);
        vectors[3].set(box.max.x, box.min.y, box.min.z);
        vectors[4].set(box.min.x, box.max.y, box.min.z);
        vectors[5].set(box.min.x, box.max.y, box.max.z);
        vectors[6].set(box.max.x, box.max.y, box.max.z);
        vectors[7].set(box.max.x, box.max.y, box.min.z);
        vectors[8].set(box.min.x, box.max.y, box.min.z);
        vectors[9].set(box.min.x, box.max.y, box.max.z);
        vectors[10].set(box.max.x, box.max.y, box.max.z);
        vectors[11].set(box.max.x, box.max.y, box.min.z);

        for (int i = 0; i < indices.length; i++, offset += 3) {
            vectors[indices[i]].toArray(array, offset);
        }

        return array;
    }

    public Line create(Box3 box, int color, float lineWidth) {
        LineMaterial material = new LineMaterial(color, lineWidth);
        return new Line(getPoints(box), material);
    }

    /**
     * The geometry is built at the box size around the origin and then moved to the box centre.
     */
    public Mesh create(Box3 box, MeshMaterial material) {
        final Vector3 size = box.getSize();
        final Vector3 position = box.getCenter();
        BoxGeometry boxGeometry = new BoxGeometry(size.x, size.y, size.z);
        boxGeometry.translate(position.x, position.y, position.z);
        return new Mesh(boxGeometry, material);
    }
}
