/*
 * Runs the interactive mirror mode of the vehicle editor. It hides the side toolbars, shows a HUD
 * and a striped translucent plane across the X axis at a picker-chosen offset from the cockpit or
 * vehicle center. Pieces are sorted to the two sides of the plane. One side is hidden and replaced
 * by mirrored clones of the other, and clones that collide get a red outline. Confirm deletes the
 * hidden originals and keeps the clones. Cancel removes the clones and restores the originals.
 * Both end by tearing down the plane, outline pass and HUD listeners.
 */
package com.pelmerio.hyperflight.app;

import android.graphics.Color;
import android.view.View;
import android.view.ViewStub;
import android.widget.RadioGroup;

import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.CockpitPiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.tool.RemoveTool;

import java.util.ArrayList;
import java.util.concurrent.Executors;

public class MirrorVehicle implements View.OnClickListener {
    private final VehicleCreatorActivity activity;
    private final PreloaderDialog preloaderDialog;
    private final ArrayList<PieceView> leftPieces = new ArrayList<>();
    private final ArrayList<PieceView> rightPieces = new ArrayList<>();
    /**
     * Clones created by the current preview; reset deletes them, and confirm empties the list
     * first so the clones survive.
     */
    private final ArrayList<PieceView> mirrorPieces = new ArrayList<>();
    private final Box3 vehicleBox = new Box3();
    private final Vector3 planeCenter = new Vector3();
    private OutlinePass outlinePass;
    private Mesh planeMesh;
    private View view;
    private NumberPicker npMirrorLocation;
    /**
     * Set while a mirror pass runs in the background and cleared on the UI thread, so new picker
     * or radio events are ignored until it finishes.
     */
    private boolean running = false;

    public MirrorVehicle(VehicleCreatorActivity activity) {
        this.activity = activity;
        this.preloaderDialog = new PreloaderDialog(activity, true);
        init();
    }

    private void init() {
        // The side columns are restored in cancel; LLToolOptions stays hidden there.
        activity.findViewById(R.id.LLColumnLeft).setVisibility(View.GONE);
        activity.findViewById(R.id.LLColumnRight).setVisibility(View.GONE);
        activity.findViewById(R.id.LLToolOptions).setVisibility(View.GONE);

        activity.setDefaultToolSelected();
        activity.setActiveTool(null);

        outlinePass = new OutlinePass(false);
        outlinePass.setLineWidth(6);
        activity.getRenderer().getPostProcessManager().addPass(outlinePass);

        view = activity.findViewById(R.id.FLMirrorVehicleHUD);
        if (view == null) {
            // The HUD comes from a ViewStub on first use; later runs find the already inflated
            // view by its id.
            view = ((ViewStub) activity.findViewById(R.id.VSMirrorVehicleHUD)).inflate();
        }

        computeVehicleBox();

        final RadioGroup radioGroup = view.findViewById(R.id.RGMirrorSide);
        radioGroup.check(R.id.RBMirrorLeft);
        view.findViewById(R.id.BTConfirm).setOnClickListener(this);
        view.findViewById(R.id.BTCancel).setOnClickListener(this);
        view.findViewById(R.id.RBMirrorLeft).setOnClickListener(this);
        view.findViewById(R.id.RBMirrorRight).setOnClickListener(this);

        npMirrorLocation = view.findViewById(R.id.NPMirrorPosition);
        npMirrorLocation.setOnValueChangeListener(
                (picker, newVal) -> mirrorAsync(radioGroup.getCheckedRadioButtonId() == R.id.RBMirrorLeft));
        // The picker works in steps of 32 world units (0.03125 = 1/32), and its range covers the
        // vehicle box measured from the plane center; a box edge 100 units left of center gives
        // -3.125, which Mathf.roundTo then rounds with step 0.5.
        npMirrorLocation.setMinValue(Mathf.roundTo((vehicleBox.min.x - planeCenter.x) * 0.03125f, 0.5f));
        npMirrorLocation.setMaxValue(Mathf.roundTo((vehicleBox.max.x - planeCenter.x) * 0.03125f, 0.5f));
        npMirrorLocation.setValue(0);

        view.setVisibility(View.VISIBLE);

        // A margin of 128 is added so the plane extends past the vehicle on every side.
        Vector3 size = vehicleBox.getSize().add(128);
        PlaneGeometry planeGeometry = new PlaneGeometry(size.z, size.y, 2, 2);
        // The plane is built in the Z/Y extent and turned a quarter turn about Y so it faces along
        // X, matching the Vector3.right normal used in collectPieces.
        planeGeometry.rotateY(Mathf.HALF_PI);

        Texture texture = DataTexture.createStripeTexture(12, 192, Color.BLACK, Color.WHITE);
        texture.setFilter(Filter.NEAREST);
        texture.setWrapMode(WrapMode.REPEAT);
        // The scale makes the stripe texture repeat once per 128 world units along each side of
        // the plane.
        texture.scale.set(size.z / 128, size.y / 128);
        MeshMaterial planeMaterial = new MeshMaterial(texture);
        planeMaterial.setOpacity(0.2f);
        planeMaterial.setFaceCulling(Material.FaceCulling.NONE);

        planeMesh = new Mesh(planeGeometry, planeMaterial);
        planeMesh.layers.unset(24);
        activity.getScene().addChild(planeMesh);

        mirrorAsync(true);
    }

