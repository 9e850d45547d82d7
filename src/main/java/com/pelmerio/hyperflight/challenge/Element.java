/*
 * Holds one challenge item: its scene object, physics body, spawn transform and a free-form
 * attribute map. createObject builds a parent object at the spawn transform and attaches the given
 * geometry and material as its single mesh child.
 */
package com.pelmerio.hyperflight.challenge;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;

public class Element {
    public Object3D object;

    public Body body;

    public final Vector3 startPosition = new Vector3();

    public final Quaternion startQuaternion = new Quaternion();

    public final ContentValues attributes = new ContentValues();

    protected float elapsedTime;

    public String tag;

    protected void createObject(Geometry geometry, Material material) {
        object = new Object3D();
        // startPosition and startQuaternion must be set before this call; they are copied once
        // here, so later changes to them do not move the object.
        object.position.copy(startPosition);
        object.quaternion.copy(startQuaternion);
        Mesh mesh = new Mesh(geometry, material);
        object.addChild(mesh);
    }
}
