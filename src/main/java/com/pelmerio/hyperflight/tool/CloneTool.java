/*
 * Lets the user select pieces, copy them and drop the copies as one block. While the tool is
 * active, an outline pass draws selected pieces in yellow, and tapping a piece toggles it in the
 * selection. The clone button swaps each selected view for its clone and leaves selection mode, so
 * the next tap places the clones. To place them, they are parented to a box sized to their
 * combined bounds, the box is snapped to the grid at the tapped point, and each clone returns to
 * the scene at its world transform before being handed to the move tool. Leaving the tool clears
 * the selection and removes the outline pass.
 */
package com.pelmerio.hyperflight.tool;

import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

import java.util.ArrayList;

public class CloneTool extends Tool {
	/**
	 * In selection mode this holds the originals the user picked; after the clone button it holds
	 * their clones instead.
	 */
	private final ArrayList<PieceView> selectedPieces = new ArrayList<>(0);
	/**
	 * True means taps toggle selection; false means the next tap places the clones.
	 */
	private boolean selectionMode = true;
	private final OutlinePass outlinePass = new OutlinePass(true);

	public CloneTool(final VehicleCreatorActivity activity) {
		super(activity);
		outlinePass.setLineWidth(6.0f);
		useToolOptions = true;
	}

	@Override
	public void onChange(Tool oldTool, Tool newTool) {
		final GLRenderer renderer = activity.getRenderer();

		if (newTool == this) {
			renderer.getPostProcessManager().addPass(outlinePass);
			selectionMode = true;
			update();

			// Replacing entries in place keeps the list the same length. The clones are not put in
			// the scene here; that waits for clonePieces.
			toolOptionsView.findViewById(R.id.BTClone).setOnClickListener(view -> {
				selectionMode = false;

				for (int a = 0; a < selectedPieces.size(); a++) {
					final PieceView pieceView = selectedPieces.get(a);
					selectedPieces.set(a, pieceView.clone());
				}

				update();
			});
		} else if (oldTool == this) {
			selectedPieces.clear();
			outlinePass.removeAllSelectedObjects();
			renderer.getPostProcessManager().removePass(outlinePass);
			activity.render();
		}
	}

	@Override
	public void onActionSelection(RaycastHit<Object3D> hit) {
		if (selectionMode) {
			if (!PieceHelper.isPiece(hit.object))
				return;

			final PieceView pieceView = (PieceView) hit.object.getTag();

			// A false result from addSelectedObject is treated as "already selected", so a second
			// tap on the same piece deselects it.
			if (outlinePass.addSelectedObject(pieceView.viewMesh, Color.YELLOW)) {
				selectedPieces.add(pieceView);
			} else {
				selectedPieces.remove(pieceView);
				outlinePass.removeSelectedObject(pieceView.viewMesh, Color.YELLOW);
			}
		} else
			clonePieces(hit.point);

		update();
	}

	private void update() {
		final TextView textView = toolOptionsView.findViewById(R.id.TVSelectedPieces);
		final String status = activity.getString(selectionMode ? R.string.pieces_selected : R.string.pieces_cloned);
		textView.setText(selectedPieces.size() + " " + status);
		// The clone button is enabled only in selection mode with at least one piece selected.
		toolOptionsView.findViewById(R.id.BTClone).setEnabled(selectionMode && !selectedPieces.isEmpty());

		// Once clones are pending, the outlines on the originals are removed because the list no
		// longer holds those views.
		if (!selectionMode)
			outlinePass.removeAllSelectedObjects();

		activity.render();
	}

	private void clonePieces(Vector3 point) {
		// History is saved before any clone enters the scene.
		activity.historyManager.save();

		final Mesh bounds = new Mesh();
		final Box3 allPiecesBoundingBox3 = new Box3();
		final Box3 boundingBox3 = new Box3();

		// boundingBox3 is reused as scratch space for each piece's box, and the union gives the
		// extent of the whole group.
		for (PieceView pieceView : selectedPieces)
			allPiecesBoundingBox3.union(pieceView.computeBoundingBox(boundingBox3));

		allPiecesBoundingBox3.getCenter(bounds.position);
		final Vector3 allPiecesSize = allPiecesBoundingBox3.getSize().round();
		bounds.setGeometry(new BoxGeometry(allPiecesSize.x, allPiecesSize.y, allPiecesSize.z));

		// Each collider position is converted into the box's local frame before reparenting, so
		// moving the box carries every clone with it and keeps their offsets.
		for (PieceView pieceView : selectedPieces) {
			Transform.worldPointToLocal(bounds.position, bounds.quaternion, pieceView.colliderMesh.position);
			pieceView.colliderMesh.setParent(bounds);
		}

		// The box center is placed at the tapped point, then snapped using the group's grid size
		// and its rounded total size.
		GridHelper.snapToGrid(bounds.position.copy(point),
				PieceHelper.getGridSize(allPiecesBoundingBox3), allPiecesSize);

		// Collisions are checked on the box as a whole, and its matrix is then refreshed so the
		// children's world transforms read below reflect the box's final position.
		activity.simpleCollisionDetector.detectCollision(bounds, false);
		bounds.updateMatrix();

		final Scene scene = activity.getScene();
		final ArrayList<Object3D> activeObjects = new ArrayList<>();

		for (PieceView pieceView : selectedPieces) {
			// World position and rotation are read before reparenting to the scene, so each clone
			// stays where the box put it.
			pieceView.colliderMesh.getWorldPosition(pieceView.colliderMesh.position);
			pieceView.colliderMesh.getWorldQuaternion(pieceView.colliderMesh.quaternion);
			pieceView.colliderMesh.setParent(scene);
			activity.objects.add(pieceView.colliderMesh);
			activity.getScene().addChild(pieceView.viewMesh);
			pieceView.updateViewMeshTransform();
			activeObjects.add(pieceView.colliderMesh);
		}

		selectionMode = false;
		final LinearLayout toolbarLayout = activity.findViewById(R.id.LLToolbar);
		activity.onBTToolClick(toolbarLayout.findViewWithTag("tool_move"));
		((MoveTool) activity.tools.get("move")).setActiveObjects(activeObjects);
	}
}
