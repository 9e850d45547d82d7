package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Mathf;

public class CapsuleGeometry extends IndexedGeometry {

    /**
     * @param radius Radius of the capsule.
     * @param height Total height of the capsule.
     * @see #CapsuleGeometry(float, float, int)
     */
    public CapsuleGeometry(float radius, float height) {
        this(radius, height, 12);
    }

    /**
     * @param radius Radius of the capsule.
     * @param height Total height of the capsule.
     * @param radialSegments The number of edges contouring the equator.
     */
    public CapsuleGeometry(float radius, float height, int radialSegments) {
        // Clamps the radius so the torso height is never negative: radius 2 with height 3 becomes
        // 1.5, leaving a torso of 0.
        radius = Math.min(radius, height * 0.5f);
        // Full turn around, but the polar sweep stops at half pi, giving only the upper hemisphere
        // with radialSegments / 2 rows.
        Geometry upperHull = new SphereGeometry(radius, radialSegments, radialSegments / 2,
                0, 6.2831855f, 0, Mathf.HALF_PI);
        // Lower hemisphere is a copy turned half a turn about Z.
        Geometry lowerHull = upperHull.clone().rotateZ(Mathf.PI);
        Geometry torso = new CylinderGeometry(radius, height - 2 * radius, radialSegments, CapFill.NOTHING);
        upperHull.alignTo(torso, null, Geometry.AlignMode.POSITIVE, null);
        lowerHull.alignTo(torso, null, Geometry.AlignMode.NEGATIVE, null);
        this.merge(upperHull).merge(lowerHull).merge(torso);
        this.removeDoubles();
    }
}
