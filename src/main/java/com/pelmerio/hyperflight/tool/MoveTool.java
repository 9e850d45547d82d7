/*
 * Moves the selected pieces either in fixed steps with six side buttons or, when one piece is
 * selected, by dragging it across a horizontal plane, and it rejects any position the collision
 * detector reports as blocked. A press on the piece records where the ray met the plane at the
 * piece's base. Each drag move raycasts the scene again and places the piece at that hit minus the
 * recorded offset, snapped to a 32-unit grid. Release snaps the piece to its closest object. While
 * a selection is active, sprites mark the snapping points of every piece, attached to each piece's
 * view mesh, and they are removed when another tool takes over.
 */
package com.pelmerio.hyperflight.tool;

import android.util.Pair;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Ray;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;

import java.util.ArrayList;

public class MoveTool extends TransformControlsTool {

    /**
     * Scratch copy of a position so a trial move can be undone after a collision check. Both
     * button moves and drag steps use it.
     */
    private final Vector3 oldPosition = new Vector3();
    /**
     * In a button move this is the step vector; during a drag it is the distance from the object's
     * origin to the point grabbed in onActionDown, kept for onActionMove.
     */
    private final Vector3 offset = new Vector3();
    /**
     * Filled in onActionDown and reused by every onActionMove of the same drag as the
     * grid-snapping size.
     */
    private final Box3 boundingBox = new Box3();
    /**
     * Sprites now attached to view meshes, kept so that all of them can be detached again.
     */
    private final ArrayList<Sprite> snappingPointSprites = new ArrayList<>();
    private Texture snappingPointTexture;

    public MoveTool(VehicleCreatorActivity activity) {
        super(
                activity,
                new Button[]{
                        new Button(Side.FORWARD, R.drawable.transform_controls_move_xz),
                        new Button(Side.BACK, R.drawable.transform_controls_move_xz),
                        new Button(Side.LEFT, R.drawable.transform_controls_move_xz),
                        new Button(Side.RIGHT, R.drawable.transform_controls_move_xz),
                        new Button(Side.UP, R.drawable.transform_controls_move_y),
                        new Button(Side.DOWN, R.drawable.transform_controls_move_y)
                }
        );

        useToolOptions = true;
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        super.onChange(oldTool, newTool);

        // Each activation resets the step to 1, which is one 32-unit move per press at close
        // range; leaving the tool clears the snapping markers.
        if (newTool == this) {
            NumberPicker npStep = toolOptionsView.findViewById(R.id.NPStep);
            npStep.setValue(1.0f);
        } else if (oldTool == this) {
            removeSnappingPointSprites();
        }
    }

    @Override
    protected void onButtonClick(Button button) {
        // A press moves farther when the selection is far from the camera: the distance divided by
        // 32000 and rounded up, so 40000 gives 1.25 and then 2 steps.
        int multiplier = Mathf.ceil(midpoint().distanceTo(activity.getActiveCamera().position) / 32000.0f);

        NumberPicker npStep = toolOptionsView.findViewById(R.id.NPStep);
        // The picker value is in grid units of 32, so 0.5 gives a 16-unit step.
        float step = npStep.getValue() * 32.0f;

        offset.copy(button.side.getDirection()).multiply(step * multiplier);

        // All selected objects are hidden, and each is made visible only for its own check, so
        // only the member under test is visible while it is tested.
        for (Object3D object : activeObjects) {
            object.setVisible(false);
        }

        boolean hasCollision = false;

        for (Object3D object : activeObjects) {
            oldPosition.copy(object.position);
            object.position.add(offset);
            object.setVisible(true);

            // The trial position is undone right after the check either way; the group is moved
            // below, all together, only if no member collides.
            if (activity.simpleCollisionDetector.detectCollision(object, true)) {
                hasCollision = true;
            }

            object.setVisible(false);
            object.position.copy(oldPosition);

            if (hasCollision) {
                break;
            }
        }

        for (Object3D object : activeObjects) {
            object.setVisible(true);
        }

        // One blocked member keeps the whole group in place.
        if (!hasCollision) {
            for (Object3D object : activeObjects) {
                object.position.add(offset);
            }
        }

        // Only a lone piece is snapped to its closest object after the step.
        if (activeObjects.size() == 1) {
            PieceHelper.snapToClosestObject(activity, (PieceView) activeObjects.get(0).getTag());
        }

        // History is saved after every press, including a press blocked by a collision.
        activity.historyManager.save();
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        super.onActionSelection(hit);

        // Markers are rebuilt on each selection. They are created once, for every piece in the
        // scene, as soon as any selected piece reports snapping points.
        if (activeObjects != null) {
            removeSnappingPointSprites();

            for (Object3D activeObject : activeObjects) {
                PieceView pieceView = (PieceView) activeObject.getTag();
                ArrayList<Pair<Vector3, Vector3>> snappingPoints = pieceView.piece.getSnappingPoints(pieceView, null);

                if (snappingPoints != null) {
                    createSnappingPointSprites();
                    break;
                }
            }
        }
    }

