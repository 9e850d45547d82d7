/*
 * Places image stickers (decals) on vehicle pieces, and removes or flips stickers already placed.
 * In mode NONE a tap on a piece moves a Transform2DControls gizmo to the snapped hit point, facing
 * the surface, and creates or regenerates a DecalGeometry projected onto the collected piece
 * meshes. Gizmo buttons then regenerate the decal, attach it to the piece, or discard it. When
 * this tool becomes current, onChange wires the sticker gallery, the rotate, depth and max-angle
 * popups and the mode buttons. init builds the dialog and controls only once, until destroy clears
 * the initialized flag. In the other modes, selections act on decals already attached to the hit
 * piece.
 */
package com.pelmerio.hyperflight.tool;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.controls.Transform2DControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.DecalGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.ImageLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.app.DecalUtils;
import com.pelmerio.hyperflight.piece.LandingGearPiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.widget.ImageAdapter;

import java.util.ArrayList;

/**
 * Allow set stickers (Decal) to the vehicle pieces.
 */
public class StickerTool extends Tool {
    /**
     * NONE places new stickers; the others act on existing decals. The mode is set with valueOf on
     * the selected button's tag, so those tags must match these names exactly.
     */
    private enum Mode {NONE, REMOVE, FLIP_X, FLIP_Y}

    /**
     * Index into the DecalUtils sticker list; reset to 0 each time the tool is activated.
     */
    private int selectedPosition = 0;
    private ContentDialog contentDialog;


    private PieceView selectedPiece;

    /**
     * x and y are copied from the gizmo size before each projection. z is the projection depth: 16
     * at first, and the depth popup sets it to percent / 100 * 160, so 50% gives 80.
     */
    private final Vector3 size = new Vector3(0, 0, 16);
    /**
     * Passed to DecalGeometry.generate; the max-angle popup sets it between 5 and 180 in steps of
     * 5.
     */
    private short maxAngle = 60;
    private boolean initialized = false;
    /**
     * Built lazily on the first tap and cleared by destroy. It holds the view meshes the decal may
     * be projected onto.
     */
    private ArrayList<Object3D> collectedObjects;
    /**
     * The decal currently being edited. It is null when there is none and after it has been
     * attached to a piece.
     */
    private Mesh decalMesh;
    private Transform2DControls transform2DControls;
    /**
     * Facing of the projection. It is set with lookAt on each tap and turned by the rotate button.
     */
    private final Quaternion orientation = new Quaternion();
    private Mode mode = Mode.NONE;


    public StickerTool(VehicleCreatorActivity activity) {
        super(activity);
        useToolOptions = true;
    }

