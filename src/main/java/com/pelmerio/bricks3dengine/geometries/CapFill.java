package com.pelmerio.bricks3dengine.geometries;

/**
 * Defines the cap fill options used in Cylinder Geometry
 */
public enum CapFill {
    /**
     * Do not fill any of the caps, provides an open ended cylinder
     */
    NOTHING,
    /**
     * Fill both the top and bottom caps, provides a closed end cylinder
     */
    BOTH,
    /**
     * Fill just the top cap, leaving open the bottom cap
     */
    TOP,
    /**
     * Fill just the bottom cap, leaving open the top cap
     */
    BOTTOM
}
