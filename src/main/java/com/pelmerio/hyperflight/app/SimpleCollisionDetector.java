/*
 * Finds overlaps between an object being placed and the other objects in the activity, and can
 * lift the object to rest on what it hits. The object's box comes from its piece, or from the
 * object itself if it is not a piece, and is expanded by the negative MARGINS, which GjkEpa also
 * uses. Targets are scanned from last to first; a plane hits when the box bottom is below it,
 * pieces use GJK on each shape pair, and others use box overlap. With firstOnly the first hit
 * returns true. Otherwise translateY lifts the object and the scan restarts, so earlier targets
 * are checked again at the new height.
 */
package com.pelmerio.hyperflight.app;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.collision.GjkEpa;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class SimpleCollisionDetector {
    /**
     * Shared by the box expansion, the GJK margins and translateY's box update.
     */
    public static final float MARGINS = -0.55f;
    private final VehicleCreatorActivity activity;
    private final Box3 originAABB = new Box3();
    private final Box3 targetAABB = new Box3();
    private final Vector3 tmpVector = new Vector3();
    public final GjkEpa gjkEpa = new GjkEpa();

    public SimpleCollisionDetector(VehicleCreatorActivity activity) {
        this.activity = activity;
    }

    /**
     * Bounding box pre-check done before the shape collision test.
     */
    private static boolean canCollide(Object3D a, Object3D b, Box3 aBox, Box3 bBox) {
        if (a == b || !a.isVisible() || !b.isVisible()) return false;
        if (PieceHelper.isPiece(b)) {
            PieceView piece = (PieceView) b.getTag();
            piece.computeBoundingBox(bBox);
            return aBox.intersects(bBox);
        }
        return true;
    }

    public boolean detectCollision(Object3D activeObject, boolean firstOnly) {
        // Null when the active object is not a piece, so non-plane targets then get only the box
        // test.
        PieceView activePiece = PieceHelper.isPiece(activeObject) ? (PieceView) activeObject.getTag() : null;
        if (activePiece != null) {
            activePiece.computeBoundingBox(this.originAABB);
        } else {
            this.originAABB.setFromObject(activeObject);
        }

        // Height is read before the margin change, so translateY uses the true height.
        float activeHeight = this.originAABB.getSize(this.tmpVector).y;
        this.originAABB.expand(MARGINS);
        this.gjkEpa.setMargins(MARGINS);

        boolean hasCollision = false;
        int i = this.activity.objects.size();

        // Counts i down from size - 1 to 0.
        while (i-- > 0) {
            Object3D targetObject = this.activity.objects.get(i);
            if (!canCollide(activeObject, targetObject, this.originAABB, this.targetAABB))
                continue;

            if (targetObject.getGeometry() instanceof PlaneGeometry) {
                if (this.originAABB.min.y < targetObject.position.y) {
                    if (firstOnly) return true;
                    this.translateY(activeObject, this.originAABB, targetObject.position.y, activeHeight);
                    // Setting i to size restarts the scan from the last object at the new height.
                    i = this.activity.objects.size();
                    hasCollision = true;
                }
            } else if (activePiece != null) {
                PieceView targetPiece = (PieceView) targetObject.getTag();
                Shape[] activeShapes = activePiece.colliderShape.getShapes();
                Shape[] targetShapes = targetPiece.colliderShape.getShapes();
                boolean collision = false;
                // Any colliding shape pair counts; the first hit leaves both loops.
                for (Shape activeShape : activeShapes) {
                    for (Shape targetShape : targetShapes) {
                        if (this.gjkEpa.testCollision(activeShape, targetShape,
                                activeObject.position, targetObject.position,
                                activeObject.quaternion, targetObject.quaternion)) {
                            collision = true;
                            break;
                        }
                    }
                    if (collision) break;
                }
                if (collision) {
                    if (firstOnly) return true;
                    // The top of the hit piece's box is the surface to rest on.
                    targetPiece.computeBoundingBox(this.targetAABB);
                    this.translateY(activeObject, this.originAABB, this.targetAABB.max.y, activeHeight);
                    i = this.activity.objects.size();
                    hasCollision = true;
                }
            } else {
                this.targetAABB.setFromObject(targetObject);
                // The target top is read before the margin change is applied.
                float targetHeight = this.targetAABB.max.y;
                this.targetAABB.expand(MARGINS);
                if (this.originAABB.intersects(this.targetAABB)) {
                    if (firstOnly) return true;
                    this.translateY(activeObject, this.originAABB, targetHeight, activeHeight);
                    i = this.activity.objects.size();
                    hasCollision = true;
                }
            }
        }

        return hasCollision;
    }

    public boolean detectCollision(Object3D activeObject) {
        return this.detectCollision(activeObject, false);
    }

    /**
     * Rounds the surface up to a multiple of 32 and centres the object above it. Surface 40
     * becomes 64, so a 96-high object gets y 112; the box becomes 64.55 to 160.55 because MARGINS
     * is subtracted.
     */
    private void translateY(Object3D activeObject, Box3 originAABB, float maxY, float originHeight) {
        maxY = Mathf.ceil(maxY / 32f) * 32f;
        activeObject.position.y = maxY + (originHeight * 0.5f);
        originAABB.min.y = maxY - MARGINS;
        originAABB.max.y = maxY + originHeight - MARGINS;
    }
}
