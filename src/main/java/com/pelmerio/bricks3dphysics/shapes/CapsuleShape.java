/*
 * Defines a capsule collision shape aligned with one axis, with an optional local offset. The
 * radius is clamped so the two hemispheres fit within the total height. The cap points, bounding
 * box, render geometry and support point all use the same half length (height/2 - radius), and
 * each then adds the offset when one is set. Inertia is approximated by the capsule's bounding
 * box.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

public class CapsuleShape extends Shape implements ConvexShape {
    /** The total height of the capsule */
    private final float height;
    /** The radius of the cylinder and hemispheres of the capsule */
    public final float radius;
    /** The up axis of the capsule (0 = x, 1 = y, 2 = z) */
    private final byte upAxis;
    /**
     * When set, shifts every point, box and geometry the shape reports.
     */
    private Vector3 localOffset;

    public CapsuleShape(float radius, float height) {
        this(radius, height, 1);
    }

    public CapsuleShape(float radius, float height, int upAxis) {
        super(CAPSULE);

        this.height = height;
        // A radius of 2 with height 2 becomes 1, so the straight section has zero length and the
        // capsule is a sphere.
        this.radius = Math.min(radius, height * 0.5f);
        this.upAxis = (byte) upAxis;

        computeBoundingRadius();
    }

    public void setLocalOffset(Vector3 localOffset) {
        this.localOffset = localOffset;
    }

    public Vector3 getCapPoint1(Vector3 target) {
        // Center of the positive hemisphere: radius 0.5 and height 3 give 1.0 along the up axis.
        target.setZero().setValueAt(upAxis, height * 0.5f - radius);
        if (localOffset != null) {
            target.add(localOffset);
        }
        return target;
    }

    public Vector3 getCapPoint2(Vector3 target) {
        target.setZero().setValueAt(upAxis, -height * 0.5f + radius);
        if (localOffset != null) {
            target.add(localOffset);
        }
        return target;
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 aabb) {
        // Local box is ±radius across and ±height/2 along the axis; it is shifted by the offset
        // before the world transform.
        aabb.max.set(radius).setValueAt(upAxis, height * 0.5f);
        aabb.min.set(-radius).setValueAt(upAxis, -height * 0.5f);

        if (localOffset != null) {
            aabb.transform(localOffset, Quaternion.identity);
        }
        aabb.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        // The radius clamp keeps height/2 at least as large as radius, so with positive sizes this
        // is height/2.
        boundingRadius = Math.max(radius, height * 0.5f);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // A box with these extents stands in for the capsule's inertia.
        Vector3 extents = new Vector3(radius).setValueAt(upAxis, height * 0.5f);
        BoxShape.computeLocalInertia(extents, mass, target);
    }

    @Override
    public Geometry toGeometry() {
        Geometry geometry = new CapsuleGeometry(radius, height, 12);

        // The built geometry is used as is for the Y axis and turned a quarter turn for X or Z.
        if (upAxis == 0) {
            geometry.rotateZ((float) (Math.PI / 2));
        } else if (upAxis == 2) {
            geometry.rotateX((float) (Math.PI / 2));
        }

        if (localOffset != null) {
            geometry.translate(localOffset.x, localOffset.y, localOffset.z);
        }

        return geometry;
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        target.setZero();

        if (upAxis == 0) {
            // With any component along the axis, the point lies on the hemisphere on that side:
            // the scaled direction shifted to that cap center.
            if (Math.abs(direction.x) > 0) {
                target.copy(direction).normalize().multiply(radius);
                target.x += direction.x < 0 ? -height * 0.5f + radius : height * 0.5f - radius;
            } else {
                // A direction straight across the axis gives a point on the middle circle; a zero
                // direction leaves the origin.
                float s = (float) Math.sqrt(direction.y * direction.y + direction.z * direction.z);
                if (s > 0) {
                    target.set(0, direction.y * (radius / s), direction.z * (radius / s));
                }
            }
        } else if (upAxis == 1) {
            if (Math.abs(direction.y) > 0) {
                target.copy(direction).normalize().multiply(radius);
                target.y += direction.y < 0 ? -height * 0.5f + radius : height * 0.5f - radius;
            } else {
                float s = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
                if (s > 0) {
                    target.set(direction.x * (radius / s), 0, direction.z * (radius / s));
                }
            }
        } else if (upAxis == 2) {
            if (Math.abs(direction.z) > 0) {
                target.copy(direction).normalize().multiply(radius);
                target.z += direction.z < 0 ? -height * 0.5f + radius : height * 0.5f - radius;
            } else {
                float s = (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y);
                if (s > 0) {
                    target.set(direction.x * (radius / s), direction.y * (radius / s), 0);
                }
            }
        }

        if (localOffset != null) {
            target.add(localOffset);
        }
    }
}