    @Override
    public void onActionDown(Raycaster raycaster) {
        super.onActionDown(raycaster);

        // A drag starts only when a single object is selected and the press ray actually hits it.
        Object3D object = activeObjects != null && activeObjects.size() == 1 ?
                activeObjects.get(0) : null;

        if (object != null && raycaster.intersectObject(object).hasHit) {
            if (canTransformObject(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.computeBoundingBox(boundingBox);

                // Horizontal plane at the bottom of the piece's bounding box; the grab point is
                // measured on it.
                Plane plane = new Plane().setFromNormalAndCoplanarPoint(
                        Vector3.up,
                        new Vector3(0, boundingBox.min.y, 0)
                );

                // Zeroed first, so a ray that never meets the plane leaves a zero offset and orbit
                // controls stay on, and no drag starts.
                offset.setZero();

                Vector3 planeHit = new Vector3();
                if (Ray.intersectPlane(raycaster.origin, raycaster.direction, plane, planeHit) != null) {
                    // Offset from the object's origin to the grabbed point. A hit at (40, 0, 10)
                    // on an object at (32, 0, 0) gives (8, 0, 10), so the piece does not jump to
                    // the pointer.
                    offset.copy(planeHit).sub(object.position);
                    enableOrbitControls = false;
                }
            }
        }
    }

    @Override
    public void onActionMove(Raycaster raycaster) {
        Object3D object = activeObjects != null && activeObjects.size() == 1 ?
                activeObjects.get(0) : null;

        // Orbit controls being off is the drag flag set in onActionDown.
        if (!enableOrbitControls && object != null) {
            // Layer 27 is set on the dragged object only for this one raycast and cleared straight
            // after.
            object.layers.set(27);

            RaycastHit<Object3D> hit = raycaster.intersectObjects(activity.objects);

            object.layers.unset(27);

            if (hit.hasHit) {
                oldPosition.copy(object.position);
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.resetRotation();
                // The new position is the hit point less the grab offset, raised by one unit
                // before grid snapping.
                object.position.subVectors(hit.point, offset).add(Vector3.up);

                // Uses the bounding box measured when the drag began, with its size rounded.
                GridHelper.snapToGrid(
                        object.position,
                        32.0f,
                        boundingBox.getSize().round()
                );

                // A step that collides is rejected, which leaves the piece at its last free
                // position.
                if (activity.simpleCollisionDetector.detectCollision(object, true)) {
                    object.position.copy(oldPosition);
                }

                pieceView.updateViewMeshTransform();

                hide();
            }
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        super.onActionUp(raycaster);

        Object3D object = activeObjects != null && activeObjects.size() == 1 ?
                activeObjects.get(0) : null;

        if (object != null) {
            // With one selected object, any release snaps that piece to its closest object,
            // whether or not a drag took place.
            PieceHelper.snapToClosestObject(activity, (PieceView) object.getTag());
        }
    }

    /**
     * Builds a half-transparent marker for each snapping point of each piece in the scene. Markers
     * are drawn without a depth test so they show through geometry, and each is parented to its
     * piece's view mesh so it follows that mesh.
     */
    private void createSnappingPointSprites() {
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }

            PieceView pieceView = (PieceView) object.getTag();
            ArrayList<Pair<Vector3, Vector3>> snappingPoints = pieceView.piece.getSnappingPoints(pieceView, null);

            if (snappingPoints == null) {
                continue;
            }

            for (Pair<Vector3, Vector3> snappingPoint : snappingPoints) {
                // One texture is loaded on first use and shared by all markers, including those
                // from later rebuilds.
                if (snappingPointTexture == null) {
                    snappingPointTexture = new Texture(activity, R.drawable.snapping_point_sprite);
                }

                SpriteMaterial material = new SpriteMaterial(snappingPointTexture);
                material.setDepthTest(false);
                material.setOpacity(0.5f);

                Sprite sprite = new Sprite(material);
                sprite.setDirection(snappingPoint.second);
                sprite.setWidth(16.0f);
                sprite.setHeight(16.0f);
                // The marker sits 2 units out from the point along its direction, so a point at
                // (0, 16, 0) facing up gives (0, 18, 0).
                sprite.position.copy(snappingPoint.first)
                        .multiplyAdd(2.0f, snappingPoint.second);

                snappingPointSprites.add(sprite);

                // Position and direction are computed in world space and then converted into the
                // view mesh's local space, since the sprite becomes its child. The direction uses
                // only the rotation.
                Transform.worldPointToLocal(
                        pieceView.viewMesh.position,
                        pieceView.viewMesh.quaternion,
                        sprite.position
                );

                Transform.worldDirectionToLocal(
                        pieceView.viewMesh.quaternion,
                        sprite.getDirection()
                );

                pieceView.viewMesh.addChild(sprite);
            }
        }
    }

    private void removeSnappingPointSprites() {
        // Detaches each marker from its view mesh, then empties the list so a later rebuild starts
        // fresh; the shared texture is kept.
        for (Sprite sprite : snappingPointSprites) {
            sprite.remove();
        }

        snappingPointSprites.clear();
    }

}
