package com.pelmerio.hyperflight.tool;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.ConfigurablePiece;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

public class AddTool extends Tool {

	public AddTool(VehicleCreatorActivity activity) {
		super(activity);
	}

	@Override
	public void onActionSelection(RaycastHit<Object3D> hit) {
		final Piece piece = activity.getCurrentPiece();

		// No pieces left in the inventory, so warn and add nothing.
		if (piece.getNumberOwned() == 0) {
			activity.soundHandler.play("warning");
			ContentDialog.show(activity, ContentDialog.Type.ALERT, R.string.you_cannot_add_this_piece_anymore);
			return;
		}

		final Vector3 position = new Vector3();
		final Quaternion quaternion = new Quaternion();
		transform(hit, position, quaternion);

		final int color = activity.getColorPicker().getCurrentColor();
		final ContentValues values = piece instanceof ConfigurablePiece
				? ((ConfigurablePiece) piece).getValues() : null;
		final PieceView view = new PieceView(activity.getCurrentPiece(),
				new int[]{color}, position, quaternion, values);

		add(view);
		activity.historyManager.save();
		activity.updatePieceInventory();
	}

	/**
	 * The collider is registered and resolved against collisions first, and only then is the view
	 * mesh synced to its final transform.
	 */
	public void add(PieceView pieceView) {
		activity.objects.add(pieceView.colliderMesh);
		activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh);
		pieceView.updateViewMeshTransform();
		activity.getScene().addChild(pieceView.viewMesh);
	}
	
	private void transform(RaycastHit<Object3D> hit, Vector3 position, Quaternion quaternion) {
		final Vector3 up = Vector3.up;
		final Vector3 down = Vector3.down;
		final Vector3 right = Vector3.right;
		final Vector3 left = Vector3.left;
		final Vector3 forward = Vector3.forward;
		final Vector3 back = Vector3.back;
		final Vector3 tempVector3 = new Vector3();

		final Piece piece = activity.getCurrentPiece();

		final Vector3 pieceSize = new Vector3(piece.getWidth(), piece.getHeight(), piece.getDepth());
		// Offsetting by the normal puts the point just outside the hit surface.
		final Vector3 hitPoint = hit.point.clone().add(hit.normal);

		final RotateTool rotateTool = (RotateTool) activity.tools.get("rotate");
		final Box3 boundingBox3 = new Box3();

		// The rotate tool's rotation is reused only for the piece it last rotated. The size
		// becomes the rounded axis-aligned box of the rotated piece, e.g. 256 x 16 x 128 turned 90
		// degrees about Y gives 128 x 16 x 256.
		if (rotateTool.getLastRotatedPiece() == piece) {
			quaternion.copy(rotateTool.currentQuaternion);
			boundingBox3.setFromSize(pieceSize).transform(Vector3.zero, quaternion);
			boundingBox3.getSize(pieceSize).round();
		}

		// Hits on anything other than a piece only snap to the world grid.
		if (!PieceHelper.isPiece(hit.object)) {
			GridHelper.snapToGrid(position.copy(hitPoint), pieceSize, Vector3.zero);
			return;
		}

		final PieceView pieceView = (PieceView) hit.object.getTag();
		// From here boundingBox3 holds the hit piece's bounds, and its min is the origin used
		// below when sizes differ.
		final Vector3 hitSize = pieceView.computeBoundingBox(boundingBox3).getSize().round();
		// Turns the normal into world space before comparing it with the axes.
		hit.normal.applyQuaternion(hit.object.quaternion);

		final Quaternion pieceQuaternion = new Quaternion();
		final Quaternion hitInverseQuaternion = new Quaternion();

		final Vector3[] normals = {up, down, right, left, forward, back};
		final Vector3 gridImpactDirection = new Vector3();
		float max = -Float.MAX_VALUE;

		// Picks the grid axis closest to the hit normal.
		for (int a = 0; a < 6; a++) {
			final Vector3 value = normals[a];
			final float dist = hit.normal.dot(value);

			if (dist > max) {
				gridImpactDirection.copy(value);
				max = dist;
			}
		}

		// Create a quaternion and an inverse quaternion of the configured grid focus.
		pieceQuaternion.lookAt(gridImpactDirection);
		hitInverseQuaternion.copy(pieceQuaternion).inverse();
		// The piece size is expressed in the frame of the chosen face, so the snap below uses
		// in-plane sizes.
		final Vector3 hitGridSize = pieceSize.clone().applyQuaternion(hitInverseQuaternion);
		hitGridSize.round();

		// Create a quaternion based on the object's normal.
		pieceQuaternion.lookAt(hit.normal);
		hitInverseQuaternion.copy(pieceQuaternion).inverse();
		// Find the position of the added object by adding the hit point to the half size of the object in the direction of the normal.
		hit.point.add(tempVector3.copy(hit.normal).multiply(pieceSize.clone().multiply(0.5f)), position);
		// If the size of the object and the hit are similar on all axes then we only need to use its position.
		final boolean similarSize = pieceSize.isAlmostEquals(hitSize, 1.0f);
		final Vector3 pieceOrigin = (similarSize ? pieceView.colliderMesh.position : boundingBox3.min).clone();
		// Remove the position of the object's origin and apply the inverse quaternion of the normal direction.
		position.sub(pieceOrigin).applyQuaternion(hitInverseQuaternion);

		if (!similarSize) {
			// If the sizes differ, the x and y-axis
			// also need to be snapped to the block grid.
			position.x = GridHelper.snapToGrid(position.x, hitGridSize.x);
			position.y = GridHelper.snapToGrid(position.y, hitGridSize.y);
		} else {
			// Same-size pieces sit exactly over the hit piece's position, with no lateral offset.
			position.x = 0.0f;
			position.y = 0.0f;
		}
		// Revert the rotation, round and add the object origin position.
		position.applyQuaternion(pieceQuaternion).round().add(pieceOrigin);
		// Update the bounding box to the added object's position and size.
		boundingBox3.setFromPointAndSize(position, pieceSize.x, pieceSize.y, pieceSize.z);
		// Snap the position to the grid based on the grid size of the newly added object.
		GridHelper.snapToGrid(position, PieceHelper.getGridSize(boundingBox3), pieceSize);
	}
}
