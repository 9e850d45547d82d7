/*
 * Rotates a selected piece in quarter turns about the world up axis, through the left and right
 * buttons or by tapping the piece that is already selected, or about the forward axis through the
 * up and down buttons. Each turn is snapped to the grid and checked for collision. The first turn
 * with no collision is kept; its rotation is recorded as the current quaternion together with the
 * piece it was applied to, and history is saved.
 */
package com.pelmerio.hyperflight.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class RotateTool extends TransformControlsTool {

    /**
     * Rotation of the last successful turn; onClear sets it back to identity.
     */
    protected final Quaternion currentQuaternion = new Quaternion();
    private Piece lastRotatedPiece;

    public RotateTool(VehicleCreatorActivity activity) {
        super(
                activity,
                new Button[]{
                        new Button(Side.LEFT, R.drawable.transform_controls_rotate_y),
                        new Button(Side.RIGHT, R.drawable.transform_controls_rotate_y),
                        new Button(Side.UP, R.drawable.transform_controls_rotate_z),
                        new Button(Side.DOWN, R.drawable.transform_controls_rotate_z)
                }
        );
    }

    public Piece getLastRotatedPiece() {
        return lastRotatedPiece;
    }

    @Override
    public void onClear() {
        currentQuaternion.identity();
        lastRotatedPiece = null;
    }

    private void rotate(Vector3 axis, Object3D object) {
        Box3 boundingBox = new Box3();
        final float HALF_PI = (float) Math.PI / 2;

        PieceView pieceView = (PieceView) object.getTag();
        pieceView.resetRotation();

        // The old position and rotation are the undo point for every failed try.
        Vector3 oldPosition = object.position.clone();
        Quaternion oldQuaternion = object.quaternion.clone();
        boolean hasChanged = false;
        float angle = HALF_PI;

        // Try successive quarter turns until one fits without collision
        for (int i = 0; i < 4; ++i) {
            // The angle grows from the saved rotation on each try: 90, 180, 270, then 360 degrees.
            // The last try brings back the original orientation but is still grid-snapped, and if
            // even that collides, nothing changes.
            object.rotateOnWorldAxis(axis, angle);
            pieceView.computeBoundingBox(boundingBox);
            Vector3 boxSize = boundingBox.getSize().round();
            // The grid size is taken from the rotated bounding box, since a turn can swap the
            // box's width and depth.
            GridHelper.snapToGrid(object.position, PieceHelper.getGridSize(boundingBox), boxSize);

            if (!activity.simpleCollisionDetector.detectCollision(object, true)) {
                hasChanged = true;
                currentQuaternion.copy(object.quaternion);
                lastRotatedPiece = pieceView.piece;
                break;
            }

            object.position.copy(oldPosition);
            object.quaternion.copy(oldQuaternion);
            angle += HALF_PI;
        }

        // Runs on success and failure alike, so the view mesh matches the collider.
        pieceView.updateViewMeshTransform();

        if (hasChanged) {
            activity.historyManager.save();
        }
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Tapping the object that is already active turns it before the base class handles the
        // selection.
        if (isActiveObject(hit.object)) {
            rotate(Vector3.up, hit.object);
        }

        super.onActionSelection(hit);
    }

    @Override
    public void onButtonClick(Button button) {
        // Only the first active object is turned.
        Object3D object = activeObjects.get(0);

        if (button.side == Side.LEFT || button.side == Side.RIGHT) {
            rotate(Vector3.up, object);
        } else if (button.side == Side.UP || button.side == Side.DOWN) {
            rotate(Vector3.forward, object);
        }

        PieceView pieceView = (PieceView) object.getTag();
        pieceView.updateViewMeshTransform();
    }
}
