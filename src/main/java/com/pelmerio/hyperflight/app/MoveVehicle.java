/*
 * Lets the user shift all vehicle pieces together as one group, then keep or undo the move.
 * Construction hides the editor columns and tool options, shows the move HUD, and puts every piece
 * under one container object placed at the centre of the pieces' combined bounding box. Each
 * piece's starting position is saved by id. The direction buttons and Center move only the
 * container, and update() then refreshes matrices, meshes, controls and the render. Confirm writes
 * world positions back into the pieces and Cancel restores the saved ones; both end in cancel(),
 * which restores the editor UI.
 */
package com.pelmerio.hyperflight.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;

import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.tool.TransformControlsTool;

public class MoveVehicle implements View.OnClickListener {
    private final VehicleCreatorActivity activity;
    private View view;
    private TransformControlsTool transformControlsTool;
    /**
     * Temporary parent of every piece for the whole session, so moving it moves the group.
     */
    private final Object3D container = new Object3D();
    /**
     * Piece positions from before they were put under the container, keyed by object id, read back
     * by cancel(true).
     */
    private final SparseArray<Vector3> originPositions = new SparseArray<>();
    /**
     * Rounded extents of the group's bounding box; half of y is the group's height above the
     * container origin, used by move() and center().
     */
    private final Vector3 size = new Vector3();

    public MoveVehicle(VehicleCreatorActivity activity) {
        this.activity = activity;
        this.init();
    }

    private void init() {
        View leftColumn = this.activity.findViewById(R.id.LLColumnLeft);
        leftColumn.setVisibility(View.GONE);
        View rightColumn = this.activity.findViewById(R.id.LLColumnRight);
        rightColumn.setVisibility(View.GONE);
        this.activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);
        this.activity.setDefaultToolSelected();
        // Clears tool selection so the transform controls created below drive touches for this
        // session.
        this.activity.setActiveTool(null);
        // Reuses the HUD if it is already in the hierarchy; the stub is inflated only when it is
        // not found.
        this.view = this.activity.findViewById(R.id.FLMoveVehicleHUD);
        if (this.view == null) {
            ViewStub viewStub = this.activity.findViewById(R.id.VSMoveVehicleHUD);
            this.view = viewStub.inflate();
        }

        this.view.findViewById(R.id.BTConfirm).setOnClickListener(this);
        this.view.findViewById(R.id.BTCancel).setOnClickListener(this);
        this.view.findViewById(R.id.BTCenter).setOnClickListener(this);
        NumberPicker npStep = this.view.findViewById(R.id.NPStep);
        // The step restarts at 1 every time a move session opens.
        npStep.setValue(1f);
        this.view.setVisibility(View.VISIBLE);

        // Four horizontal sides share the xz icon and up/down use the y icon; a click moves the
        // container one step along that side's direction.
        this.transformControlsTool = new TransformControlsTool(this.activity, new TransformControlsTool.Button[]{
                new TransformControlsTool.Button(Side.FORWARD, R.drawable.transform_controls_move_xz),
                new TransformControlsTool.Button(Side.BACK, R.drawable.transform_controls_move_xz),
                new TransformControlsTool.Button(Side.LEFT, R.drawable.transform_controls_move_xz),
                new TransformControlsTool.Button(Side.RIGHT, R.drawable.transform_controls_move_xz),
                new TransformControlsTool.Button(Side.UP, R.drawable.transform_controls_move_y),
                new TransformControlsTool.Button(Side.DOWN, R.drawable.transform_controls_move_y),
        }) {
            @Override
            protected void onButtonClick(Button button) {
                MoveVehicle.this.move(button.side.getDirection());
            }
        };

        Box3 aabb = new Box3();
        Box3 tmpBox3 = new Box3();
        for (Object3D object : this.activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView piece = (PieceView) object.getTag();
            // Grows the box by each piece's own box, so the result encloses all pieces.
            aabb.union(piece.computeBoundingBox(tmpBox3));
        }
        // The container origin sits at the group centre, so size.y / 2 below it is the group's
        // bottom.
        aabb.getCenter(this.container.position);
        aabb.getSize(this.size).round();