    private void computeVehicleBox() {
        vehicleBox.makeEmpty();

        // computeBoundingBox writes into box3, which is then reused for the cockpit union; the
        // plane centers on all cockpits when there are any, else on the whole vehicle.
        boolean hasCockpit = false;
        Box3 box3 = new Box3();
        Box3 cockpitBox = new Box3();
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                vehicleBox.union(pieceView.computeBoundingBox(box3));
                if (pieceView.piece instanceof CockpitPiece) {
                    hasCockpit = true;
                    cockpitBox.union(box3);
                }
            }
        }

        if (hasCockpit) {
            cockpitBox.getCenter(planeCenter);
        } else {
            vehicleBox.getCenter(planeCenter);
        }
    }

    private void collectPieces(float planeOffset) {
        // Earlier clones are removed and hidden pieces shown again before the side lists are
        // cleared below; clearing first would leave those pieces hidden.
        reset();

        Plane plane = new Plane();
        Vector3 planePosition = planeCenter.clone();
        // A picker value of 1.5 moves the plane 48 units along +X from the center.
        planePosition.add(new Vector3(planeOffset * 32, 0, 0));
        plane.setFromNormalAndCoplanarPoint(Vector3.right, planePosition);

        Box3 box3 = new Box3();
        Vector3 min = new Vector3();
        Vector3 max = new Vector3();
        leftPieces.clear();
        rightPieces.clear();
        for (Object3D object : activity.objects) {
            if (!PieceHelper.isPiece(object)) {
                continue;
            }
            PieceView pieceView = (PieceView) object.getTag();
            pieceView.computeBoundingBox(box3);
            // Only the X extent matters: a negative distance means left of the plane, a positive
            // one right, within a 0.0001 tolerance.
            float leftSide = plane.distanceToPoint(min.set(box3.min.x, 0, 0));
            float rightSide = plane.distanceToPoint(max.set(box3.max.x, 0, 0));
            // Pieces crossing the plane belong to neither side
            boolean cross = leftSide < -0.0001f && rightSide > 0.0001f;
            // A piece whose box ends exactly on the plane still counts for the side it lies on,
            // since only the far edge has to pass the tolerance.
            if (!cross && leftSide < -0.0001f) {
                leftPieces.add(pieceView);
            }
            if (!cross && rightSide > 0.0001f) {
                rightPieces.add(pieceView);
            }
        }

        planeMesh.position.copy(planePosition);
    }

    private void mirrorAsync(boolean leftSide) {
        if (running) {
            return;
        }

        if (preloaderDialog != null) {
            preloaderDialog.show();
        }

        // The offset is read here on the calling thread, before the work moves to the background
        // thread.
        float planeOffset = npMirrorLocation.getValue();

        npMirrorLocation.setEnabled(false);
        running = true;

        Executors.newSingleThreadExecutor().execute(() -> {
            collectPieces(planeOffset);

            reset();

            // For the left choice, left pieces are hidden and right pieces are mirrored onto the
            // left; the right choice swaps the two lists.
            ArrayList<PieceView> leftPieces = leftSide ? this.leftPieces : this.rightPieces;
            ArrayList<PieceView> rightPieces = leftSide ? this.rightPieces : this.leftPieces;

            for (PieceView pieceView : leftPieces) {
                pieceView.setVisible(false);
            }

            for (PieceView pieceView : rightPieces) {
                // Each clone is reflected about the plane's current X position, which
                // collectPieces has just set.
                PieceView clone = PieceHelper.mirrorX(pieceView.clone(), planeMesh.position.x);

                // The clone's collider goes into the scene objects before the collision test, and
                // that same list is what later passes and confirm work on.
                activity.objects.add(clone.colliderMesh);
                boolean collision = activity.simpleCollisionDetector.detectCollision(clone.colliderMesh);
                activity.getScene().addChild(clone.viewMesh);
                clone.updateViewMeshTransform();

                outlinePass.addSelectedObject(clone.viewMesh, collision ? Color.RED : Color.WHITE);

                mirrorPieces.add(clone);
            }

            // Only the UI state is restored on the UI thread; render is asked for right after,
            // from the background thread.
            activity.runOnUiThread(() -> {
                npMirrorLocation.setEnabled(true);
                if (preloaderDialog != null) {
                    preloaderDialog.close();
                }
                running = false;
            });
            activity.render();
        });
    }

    private void reset() {
        outlinePass.removeAllSelectedObjects();
        RemoveTool removeTool = (RemoveTool) activity.tools.get("remove");
        for (PieceView pieceView : mirrorPieces) {
            removeTool.remove(pieceView);
        }
        for (PieceView pieceView : leftPieces) {
            pieceView.setVisible(true);
        }
        for (PieceView pieceView : rightPieces) {
            pieceView.setVisible(true);
        }
    }

    public void cancel() {
        GLRenderer renderer = activity.getRenderer();

        activity.getScene().removeChild(planeMesh);
        // The plane's resources are released through runOnBeginDrawFrame, at the start of the
        // renderer's next frame, after it has left the scene.
        renderer.runOnBeginDrawFrame(planeMesh::onDestroy);

        reset();

        activity.setDefaultToolSelected();

        view.findViewById(R.id.BTConfirm).setOnClickListener(null);
        view.findViewById(R.id.BTCancel).setOnClickListener(null);
        view.findViewById(R.id.RBMirrorLeft).setOnClickListener(null);
        view.findViewById(R.id.RBMirrorRight).setOnClickListener(null);

        activity.findViewById(R.id.LLColumnLeft).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.LLColumnRight).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.FLMirrorVehicleHUD).setVisibility(View.GONE);

        renderer.getPostProcessManager().removePass(outlinePass);

        activity.render();
    }

    private void confirm() {
        outlinePass.removeAllSelectedObjects();

        int checkedId = ((RadioGroup) view.findViewById(R.id.RGMirrorSide)).getCheckedRadioButtonId();

        // Emptying this list before cancel keeps reset from deleting the clones, so they become
        // ordinary pieces.
        mirrorPieces.clear();

        RemoveTool removeTool = (RemoveTool) activity.tools.get("remove");

        // Only the side that was hidden in the preview is deleted; the removed list is then
        // cleared so reset in cancel does not show those pieces again.
        if (checkedId == R.id.RBMirrorLeft) {
            for (PieceView pieceView : leftPieces) {
                pieceView.setVisible(true);
                removeTool.remove(pieceView);
            }
            leftPieces.clear();
        } else if (checkedId == R.id.RBMirrorRight) {
            for (PieceView pieceView : rightPieces) {
                pieceView.setVisible(true);
                removeTool.remove(pieceView);
            }
            rightPieces.clear();
        }

        // cancel does the shared teardown: plane, outline pass, HUD listeners and column
        // visibility.
        cancel();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BTConfirm:
                confirm();
                break;
            case R.id.BTCancel:
                cancel();
                break;
            case R.id.RBMirrorLeft:
                mirrorAsync(true);
                break;
            case R.id.RBMirrorRight:
                mirrorAsync(false);
                break;
        }
    }
}
