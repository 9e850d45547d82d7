package com.pelmerio.bricks3dengine.geometries;

/**
 * A cylinder whose top radius is 0.
 */
public class ConeGeometry extends CylinderGeometry {

    /**
     * @param radius Radius of the base of the cone.
     * @param height Height of the cone.
     * @see #ConeGeometry(float, float, int)
     */
    public ConeGeometry(float radius, float height) {
        this(radius, height, 12);
    }

    /**
     * @param radius Radius of the base of the cone.
     * @param height Height of the cone.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cone, also used as the number of rows of
     *                       faces along the height. Default is 12.
     * @see #ConeGeometry(float, float, int, int)
     */
    public ConeGeometry(float radius, float height, int radialSegments) {
        this(radius, height, radialSegments, radialSegments);
    }

    /**
     * @param radius Radius of the base of the cone.
     * @param height Height of the cone.
     * @param radialSegments Number of segmented faces around the circumference
     *                       of the cone. Default is 12.
     * @param heightSegments Number of rows of faces along the height of the cone.
     */
    public ConeGeometry(float radius, float height, int radialSegments, int heightSegments) {
        // Top radius 0 puts the whole top ring on the apex. Only the bottom cap is sized and
        // built.
        super(0, radius, height, radialSegments, heightSegments, CapFill.BOTTOM);
    }

}
