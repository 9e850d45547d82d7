/*
 * Runs the vehicle editor screen: a 3D scene where pieces are placed and edited with tools, plus a
 * switch into a driving mode run by VehicleControl. Touches from the GLView go to onTouch. In
 * driving mode VehicleControl takes every touch; otherwise MoveVehicle, OrbitControls and the
 * active Tool receive the touch, with raycasts against the shared objects list. That list holds an
 * invisible grid plane plus piece objects, and tools, clearing, counting and inventory all read
 * it. Setup is split in two: onCreate builds tools, sounds, colors and the renderer, and the first
 * onSurfaceChanged builds the camera, grid and orbit controls, sets initialized, then opens the
 * last working file. Frames are drawn on request through render(), and onDrawFrame advances the
 * controls and closes the preloader when a flag asks for it.
 */
package com.pelmerio.hyperflight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.helpers.AxisHelper;
import com.pelmerio.bricks3dengine.material.GridMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLCanvas;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.hyperflight.app.HistoryManager;
import com.pelmerio.hyperflight.app.InterstitialAdManager;
import com.pelmerio.hyperflight.app.MirrorVehicle;
import com.pelmerio.hyperflight.app.MoveVehicle;
import com.pelmerio.hyperflight.app.PreloaderDialog;
import com.pelmerio.hyperflight.app.SceneUtils;
import com.pelmerio.hyperflight.app.SimpleCollisionDetector;
import com.pelmerio.hyperflight.app.TouchPoint;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.menu.PieceMenu;
import com.pelmerio.hyperflight.menu.VehicleCreatorMenu;
import com.pelmerio.hyperflight.piece.CockpitPiece;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.tool.AddTool;
import com.pelmerio.hyperflight.tool.CloneTool;
import com.pelmerio.hyperflight.tool.EyedropperTool;
import com.pelmerio.hyperflight.tool.MoveTool;
import com.pelmerio.hyperflight.tool.PaintBucketTool;
import com.pelmerio.hyperflight.tool.RemoveTool;
import com.pelmerio.hyperflight.tool.RotateTool;
import com.pelmerio.hyperflight.tool.SettingsTool;
import com.pelmerio.hyperflight.tool.StickerTool;
import com.pelmerio.hyperflight.tool.Tool;
import com.pelmerio.hyperflight.tool.WeightInfoTool;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives touch, surface and frame callbacks itself; the synchronized methods lock on the
 * activity, so touch handling, frame updates and entering or leaving driving mode never run at the
 * same time on different threads.
 */