        for (Object3D object : this.activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            // Cloned before the next line, which rewrites the position in place.
            this.originPositions.put(object.id, object.position.clone());
            // Converts the world position into the container's local space using its position and
            // rotation, so the piece stays where it was after reparenting.
            Transform.worldPointToLocal(this.container.position, this.container.quaternion, object.position);
            object.setParent(this.container);
        }
        // The controls act on the container, never on single pieces.
        this.transformControlsTool.setActiveObject(this.container);
        this.update();
    }

    /**
     * The container matrix is refreshed first so each piece mesh transform is computed from its
     * parent's new placement.
     */
    private void update() {
        this.container.updateMatrix();
        for (Object3D object : this.activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            PieceView piece = (PieceView) object.getTag();
            piece.updateViewMeshTransform(true);
        }
        transformControlsTool.update();
        this.activity.render();
    }

    /**
     * The offset is direction times step times 32; for example step 2 gives 64 times the
     * direction.
     */
    private void move(Vector3 direction) {
        NumberPicker npStep = this.view.findViewById(R.id.NPStep);
        float step = npStep.getValue();
        Vector3 stepVec = new Vector3();
        stepVec.copy(direction).multiply(step * 32f);

        Vector3 oldPosition = this.container.position.clone();
        this.container.position.add(stepVec);

        // Rejects a move that would take the group's bottom below y = 0. With size.y 64 and
        // container y 32, one step down to y 0 puts the bottom at -32, so the old position is put
        // back.
        if (this.container.position.y - (this.size.y / 2f) < 0) {
            this.container.position.copy(oldPosition);
        }

        this.update();
    }

    /**
     * With true the saved positions are restored and the pieces go back to the scene; confirm()
     * passes false, so only the UI teardown below runs.
     */
    public void cancel(boolean cancel) {
        if (cancel) {
            Scene scene = this.activity.getScene();
            for (Object3D object : this.activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;
                object.position.copy(this.originPositions.get(object.id));
                object.setParent(scene);
                PieceView piece = (PieceView) object.getTag();
                piece.updateViewMeshTransform();
            }
            this.originPositions.clear();
        }

        // Teardown order: destroy the controls, drop the button listeners, show the columns, hide
        // the HUD, then render once.
        this.transformControlsTool.destroy();
        this.activity.setDefaultToolSelected();
        this.view.findViewById(R.id.BTConfirm).setOnClickListener(null);
        this.view.findViewById(R.id.BTCancel).setOnClickListener(null);
        this.view.findViewById(R.id.BTCenter).setOnClickListener(null);

        View leftColumn = this.activity.findViewById(R.id.LLColumnLeft);
        leftColumn.setVisibility(View.VISIBLE);
        View rightColumn = this.activity.findViewById(R.id.LLColumnRight);
        rightColumn.setVisibility(View.VISIBLE);
        this.activity.findViewById(R.id.FLMoveVehicleHUD).setVisibility(View.GONE);

        this.activity.render();
    }

    private void confirm() {
        // Refreshes the container matrix so the world values read below reflect its last position.
        this.container.updateMatrix();
        Scene scene = this.activity.getScene();

        for (Object3D object : this.activity.objects) {
            if (!PieceHelper.isPiece(object)) continue;
            // World position and rotation are written into the piece's own fields before it is
            // moved from the container to the scene.
            object.getWorldPosition(object.position);
            object.getWorldQuaternion(object.quaternion);
            object.setParent(scene);

            PieceView piece = (PieceView) object.getTag();
            piece.updateViewMeshTransform();
        }

        this.cancel(false);
    }

    private void center() {
        // Places the group over the origin with its bottom at y = 0; size.y 96 gives y 48. It is
        // then snapped to a 16-unit grid with the size passed in.
        this.container.position.set(0, this.size.y / 2f, 0f);
        GridHelper.snapToGrid(this.container.position, 16f, this.size);
        this.update();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTCancel:
                this.cancel(true);
                break;
            case R.id.BTCenter:
                this.center();
                break;
            case R.id.BTConfirm:
                this.confirm();
                break;
        }
    }

    /**
     * Only down and up touches reach the transform controls, each after aiming the raycaster from
     * the event and the active camera; other actions are ignored.
     */
    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activity.raycaster.setFromMotionEventAndCamera(event, this.activity.getActiveCamera());
            this.transformControlsTool.onActionDown(this.activity.raycaster);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            this.activity.raycaster.setFromMotionEventAndCamera(event, this.activity.getActiveCamera());
            this.transformControlsTool.onActionUp(this.activity.raycaster);
        }
    }
}