    /**
     * Initialize the sticker gallery and the transform controls.
     */
    private void init() {
        // Repeated activations reuse the dialog and controls until destroy clears the flag.
        if (initialized)
            return;

        contentDialog = new ContentDialog(activity, R.layout.sticker_list_dialog);

        ImageAdapter imageAdapter = new ImageAdapter(activity, DecalUtils.getStickers(activity), "textures/sticker/");

        GridView gridView = contentDialog.findViewById(R.id.GridView);
        // Picking a sticker clears the mode buttons' selection and resets the gizmo to 64. It then
        // regenerates the decal and refreshes the preview image and texture before closing the
        // dialog.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            ((SelectableButtonGroup) toolOptionsView.findViewById(R.id.SBGMode)).setSelectedPosition(-1);

            imageAdapter.setSelectedPosition(position);
            selectedPosition = position;

            transform2DControls.size.set(64);

            updateDecalMesh();
            updateImageView();

            contentDialog.dismiss();
        });

        imageAdapter.setSelectedPosition(selectedPosition);
        gridView.setAdapter(imageAdapter);

        transform2DControls = new Transform2DControls(activity.getActiveCamera());
        transform2DControls.setColor(0x3B7E93);
        // The size range is 16 to 256, and the 16-unit grid matches the snap applied to the hit
        // point in onActionUp.
        transform2DControls.minSize.set(16);
        transform2DControls.maxSize.set(256);
        transform2DControls.size.set(64);
        transform2DControls.setSnapToGrid(true);
        transform2DControls.setGridSize(16);
        transform2DControls.setHandleSize(24);
        transform2DControls.setButtonSize(12);
        // Clicks do nothing while no decal is being edited. Buttons 3 to 6 regenerate the decal, 1
        // attaches it to the piece, and 2 discards it.
        transform2DControls.setOnButtonClickListener(button -> {
            if (decalMesh == null)
                return;

            switch (button) {
                case 3:
                case 4:
                case 5:
                case 6:
                    updateDecalMesh();
                    break;
                case 1:
                    // Move the decal mesh to the piece.
                    Transform.geometryToLocalSpace(selectedPiece.colliderMesh, decalMesh.getGeometry());
                    selectedPiece.viewMesh.addChild(decalMesh);
                    selectedPiece.updateViewMeshTransform();

                    transform2DControls.removeFromScene();
                    // Clearing the reference means the next tap creates a fresh decal instead of
                    // editing the attached one.
                    decalMesh = null;
                    break;
                case 2:
                    removeDecalMesh();
                    break;
            }
        });

        initialized = true;
    }

    /**
     * Updates the decal mesh.
     */
    private synchronized void updateDecalMesh() {
        if (decalMesh == null)
            return;

        // The decal mesh always carries a DecalGeometry here, because it is made by
        // DecalUtils.createMesh.
        DecalGeometry decalGeometry = (DecalGeometry) decalMesh.getGeometry();

        // Only width and height follow the gizmo; the depth in z is kept from the depth popup.
        size.x = transform2DControls.size.x;
        size.y = transform2DControls.size.y;

        // The whole decal is re-projected over every collected mesh on each call.
        decalGeometry.generate(collectedObjects, transform2DControls.getPosition(), orientation, size, maxAngle);

        activity.render();
    }

    /**
     * Removes the mesh from the scene and the memory.
     */
    private synchronized void removeDecalMesh() {
        // The gizmo is removed even when no decal exists.
        transform2DControls.removeFromScene();

        if (decalMesh != null) {
            decalMesh.remove();
            decalMesh = null;
        }

        activity.render();
    }

    /**
     * Initialize the collectedObjects ArrayList with objects from the active configuration (Vehicle).
     */
    private void collectObjects() {
        collectedObjects = new ArrayList<>();

        // The smaller of the gizmo's minimum width and height, 16 with the values set in init.
        // Pieces narrower or shallower than this, and landing gear, never receive stickers.
        float minSize = Math.min(transform2DControls.minSize.x, transform2DControls.minSize.y);

        for (Object3D o : activity.objects) {
            if (!PieceHelper.isPiece(o))
                continue;

            PieceView pv = (PieceView) o.getTag();

            if (pv.piece instanceof LandingGearPiece || pv.width < minSize || pv.depth < minSize)
                continue;

            collectedObjects.add(pv.viewMesh);
        }
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        if (!initialized)
            return;

        // Marks the gizmo for an update before it handles the event.
        transform2DControls.setNeedsUpdate(true);

        // When the gizmo returns false, orbiting is turned off and the pending selection is
        // cancelled for this gesture, and the decal is regenerated to follow the gizmo.
        if (!transform2DControls.onTouchEvent(event)) {
            enableOrbitControls = false;
            cancelActionSelection = true;

            updateDecalMesh();
        }
    }

    @Override
    public void onActionUp(Raycaster raycaster) {
        if (!initialized)
            return;

        // Check if canceled.
        if (activity.touchPoint.isChanged() || cancelActionSelection || mode != Mode.NONE)
            return;

        if (collectedObjects == null)
            collectObjects();

        // Only the collected view meshes are tested, so pieces that were filtered out cannot be
        // hit.
        RaycastHit hit = raycaster.intersectObjects(collectedObjects);

        if (hit.hasHit) {
            selectedPiece = (PieceView) ((Object3D) hit.object).getTag();

            transform2DControls.addToScene(activity, activity.getScene());
            // The gizmo direction is the hit normal rotated by the piece's view mesh quaternion.
            transform2DControls.direction.copy(hit.normal).round(5).applyQuaternion(selectedPiece.viewMesh.quaternion);

            orientation.lookAt(transform2DControls.direction);

            // The hit point is snapped to a 16-unit grid on the plane given by the direction
            // before the gizmo is placed there.
            GridHelper.snapToGrid(hit.point, transform2DControls.direction, 16);

            transform2DControls.setPosition(hit.point);

            // An existing unattached decal is moved rather than replaced; the selected sticker is
            // used only when a new mesh is created.
            if (decalMesh == null) {
                String sticker = DecalUtils.getStickerAt(activity, selectedPosition);
                decalMesh = DecalUtils.createMesh(activity.getPieceHelper(), activity.getScene(), sticker);
            }

            updateDecalMesh();
        } else {
            // A tap that misses every piece discards the decal being edited.
            removeDecalMesh();
        }

        // Marks this tap as consumed.
        cancelActionSelection = true;
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> h) {
        // Selection does something only in the REMOVE and FLIP modes, and only on pieces.
        if (mode == Mode.NONE || !PieceHelper.isPiece(h.object))
            return;

        PieceView pv = (PieceView) h.object.getTag();

        // Check if any decal was intersected.
        RaycastHit rh = activity.raycaster.intersectObjects(pv.getDecals());

        if (rh.hasHit) {
            if (mode == Mode.REMOVE) {
                ((Object3D) rh.object).remove();
            } else if (mode == Mode.FLIP_X || mode == Mode.FLIP_Y) {
                UVMapping.Options options = new UVMapping.Options();
                // Exactly one of the two flip flags is true, matching the mode.
                options.flipX = mode == Mode.FLIP_X;
                options.flipY = mode == Mode.FLIP_Y;

                UVMapping.transform(((Object3D) rh.object).getGeometry(), options);
            }

            activity.render();
        }
    }

    /**
     * Updates the image view with the current selected sticker.
     */
    private void updateImageView() {
        String sticker = DecalUtils.getStickerAt(activity, selectedPosition);

        // Uses the same asset prefix the gallery adapter is given, with a .png extension.
        String assetName = "textures/sticker/" + sticker + ".png";
        Bitmap image = ImageUtils.getBitmapFromAsset(activity, assetName);

        ImageView imageView = toolOptionsView.findViewById(R.id.ImageView);
        imageView.setImageBitmap(image);

        // Updates the texture.
        if (decalMesh != null) {
            decalMesh.setTag(sticker);

            Texture texture = ((MeshLambertMaterial) decalMesh.getMaterial()).getTexture();
            ImageLoader imageLoader = texture.getImageLoader();
            // The texture is reloaded and invalidated only when the source changes, so a repeated
            // refresh of the same sticker does nothing.
            if (!imageLoader.getSource().toString().equals(assetName)) {
                imageLoader.setSource(assetName);
                texture.invalidate();
                activity.render();
            }
        }
    }

    /**
     * Destroy this tool. This method removes controls from scene and clear the memory.
     */
    private synchronized void destroy() {
        // The decal and gizmo are removed first, while the controls still exist.
        removeDecalMesh();

        contentDialog = null;
        selectedPiece = null;
        if (collectedObjects != null) {
            collectedObjects.clear();
            collectedObjects = null;
        }

        // Clearing the flag makes the next activation run init again and rebuild the dialog and
        // gizmo.
        initialized = false;

        activity.render();
    }

    @Override
    public void onChange(Tool previous, Tool current) {
        // On activation, the sticker index and mode are reset before init. The options view must
        // already exist here, because the buttons are looked up in toolOptionsView.
        if (current == this) {
            // Reset to default values.
            selectedPosition = 0;
            mode = Mode.NONE;

            init();

            View imageView = toolOptionsView.findViewById(R.id.ImageView);
            imageView.setOnClickListener(v -> contentDialog.show());

            // Rotate button.
            View rotateButton = toolOptionsView.findViewById(R.id.BTRotate);
            rotateButton.setOnClickListener(v -> {
                // Each press turns the projection a quarter turn (-π/2) about the gizmo direction.
                // Premultiplying applies this turn after the current orientation.
                float radians = (float) (Math.PI / 2);
                orientation.premultiply(new Quaternion().setFromAxisAngle(transform2DControls.direction, -radians));

                updateDecalMesh();
            });

            // Depth button.
            View depthButton = toolOptionsView.findViewById(R.id.BTDepth);
            depthButton.setOnClickListener(v -> {
                View menuView = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);
                TextView textView = menuView.findViewById(R.id.TextView);
                textView.setText(R.string.depth);

                SeekBar seekBar = menuView.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(100);
                seekBar.setStep(5);
                seekBar.setSuffix("%");
                // Maps a percent to depth: 5% gives 8 and 100% gives 160.
                seekBar.setOnValueChangeListener((sb, newVal) -> size.z = (newVal / 100) * 160);
                // The inverse mapping, so the initial depth of 16 shows as 10%.
                seekBar.setValue((size.z / 160) * 100);

                AppUtils.showPopupWindow(v, menuView);
            });

            // Max angle button.
            View maxAngleButton = toolOptionsView.findViewById(R.id.BTMaxAngle);
            maxAngleButton.setOnClickListener(v -> {
                View menuView = LayoutInflater.from(activity).inflate(R.layout.seekbar_popup_window, null);
                TextView textView = menuView.findViewById(R.id.TextView);
                textView.setText(R.string.maximum_angle);

                SeekBar seekBar = menuView.findViewById(R.id.SeekBar);
                seekBar.setMinValue(5);
                seekBar.setMaxValue(180);
                seekBar.setStep(5);
                seekBar.setSuffix("º");
                // The new value is narrowed to int and then to short for maxAngle.
                seekBar.setOnValueChangeListener((sb, newVal) -> maxAngle = (short) (int) newVal);
                seekBar.setValue(maxAngle);

                AppUtils.showPopupWindow(v, menuView);
            });

            // Mode selection.
            SelectableButtonGroup sbgMode = toolOptionsView.findViewById(R.id.SBGMode);
            sbgMode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Throws if a button tag does not match a Mode name.
                    mode = Mode.valueOf(sbgMode.getSelectedTag());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    mode = Mode.NONE;
                }
            });

            updateImageView();
        } else if (previous == this) {
            // Leaving this tool removes the uncommitted decal and frees the gallery and collected
            // meshes.
            destroy();
        }
    }

    @Override
    public synchronized void onRender() {
        if (!initialized)
            return;

        // Update the control (on every frame).
        transform2DControls.update(true);
    }
}