public class VehicleCreatorActivity extends BaseActivity implements View.OnTouchListener, GLRenderer.OnSurfaceChangedListener,
        GLRenderer.OnDrawFrameListener {
    /**
     * Raycast targets: the flat grid plane added in createVisualGrid plus piece objects, which
     * PieceHelper.isPiece tells apart; getPieceCount, clear and updatePieceInventory skip the
     * plane through that check.
     */
    public final ArrayList<Object3D> objects = new ArrayList<>();
    /**
     * Keyed by tool name; each key must equal a toolbar view tag minus its "tool_" prefix, because
     * onBTToolClick looks tools up that way.
     */
    public final ArrayMap<String, Tool> tools = new ArrayMap<>();

    /**
     * Stays false until the first onSurfaceChanged has built the camera, grid and orbit controls;
     * menu, piece menu and highlight methods return early while it is false.
     */
    private boolean initialized = false;
    /**
     * Tells a tap from a drag: ACTION_MOVE is ignored and ACTION_UP selection is skipped once the
     * touch point has changed.
     */
    public final TouchPoint touchPoint = new TouchPoint();
    public final Raycaster raycaster = new Raycaster();
    @NonNull
    public final SimpleCollisionDetector simpleCollisionDetector = new SimpleCollisionDetector(this);
    @NonNull
    public final PreloaderDialog preloaderDialog = new PreloaderDialog(this);
    @NonNull
    public final HistoryManager historyManager = new HistoryManager(this);
    @NonNull
    public final FileManager fileManager = new FileManager(this);

    /**
     * Set by the openFile callback and consumed by the next onDrawFrame, which closes the
     * preloader after that frame ends.
     */
    private boolean requestClosePreloaderDialog = false;
    @NonNull
    public final SoundHandler soundHandler = new SoundHandler(this);

    private PieceHelper pieceHelper;
    /**
     * Non-null exactly while driving mode is active; onTouch, onBackPressed and onDrawFrame then
     * hand control to it.
     */
    private VehicleControl vehicleControl;
    private OrbitControls orbitControls;
    private Tool activeTool;
    private Piece currentPiece;
    private OutlinePass outlinePass;
    private Object3D visualGrid;
    private ColorPicker colorPicker;
    private VehicleCreatorMenu menu;
    private PieceMenu pieceMenu;
    private InterstitialAdManager interstitialAdManager;
    /**
     * Non-null only during a mirror session; the anonymous subclass in initMirrorVehicle sets it
     * back to null on cancel.
     */
    private MirrorVehicle mirrorVehicle;
    /**
     * Non-null only during a move session; cleared by the override of cancel in initMoveVehicle.
     */
    private MoveVehicle moveVehicle;
    private VehicleControl.Unit unit;
    private SharedPreferences preferences;
    /**
     * -1 means the editor was not opened for a challenge; any other value makes leaving driving
     * mode finish the activity.
     */
    private int challengeIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vehicle_creator_activity);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Registered under the "OPEN_FILE" key; onDestroy unregisters with the same key.
        AppUtils.registerActivityResultLaunchers(this, "OPEN_FILE");
        // Stays open until the last working file has loaded in openLastWorkingFile.
        preloaderDialog.show();

        // Tools
        tools.put("add", new AddTool(this));
        // Each tool gets the activity so it can reach objects, raycaster, history and rendering;
        // "add" is the one setDefaultToolSelected picks.
        tools.put("remove", new RemoveTool(this));
        tools.put("move", new MoveTool(this));
        tools.put("rotate", new RotateTool(this));
        tools.put("paint_bucket", new PaintBucketTool(this));
        tools.put("settings", new SettingsTool(this));
        tools.put("eyedropper", new EyedropperTool(this));
        tools.put("sticker", new StickerTool(this));
        tools.put("clone", new CloneTool(this));
        tools.put("weight_info", new WeightInfoTool(this));

        // Verifica se obteve o índice do challenge via extra
        Intent intent = getIntent();
        // Defaults to -1 when the intent carries no challenge index.
        challengeIndex = intent.getIntExtra("challenge_index", -1);

        // Preferences
        preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // The stored string must be the exact name of a VehicleControl.Unit constant, since
        // Enum.valueOf throws IllegalArgumentException for any other value.
        unit = VehicleControl.Unit.valueOf(preferences.getString("unit", "METRIC"));
        boolean enableSound = preferences.getBoolean("enable_sound", true);

        // Sounds
        soundHandler.addSound("menu_touch_button_1", "sounds/menu_touch_button_1.ogg", false);
        soundHandler.addSound("menu_touch_button_2", "sounds/menu_touch_button_2.ogg", false);
        soundHandler.addSound("warning", "sounds/warning.ogg", false);
        soundHandler.setEnabled(enableSound);
        // With sound off, the handler stays disabled and init is skipped completely.
        if (enableSound) soundHandler.init();

        // Color picker
        colorPicker = new ColorPicker(this);
        colorPicker.setColorPalette(
                0xFFF44336, 0xFF2196F3, 0xFF4CAF50, 0xFFFFEB3B,
                0xFFFF9800, 0xFF9C27B0, 0xFFE91E63, 0xFF00BCD4,
                0xFFCDDC39, 0xFFFFC107, 0xFFFF5722, 0xFF673AB7,
                0xFFF5F5F5, 0xFF9E9E9E, 0xFF424242, 0xFF607D8B,
                0xFF009688, 0xFF795548);
        colorPicker.setOnConfirmListener(color -> {
            // Choosing a color while the remove tool is active switches back to the add tool
            // before the piece preview and color button are refreshed.
            if (activeTool instanceof RemoveTool) setDefaultToolSelected();
            updateCurrentPiece();
        });
        colorPicker.setOnCopyColorListener(() -> {
            setEnableRotate(true);
            // Switches to the eyedropper directly rather than through onBTToolClick, so the
            // toolbar selection and the tools' onChange calls are not updated here; rotation is
            // turned on first.
            EyedropperTool tool = (EyedropperTool) tools.get("eyedropper");
            tool.init();
            activeTool = tool;
        });
        // Starts on the palette's second entry.
        colorPicker.setCurrentColor(0xFF2196F3);

        // Piece menu
        pieceMenu = new PieceMenu(this);

        // Outline pass
        outlinePass = new OutlinePass(false);
        // Created once but added to post-processing only when setObjectHighlight is called.
        outlinePass.setLineWidth(6.0f);

        // View
        glView = findViewById(R.id.GLView);
        glView.setAntialias(true);
        glView.setAntialiasSamples(2);
        // On-demand rendering: render() requests frames only while this is off, and
        // onExitVehicleControl sets it back to false after driving.
        glView.setRenderContinuously(false);
        renderer = glView.getRenderer();
        renderer.setClearColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        renderer.addCullDistance(60000);
        renderer.addCullDistance(20000);

        // Post
        SSAOPass ssaoPass = new SSAOPass(16);
        ssaoPass.setPower(1.0f);
        ssaoPass.setRadius(8.0f);
        ssaoPass.setMinZ(0.0001f);
        ssaoPass.setMaxZ(0.0008f);
        renderer.getPostProcessManager().addPass(ssaoPass);

        scene = renderer.getScene();

        // Needs the scene, so it is created only after the renderer hands the scene over.
        pieceHelper = new PieceHelper(this, scene);

        // Event listener
        glView.setOnTouchListener(this);
        renderer.setOnDrawFrameListener(this);
        renderer.setOnSurfaceChangedListener(this);
        glView.init();

        // Runs the same path as a toolbar tap on the add button, so the button's selected state
        // and every tool's onChange stay consistent.
        setDefaultToolSelected();
        // Needs pieceHelper and colorPicker, both created above, since updateCurrentPiece reads
        // the piece image and the current color.
        setDefaultPieceSelected();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Built once; a second onStart keeps the existing menu.
        if (menu == null) menu = new VehicleCreatorMenu(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Sounds are paused while the activity is in the background and resumed in onResume.
        soundHandler.pauseAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        soundHandler.resumeAll();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppUtils.unregisterActivityResultLaunchers(this, "OPEN_FILE");
        soundHandler.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back press goes first to driving mode, then to an active mirror session, then to a move
        // session, and only otherwise asks about exiting.
        if (vehicleControl != null) {
            vehicleControl.onBackPressed();
        } else if (mirrorVehicle != null) {
            mirrorVehicle.cancel();
        } else if (moveVehicle != null) {
            moveVehicle.cancel(true);
        } else {
            ContentDialog dialog = new ContentDialog(this, R.layout.vehicle_creator_exit_dialog);
            // The positive button saves and then finishes whatever the result, with a toast only
            // on success; the negative button finishes without saving; the neutral button only
            // dismisses the dialog.
            View.OnClickListener onClickListener = view -> {
                dialog.dismiss();
                if (view.getId() == R.id.BTPositive) {
                    fileManager.saveAsync(result -> {
                        preloaderDialog.close();
                        if (result) AppUtils.showToast(this, R.string.successfully_saved_file);
                        finish();
                    });
                } else if (view.getId() == R.id.BTNegative) {
                    finish();
                }
            };
            dialog.findViewById(R.id.BTPositive).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.BTNegative).setOnClickListener(onClickListener);
            dialog.findViewById(R.id.BTNeutral).setOnClickListener(onClickListener);
            dialog.show();
        }
    }

    public void setEnableRotate(boolean enable) {
        // Does nothing before the first onSurfaceChanged creates the orbit controls.
        if (orbitControls == null) return;

        // Pan and rotate are mutually exclusive, and the pan button's selected state mirrors
        // whether pan is on.
        orbitControls.setEnablePan(!enable);
        orbitControls.setEnableRotate(enable);

        View viewById = findViewById(R.id.BTEnablePan);
        if (viewById != null) {
            viewById.setSelected(orbitControls.isEnablePan());
        }
    }

    @NonNull
    public PieceHelper getPieceHelper() {
        return pieceHelper;
    }

    public Piece getCurrentPiece() {
        return currentPiece;
    }

    public OrbitControls getOrbitControls() {
        return orbitControls;
    }

    /**
     * Counts placed pieces only, leaving out the grid plane that also sits in objects.
     */
    public int getPieceCount() {
        int result = 0;
        for (Object3D object : objects) {
            if (PieceHelper.isPiece(object)) result++;
        }
        return result;
    }

    @Override
    synchronized public boolean onTouch(View view, MotionEvent event) {
        // Driving mode consumes every touch, skipping tool handling and the render request below.
        if (vehicleControl != null) {
            vehicleControl.onTouchEvent(event);
            return true;
        }
        // The move session sees the event but does not consume it; orbit controls and the tool
        // still get it.
        if (moveVehicle != null) moveVehicle.onTouchEvent(event);
        // Orbit controls get the event when no tool is active or when the tool allows them; a tool
        // can turn them off during a gesture, and they are turned back on at down and up.
        if (activeTool == null || activeTool.isEnableOrbitControls() && orbitControls != null) {
            orbitControls.onTouchEvent(event);
        }
        if (activeTool == null) {
            render();
            return true;
        }
        activeTool.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Per-gesture flags are reset at touch-down so a cancel or disabled orbit from the
                // last gesture does not carry over.
                activeTool.setEnableOrbitControls(true);
                activeTool.setCancelActionSelection(false);
                touchPoint.onActionDown(event);
                raycaster.setFromMotionEventAndCamera(event, camera);
                activeTool.onActionDown(raycaster);
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                activeTool.setEnableOrbitControls(true);
                touchPoint.update(event);
                raycaster.setFromMotionEventAndCamera(event, camera);
                activeTool.onActionUp(raycaster);

                // Selection runs only for a tap: the tool did not cancel it and the touch point
                // never moved; the grid plane in objects can also be the hit.
                if (!activeTool.isCancelActionSelection()) {
                    if (!touchPoint.isChanged()) {
                        RaycastHit raycastHit = raycaster.intersectObjects(objects);
                        if (raycastHit.hasHit) activeTool.onActionSelection(raycastHit);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                touchPoint.update(event);
                // Small jitter that does not count as a change in the touch point sends no move to
                // the tool.
                if (touchPoint.isChanged()) {
                    raycaster.setFromMotionEventAndCamera(event, camera);
                    activeTool.onActionMove(raycaster);
                }
                break;
        }

        // Every handled touch requests one frame, since the view does not render continuously.
        render();
        return true;
    }

    @Override
    public void onSurfaceChanged(@NonNull Viewport viewport) {
        // Later surface changes only update the aspect ratio and projection, keeping camera
        // position and controls.
        if (initialized) {
            ((PerspectiveCamera) camera).setAspect(viewport.aspect());
            camera.updateProjectionMatrix();
            if (vehicleControl != null) {
                vehicleControl.onSurfaceChanged(viewport);
            }
            render();
            return;
        }
        // First call: 45 degree field of view and a near and far range of 1 to 10000.
        camera = new PerspectiveCamera(45f, viewport.aspect(), 1f, 10000f);

        // Places the camera at (256, 400, 608), half of the given vector, looking at the scene
        // origin.
        camera.position.set(512, 800, 1216).multiply(0.5f);
        camera.lookAt(scene.position);

        createVisualGrid();

        SceneUtils.setupLights(this);

        // The axis helper is a child of the grid, so it is removed and re-added together with the
        // grid.
        visualGrid.addChild(AxisHelper.create(512));

        orbitControls = new OrbitControls(camera);
        // Zoom is limited to a distance of 200 to 4000, and polar angle limits are set to the full
        // float range so orbiting is not clamped.
        orbitControls.setMinDistance(200);
        orbitControls.setMaxDistance(4000);
        orbitControls.setMinPolarAngle(-Float.MAX_VALUE);
        orbitControls.setMaxPolarAngle(Float.MAX_VALUE);
        renderer.setCamera(camera);

        // Set before updatePieceInventory and the file open so methods guarded by initialized work
        // during loading.
        initialized = true;
        updatePieceInventory();
        render();

        // Runs only on the first surface change, so the last working file is opened once per
        // activity.
        openLastWorkingFile();
    }

    private void openLastWorkingFile() {
        // Single-element arrays let the lambda below read values assigned after it is written.
        String[] path = new String[1];
        try {
            JSONArray jsonArray = new JSONArray(FileUtils.readString(this, R.raw.vehicles));
            // The default is the first name in the bundled vehicles list, loaded from assets; on a
            // JSONException the trace is printed and path[0] stays null.
            String filename = jsonArray.getString(0);
            path[0] = "vehicles/" + filename + ".vhc";
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
        boolean[] isInternal = new boolean[]{true};

        String lastWorkingFile = preferences.getString("last_working_file", "assets://" + path[0]);
        if (lastWorkingFile != null && lastWorkingFile.startsWith("assets://")) {
            path[0] = lastWorkingFile.replace("assets://", "");
        } else {
            // Any other value is a name inside the user vehicles directory; if no such file
            // exists, the default asset path is kept and isInternal stays true.
            File file = new File(FileManager.getUserVehiclesDir(this), lastWorkingFile);
            if (file.isFile()) {
                path[0] = file.getPath();
                isInternal[0] = false;
            }
        }

        runOnUiThread(() -> fileManager.openAsync(path[0], isInternal[0], result -> {
            // Records a history state for the loaded vehicle, then closes the preloader shown in
            // onCreate; the load result itself is not checked.
            historyManager.save();
            preloaderDialog.close();
        }));
    }

    @Override
    synchronized public void onDrawFrame(@NonNull Clock clock) {
        // Driving mode advances with the frame's delta time; in editing mode only the orbit
        // controls are updated.
        if (vehicleControl != null) {
            vehicleControl.update(clock.getDeltaTime());
        } else if (orbitControls != null) {
            orbitControls.update();
        }

        // Tool rendering hooks run only in on-demand mode, which means only while editing.
        if (!glView.isRenderContinuously() && activeTool != null) {
            activeTool.onRender();
        }

        if (requestClosePreloaderDialog) {
            // The flag is cleared first so the close is scheduled once, and it runs only after
            // this frame has finished drawing.
            requestClosePreloaderDialog = false;
            renderer.runOnEndDrawFrame(preloaderDialog::closeOnUiThread);
        }
    }

    private void createVisualGrid() {
        // Three grid levels over a 1024-unit plane; 64, 32 and 2 divisions give line spacings of
        // 16, 32 and 512 units.
        GridMaterial gridMaterial = new GridMaterial(3, true);
        gridMaterial.setTexture(new Texture(this, R.drawable.visual_grid_mask));
        gridMaterial.setColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        gridMaterial.setLineWidth(0, 3.0f);
        gridMaterial.setLineWidth(1, 3.0f);
        gridMaterial.setLineWidth(2, 3.0f);
        gridMaterial.setLineColor(0, 0x39434D);
        gridMaterial.setLineColor(1, ContextCompat.getColor(this, R.color.colorAccent));
        gridMaterial.setLineColor(2, 0xE56B29);
        gridMaterial.setDivisions(0, 64);
        gridMaterial.setDivisions(1, 32);
        gridMaterial.setDivisions(2, 2);
        gridMaterial.setGridSize(1024);

        PlaneGeometry planeGeometry = new PlaneGeometry(1024, 1024);
        // Rotating the plane by minus a half turn about X lays it flat, facing up.
        planeGeometry.rotateX(-Mathf.HALF_PI);

        visualGrid = new Mesh(planeGeometry, gridMaterial);
        visualGrid.layers.unset(24);
        visualGrid.setReceiveShadow(true);
        scene.addChild(visualGrid);
        // A copy of the plane with no material and not added to the scene, used only as a raycast
        // target so taps can hit the ground.
        objects.add(new Mesh(planeGeometry, null));

        final float TOP_HEIGHT = 128;

        // A 768 by 128 canvas for the front banner, the same 6 to 1 ratio as the 192 by 32 plane
        // it textures.
        GLCanvas texturePainter = new GLCanvas(768, (int) TOP_HEIGHT);
        texturePainter.setFont(FontUtils.getFont(this, "Prototype"));

        Texture arrowTexture = new Texture(this, R.drawable.visual_grid_arrow);
        texturePainter.setPaintStyle(GLCanvas.PaintStyle.FILL);
        texturePainter.clear(0xFFE56B29);
        Texture stripeTexture = DataTexture.createStripeTexture(4, (int) TOP_HEIGHT, 0xFFE56B29, 0xFFCC5F25);
        // floor(768 / 128) = 6 stripe tiles, drawn at x = 0, 128, ..., 640.
        for (int i = 0; i < Mathf.floor(texturePainter.getWidth() / TOP_HEIGHT); i++) {
            texturePainter.drawImage(stripeTexture, i * TOP_HEIGHT, 0);
        }
        texturePainter.drawImage(arrowTexture, 0, 0);
        texturePainter.drawImage(arrowTexture, texturePainter.getWidth() - arrowTexture.getWidth(), 0);

        String text = getString(R.string.vehicle_front);
        // Text is fitted to a 512 by 128 box, leaving 128 pixels at each side for the arrows, then
        // centered at (384, 64).
        float textSize = texturePainter.getTextSizeForBox(text, texturePainter.getWidth() - 256,
                texturePainter.getHeight());
        texturePainter.setTextSize(textSize);
        texturePainter.setColor(0x303A42);
        texturePainter.drawText(text, texturePainter.getWidth() / 2f, texturePainter.getHeight() / 2f,
                GLCanvas.HorizontalAlign.CENTER, GLCanvas.VerticalAlign.MIDDLE);

        PlaneGeometry textGeometry = new PlaneGeometry(192, 32);
        textGeometry.rotateX(-Mathf.HALF_PI);

        // The canvas and its source textures are freed only after the final texture has been
        // generated from them.
        Texture texture = texturePainter.generateTexture(renderer);
        texture.setFilter(Filter.NEAREST);
        texturePainter.onDestroy();
        arrowTexture.onDestroy();
        stripeTexture.onDestroy();

        Material material = new MeshMaterial(texture);
        material.setTransparent(true);
        // A negative polygon offset, together with the 0.1 lift, draws the banner in front of the
        // grid it lies on without depth flicker.
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-4);
        Mesh mesh = new Mesh(textGeometry, material);
        // Sits 432 units toward +Z, inside the grid's 512-unit half-width, marking the vehicle's
        // front.
        mesh.position.set(0, 0.1f, 432);
        visualGrid.addChild(mesh);
    }

    public ColorPicker getColorPicker() {
        return colorPicker;
    }

    public Object3D getVisualGrid() {
        return visualGrid;
    }

    public void onBTToolClick(@NonNull View view) {
        LinearLayout layout = findViewById(R.id.LLToolbar);
        // Clears every toolbar child whose tag starts with "tool_" so only the tapped button stays
        // selected.
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child.getTag() != null && child.getTag().toString().startsWith("tool_")) {
                child.setSelected(false);
            }
        }
        view.setSelected(true);
        Object tag = view.getTag();
        // A tag such as "tool_move" becomes the key "move".
        String key = tag.toString().replace("tool_", "");
        Tool oldTool = activeTool;
        activeTool = tools.get(key);
        activeTool.createToolOptionsView();
        // Every tool, not only the old and new ones, is told about the switch; on the first call
        // the old tool is null.
        for (String k : tools.keySet()) {
            Tool tool = tools.get(k);
            tool.onChange(oldTool, activeTool);
        }
        render();
    }

    /**
     * Replaces the tool without touching the toolbar or calling onChange.
     */
    public synchronized void setActiveTool(Tool tool) {
        activeTool = tool;
    }

    public void onBTEnablePanClick(@NonNull View view) {
        // A selected button means pan is on, so a tap turns rotate on and pan off, and the reverse
        // when unselected.
        setEnableRotate(view.isSelected());
        view.setSelected(orbitControls.isEnablePan());
    }

    public void onBTShowColorPickerClick(View view) {
        colorPicker.show();
    }

    synchronized public void clear() {
        clear(true);
    }

    synchronized public void clear(boolean resetAll) {
        // History is kept when resetAll is false, so a partial clear can be part of an undoable
        // change.
        if (resetAll) historyManager.clear();
        for (String key : tools.keySet()) {
            Tool tool = tools.get(key);
            tool.onClear();
        }
        // Goes backwards so removing by index does not skip the next entry; non-piece objects such
        // as the grid plane are kept.
        for (int i = objects.size() - 1; i >= 0; i--) {
            Object3D object = objects.get(i);
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                scene.removeChild(pieceView.viewMesh);
                objects.remove(i);
                pieceView.piece.onDestroy(pieceView);
            }
        }
        if (resetAll) {
            // A full reset also forgets the current file, resets the camera and refreshes piece
            // counts.
            fileManager.setCurrentFile(null);
            if (orbitControls != null) orbitControls.reset();
            render();
            updatePieceInventory();
        }
    }

    public void render() {
        // A no-op while rendering continuously or before the view exists.
        if (glView != null && !glView.isRenderContinuously()) {
            glView.requestRender();
        }
    }

    public void setDefaultToolSelected() {
        LinearLayout layout = findViewById(R.id.LLToolbar);
        View view = layout.findViewWithTag("tool_add");
        onBTToolClick(view);
    }

    public void setDefaultPieceSelected() {
        // Starts with a fixed piece id from the piece helper and refreshes the preview.
        currentPiece = pieceHelper.getPieceById(2048);
        updateCurrentPiece();
    }

    public void onBTPieceMenuClick(View view) {
        // Ignored until the first surface setup has completed.
        if (!initialized) return;
        pieceMenu.show();
    }

    public void onBTMenuClick(View view) {
        if (!initialized) return;
        menu.show();
    }

    public void setCurrentPiece(Piece piece) {
        currentPiece = piece;
    }

    public void updateCurrentPiece() {
        ((ImageView) findViewById(R.id.IVPiece)).setImageBitmap(currentPiece.getImage());
        ((ImageView) findViewById(R.id.IVColorButton)).setColorFilter(colorPicker.getCurrentColor());

        currentPiece.reset();
    }

    @NonNull
    public int[] getColors() {
        int primaryColor = colorPicker.getPrimaryColor();
        int secondaryColor = colorPicker.getSecondaryColor();
        // A secondary color of 0 counts as absent, so the result holds one color or two.
        return secondaryColor != 0 ? new int[]{primaryColor, secondaryColor} : new int[]{primaryColor};
    }

    public void loadInterstitialAdManager() {
        // The ad manager is created and loaded at most once per activity.
        if (interstitialAdManager == null) {
            interstitialAdManager = new InterstitialAdManager(this);
            interstitialAdManager.load();
        }
    }

    synchronized public void onBTPlayClick(View view) {
        // Nothing starts unless at least one cockpit piece is placed.
        if (!checkIfVehicleHasCockpitPiece()) return;
        soundHandler.play("menu_touch_button_1");
        preloaderDialog.show();
        loadInterstitialAdManager();
        // Whatever the ad result, the callback assigns vehicleControl before loading it, so touch,
        // back and frame handling switch to driving mode at once.
        interstitialAdManager.show(result -> AsyncLoader.load(vehicleControl = new VehicleControl(this)));
    }

    private boolean checkIfVehicleHasCockpitPiece() {
        boolean hasCockpit = false;
        for (Object3D object : objects) {
            // Only placed pieces are checked; the first cockpit found ends the scan.
            if (PieceHelper.isPiece(object) && ((PieceView) object.getTag()).piece instanceof CockpitPiece) {
                hasCockpit = true;
                break;
            }
        }
        if (!hasCockpit) {
            // With no cockpit, plays the warning sound and shows an alert.
            soundHandler.play("warning");
            ContentDialog.show(this, ContentDialog.Type.ALERT, R.string.you_need_add_one_cockpit_piece_to_vehicle);
        }
        return hasCockpit;
    }

    synchronized public void onExitVehicleControl() {
        // Restores on-demand rendering, the editor lights and camera, and a reset orbit view
        // before leaving driving mode.
        glView.setRenderContinuously(false);

        SceneUtils.setupLights(this);
        renderer.setCamera(camera);
        orbitControls.reset();

        vehicleControl = null;
        // A challenge session ends the activity instead of returning to the editor.
        if (challengeIndex != -1) finish();
        runOnUiThread(() -> {
            // View changes run on the UI thread: the grid is re-added, the tool columns shown, the
            // driving HUD hidden and the preloader closed.
            scene.addChild(visualGrid);
            findViewById(R.id.LLColumnLeft).setVisibility(View.VISIBLE);
            findViewById(R.id.LLColumnRight).setVisibility(View.VISIBLE);
            findViewById(R.id.FLVehicleControlHUD).setVisibility(View.GONE);
            render();
            preloaderDialog.close();
        });
    }

    synchronized public void onRestartVehicleControl() {
        vehicleControl = null;
        // The new controller replaces the old one and is loaded asynchronously like in
        // onBTPlayClick.
        AsyncLoader.load(vehicleControl = new VehicleControl(this));
    }

    public void setRequestClosePreloaderDialog(boolean requestClosePreloaderDialog) {
        this.requestClosePreloaderDialog = requestClosePreloaderDialog;
    }

    public int getChallengeIndex() {
        return challengeIndex;
    }

    public void updatePieceInventory() {
        // Each piece count is reset to its per-vehicle maximum, then lowered by one for each
        // placed copy, never below 0; for example a maximum of 4 with 3 placed leaves 1.
        for (int i = 0; i < pieceHelper.getCount(); i++) {
            Piece piece = pieceHelper.getPieceAt(i);
            piece.setNumberOwned(piece.getMaxNumberPerVehicle());
        }
        for (int i = 0, count = objects.size(); i < count; i++) {
            Object3D object = objects.get(i);
            if (PieceHelper.isPiece(object)) {
                PieceView pieceView = (PieceView) object.getTag();
                pieceView.piece.setNumberOwned((short) Math.max(0, pieceView.piece.getNumberOwned() - 1));
            }
        }
    }

    public void initMirrorVehicle() {
        // Starts only when pieces exist and no mirror session is running; cancelling clears the
        // field so back presses stop routing to it.
        if (getPieceCount() != 0 && mirrorVehicle == null) {
            mirrorVehicle = new MirrorVehicle(this) {
                @Override
                public void cancel() {
                    super.cancel();
                    VehicleCreatorActivity.this.mirrorVehicle = null;
                }
            };
        }
    }

    public void initMoveVehicle() {
        // Created only when pieces exist and no mirror session is running; the override clears the
        // field after cancel.
        if (getPieceCount() != 0 && mirrorVehicle == null) {
            moveVehicle = new MoveVehicle(this) {
                @Override
                public void cancel(boolean cancelAll) {
                    super.cancel(cancelAll);
                    VehicleCreatorActivity.this.moveVehicle = null;
                }
            };
        }
    }

    public VehicleControl.Unit getUnit() {
        return unit;
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    synchronized public void setObjectHighlight(Object3D object) {
        setObjectHighlight(object, true);
    }

    synchronized public void setObjectHighlight(Object3D object, boolean clearPrevious) {
        if (!initialized) return;
        // With clearPrevious, earlier outlines are dropped so only this object is outlined; the
        // pass is added on every call.
        if (clearPrevious) outlinePass.removeAllSelectedObjects();
        outlinePass.addSelectedObject(object, 0xFFFF00);
        renderer.getPostProcessManager().addPass(outlinePass);
    }

    synchronized public void removeObjectHighlight() {
        // Clears every outline and takes the pass out of post-processing.
        if (!initialized) return;
        outlinePass.removeAllSelectedObjects();
        renderer.getPostProcessManager().removePass(outlinePass);
    }

    public void openFile(Intent data) {
        // A null intent ends here without changing the tool or opening anything.
        if (data == null) return;

        // Switches back to the add tool before loading.
        setDefaultToolSelected();

        boolean isInternal = data.getBooleanExtra("is_asset_file", false);
        // When loading finishes, the flag asks the next frame to close the preloader, and render()
        // makes sure that frame is drawn.
        fileManager.openAsync(data.getStringExtra("filename"), isInternal, result -> {
            requestClosePreloaderDialog = true;
            render();
        });
    }
}
