/*
 * Draws a cone's outline as line edges whose placement is read again from the cone each time the
 * matrix updates.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.geometries.ConeGeometry;
import com.pelmerio.bricks3dengine.geometries.EdgesGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Cone;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

public class ConeHelper {

    public static Object3D create(final Cone cone, int segments) {
        float angle = cone.getAngle();
        float height = cone.getDistance();
        // Half the opening angle gives the base radius: an angle of π/2 and a distance of 2 give
        // tan(π/4)·2 = 2.
        float radius = (float) (Math.tan(angle * 0.5f) * height);

        // rotaciona -90° em X
        Geometry geometry = new ConeGeometry(radius, height, segments).rotateX(-Mathf.HALF_PI);
        geometry.alignTo(Vector3.zero, null, null, Geometry.AlignMode.POSITIVE);
        geometry = new EdgesGeometry(geometry);

        LineMaterial material = new LineMaterial(0xFFFFFF, 2);

        // Copying the origin and direction before the base update keeps the helper following the
        // cone as it moves.
        return new Mesh(geometry, material) {
            @Override
            public void updateMatrix() {
                position.copy(cone.origin);
                quaternion.lookAt(cone.direction);
                super.updateMatrix();
            }
        };
    }
}
