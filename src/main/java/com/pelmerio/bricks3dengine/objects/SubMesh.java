/*
 * Plain record of one placed instance: either a color or a tile offset, plus position, orientation
 * and scale, with an id and an optional tag. The color constructors leave tileOffset null, and the
 * tile constructors set color to 0. The three-argument forms use the shared Vector3.one as scale.
 * All vectors are kept by reference, not copied.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

public class SubMesh {
    /**
     * Starts at -1; only code in this package or in subclasses can assign it.
     */
    protected int id = -1;
    public final int color;
    public final Vector2 tileOffset;
    public final Vector3 position;
    public final Quaternion orientation;
    public final Vector3 scale;
    private Object tag;

    public SubMesh(int color, Vector3 position, Quaternion orientation) {
        this.color = color;
        this.tileOffset = null;
        this.position = position;
        this.orientation = orientation;
        this.scale = Vector3.one;
    }

    public SubMesh(int color, Vector3 position, Quaternion orientation, Vector3 scale) {
        this.color = color;
        this.tileOffset = null;
        this.position = position;
        this.orientation = orientation;
        this.scale = scale;
    }

    public SubMesh(Vector2 tileOffset, Vector3 position, Quaternion orientation) {
        this.color = 0;
        this.tileOffset = tileOffset;
        this.position = position;
        this.orientation = orientation;
        this.scale = Vector3.one;
    }

    public SubMesh(Vector2 tileOffset, Vector3 position, Quaternion orientation, Vector3 scale) {
        this.color = 0;
        this.tileOffset = tileOffset;
        this.position = position;
        this.orientation = orientation;
        this.scale = scale;
    }


    public int getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
