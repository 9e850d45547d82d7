/*
 * Each test calls start() to build a fresh creator, feed its renderer the surface callbacks and
 * wait for the preloader to close. Most tests then clear the vehicle through the menu and place
 * pieces by tapping world points. screen() projects those points through the active camera into GL
 * view pixels. Pieces are read back through piece(), which walks activity.objects in order, so
 * index 0 is the first piece added. Tools are picked by their toolbar tags, and menu items through
 * the dialog opened by the right column's first button. frame() draws one frame, so results that
 * touches apply at draw time become visible.
 */
package com.pelmerio.hyperflight;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.piece.BoxPiece;
import com.pelmerio.hyperflight.piece.CockpitPiece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.tool.TransformControlsTool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The vehicle creator driven as on a device: the GL thread's renderer calls, touches on the GL view, clicks on the
 * views of its layouts and dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleCreatorActivityTest {
    /**
     * Holds the current creator. Each start() replaces it, and the helpers always act on the
     * latest one.
     */
    private VehicleCreatorActivity activity;

    @Test
    public void addsAPieceWhereTheGridOrAnotherPieceIsTouched() throws Exception {
        start();
        clearVehicle();

        // A tap on the empty grid at (16, 0, 16) places a box centred at (32, 32, 32). Tapping its
        // top face at y 64 then stacks the next box 64 higher, at y 96.
        tapAt(new Vector3(16, 0, 16));
        assertEquals(1, activity.getPieceCount());
        PieceView box = piece(0);
        assertTrue(box.piece instanceof BoxPiece);
        assertEquals(new Vector3(32, 32, 32).toString(), box.colliderMesh.position.toString());

        tapAt(new Vector3(32, 64, 32));
        assertEquals(2, activity.getPieceCount());
        assertEquals(new Vector3(32, 96, 32).toString(), piece(1).colliderMesh.position.toString());
    }

    @Test
    public void addToolRefusesAPieceBeyondItsNumberPerVehicle() throws Exception {
        start();
        clearVehicle();
        pickPiece(0);
        // With piece 0 picked, taps at x −400, −100 and 200. Only two pieces are added, and the
        // third tap shows the refusal dialog instead.
        for (int i = 0; i < 3; i++) tapAt(new Vector3(-400 + i * 300, 0, 0));
        assertEquals(2, activity.getPieceCount());
        assertEquals(activity.getString(R.string.you_cannot_add_this_piece_anymore),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TextView)).getText().toString());

        activity.findViewById(R.id.IVPiece).performClick();
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.GVPieces);
        // After the limit is reached, piece 0's cell in the piece grid shows a remaining count of
        // "0" and is dimmed to alpha 0.6.
        View cockpit = grid.getAdapter().getView(0, null, grid);
        assertEquals("0", ((TextView) cockpit.findViewById(R.id.TVPieceCount)).getText().toString());
        assertEquals(0.6f, cockpit.getAlpha(), 0);
    }

    @Test
    public void movesAPieceDraggedWithTheMoveTool() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        PieceView box = piece(0);
        tool("move");
        tapAt(top(box));

        // The piece follows the grid point under the finger, from where the touch first met the grid's plane.
        Vector3 camera = activity.getActiveCamera().position;
        // Finds where the ray from the camera through the box top meets the plane y = 0. Scaling
        // the direction by camera.y / −dy makes its y equal −camera.y, so adding the camera lands
        // on y 0. For example, a camera at y 400 and a top at y 64 give dy −336 and a factor of
        // 400 / 336.
        Vector3 start = top(box).sub(camera);
        start.multiply(camera.y / -start.y).add(camera);
        float[] from = screen(top(box));
        // The target is that plane point moved by (144, 0, 16). The box ends moved by (128, 0, 0),
        // so the drag result is snapped.
        float[] to = screen(start.add(new Vector3(144, 0, 16)));
        GLView view = activity.getGLView();
        long time = SystemClock.uptimeMillis();
        // The down, move and up events share one down time so they form a single gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 40, MotionEvent.ACTION_UP, to[0], to[1], 0));
        // One frame applies the drag before the positions are read.
        frame();

        assertEquals(new Vector3(160, 32, 32).toString(), box.colliderMesh.position.toString());
        // The view mesh follows the collider mesh to the same position.
        assertEquals(box.colliderMesh.position.toString(), box.viewMesh.position.toString());
    }

    @Test
    public void paintsAPieceWithTheColourPicked() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        PieceView box = piece(0);

        activity.findViewById(R.id.IVColorButton).performClick();
        ViewGroup palette = ShadowDialog.getLatestDialog().findViewById(R.id.LLColorPalette);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(0).findViewById(R.id.VColor).performClick();
        tool("paint_bucket");
        tapAt(top(box));

        assertEquals(0xFFE91E63, box.colors[0]);
        // The material colour is compared without its alpha, by masking it with 0xFFFFFF.
        assertEquals(0xE91E63, box.viewMesh.getMaterial().getColor() & 0xFFFFFF);
    }

    @Test
    public void removesAPieceAndUndoRedoRestoreIt() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        tool("remove");
        tapAt(top(piece(0)));
        assertEquals(0, activity.getPieceCount());

        // Undo runs behind a dialog. The test waits until the latest dialog has closed before
        // reading the pieces back.
        menu(R.id.BTUndo);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, activity.getPieceCount());
        assertEquals(new Vector3(32, 32, 32).toString(), piece(0).colliderMesh.position.toString());
        // The restored view mesh must be back in the scene, not just counted as a piece.
        assertTrue(activity.getScene().getChildren().contains(piece(0).viewMesh));

        menu(R.id.BTRedo);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, activity.getPieceCount());
    }

    @Test
    public void savesListsAndOpensTheVehicleAgain() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        tapAt(new Vector3(16, 64, 16));
        // Snapshots the two pieces as JSON, so they can be compared after the vehicle is reopened
        // from the file.
        String pieces = activity.fileManager.generateJSONObject(false).toString();
        File file = save();

        menu(R.id.MIOpen);
        // Open starts UserVehiclesActivity for a result. Robolectric does not start it, so the
        // test builds it with the same request intent.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        UserVehiclesActivity list = Robolectric.buildActivity(UserVehiclesActivity.class, request).setup().get();
        GridView grid = list.findViewById(R.id.GridView);
        idleUntil(() -> grid.getAdapter() != null);
        // The saved vehicle, newest first, then the two templates of raw/vehicles.
        assertEquals(3, grid.getAdapter().getCount());
        View item = grid.getAdapter().getView(0, null, grid);
        // The label reads "2 " plus the pieces string, one for each stacked box.
        assertEquals("2 " + list.getString(R.string.pieces), ((TextView) item.findViewById(R.id.TVPieceCount)).getText());
        ImageView image = item.findViewById(R.id.ImageView);
        // The image saved with the vehicle replaces the placeholder.
        idleUntil(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 320);

        grid.performItemClick(item, 0, 0);
        // With the saved item selected, the third button in the list's button bar sets RESULT_OK.
        buttons(list).getChildAt(2).performClick();
        ShadowActivity shadowList = shadowOf(list);
        assertEquals(Activity.RESULT_OK, shadowList.getResultCode());

        // Clearing first makes the JSON check below prove that the pieces came back from the file.
        clearVehicle();
        // Robolectric does not deliver the result itself, so the list's result code and intent are
        // handed to the creator.
        shadowOf(activity).receiveResult(request, shadowList.getResultCode(), shadowList.getResultIntent());
        idleUntil(() -> file.equals(activity.fileManager.getCurrentFile()));
        // The opened file asks the next frame to close the preloader: draw frames until one has.
        idleUntil(() -> {
            frame();
            return !activity.preloaderDialog.isShowing();
        });
        // The reopened vehicle's JSON equals the one taken before saving.
        assertEquals(pieces, activity.fileManager.generateJSONObject(false).toString());
    }

    @Test
    public void removesASavedVehicleFromTheList() throws Exception {
        start();
        File file = save();
        // This time the list is built without a request intent.
        UserVehiclesActivity list = Robolectric.buildActivity(UserVehiclesActivity.class).setup().get();
        GridView grid = list.findViewById(R.id.GridView);
        idleUntil(() -> grid.getAdapter() != null);

        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        // The second button in the bar, once confirmed, deletes the selected file. The list then
        // shrinks to the two template entries.
        buttons(list).getChildAt(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick();

        assertFalse(file.exists());
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void exitDialogSavesAndTheNextStartReopensTheFile() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        String pieces = activity.fileManager.generateJSONObject(false).toString();

        activity.onBackPressed();
        // The positive button of the exit dialog saves the vehicle and then finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.BTPositive).performClick();
        idleUntil(() -> activity.isFinishing());
        File file = activity.fileManager.getCurrentFile();
        assertTrue(file.isFile());

        // The second start replaces the activity field. The new creator must reopen the same file
        // with the same pieces.
        start();
        assertEquals(pieces, activity.fileManager.generateJSONObject(false).toString());
        assertEquals(file, activity.fileManager.getCurrentFile());
    }

    @Test
    public void mirrorsAPieceAcrossTheCockpit() throws Exception {
        start();
        clearVehicle();
        pickPiece(0);
        // The cockpit is placed near the origin and the box near x 200, so the two sit on opposite
        // sides along x.
        tapAt(new Vector3(0, 0, 0));
        pickPiece(1);
        tapAt(new Vector3(200, 0, 0));
        PieceView cockpit = piece(0);
        PieceView box = piece(1);
        assertTrue(cockpit.piece instanceof CockpitPiece);

        menu(R.id.MIMirrorVehicle);
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The mirror menu item shows a HUD, and its confirm button performs the mirroring.
        activity.findViewById(R.id.FLMirrorVehicleHUD).findViewById(R.id.BTConfirm).performClick();

        assertEquals(3, activity.getPieceCount());
        PieceView mirrored = piece(2);
        assertTrue(mirrored.piece instanceof BoxPiece);
        Vector3 expected = box.colliderMesh.position.clone();
        // The mirror image takes x' = 2·cx − x and keeps y and z. A cockpit at x 0 and a box at x
        // 200 would put the copy at x −200.
        expected.x = 2 * cockpit.colliderMesh.position.x - expected.x;
        assertEquals(expected.toString(), mirrored.colliderMesh.position.toString());
        assertTrue(activity.getScene().getChildren().contains(mirrored.viewMesh));
    }

    @Test
    public void sharesAnImageOfTheVehicleThroughTheFileProvider() throws Exception {
        start();
        menu(R.id.MIShare);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI must come from the app's FileProvider, with "files" as its first path segment.
        // Its last segment names the file in FileManager's temp directory.
        assertEquals("com.pelmerio.hyperflight.fileprovider", uri.getAuthority());
        assertEquals("files", uri.getPathSegments().get(0));
        File file = new File(FileManager.getTempDir(activity), uri.getLastPathSegment());
        // startsWith("PNG", 1) checks characters 1 to 3, the PNG signature that follows its first
        // byte.
        assertTrue(FileUtils.readString(file).startsWith("PNG", 1));
    }

    @Test
    public void rotateToolTurnsAPieceTouchedTwice() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        PieceView box = piece(0);
        tool("rotate");
        tapAt(top(box));
        // The first tap selects the piece and the second turns it a quarter turn, PI / 2, about
        // the up axis.
        tapAt(top(box));
        assertEquals(Math.PI / 2, box.colliderMesh.quaternion.getAngle(Vector3.up), 1e-5);
    }

    @Test
    public void settingsToolChangesASettingAndTheScaleOfATouchedPiece() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        PieceView box = piece(0);
        // Records the vertex count so the check below can show that the curved corner rebuilt the
        // geometry with more vertices.
        int vertices = box.viewMesh.getGeometry().vertices.count();
        tool("settings");
        tapAt(top(box));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLPieceSettings).getVisibility());

        // "Curved" picked from the corner list.
        ((ComboBox) activity.findViewById(R.id.FLPieceSettings).findViewWithTag("settings-corner")).setSelectedPosition(1);
        assertEquals(1, box.config.getInt("corner"));
        assertTrue(box.viewMesh.getGeometry().vertices.count() > vertices);

        // The scale control on the right side of the piece, touched.
        frame();
        Vector3 right = new Vector3();
        // Searches two levels deep, the scene's children and their children, for a control tagged
        // as a Button on the RIGHT side. The last match found wins.
        for (Object3D controls : activity.getScene().getChildren()) {
            for (Object3D control : controls.getChildren()) {
                if (control.getTag() instanceof TransformControlsTool.Button
                        && ((TransformControlsTool.Button) control.getTag()).side == Side.RIGHT) {
                    control.getWorldPosition(right);
                }
            }
        }
        tapAt(right);
        // Half a grid step wider, its left side staying.
        assertEquals(80, box.width);
        assertEquals(new Vector3(40, 32, 32).toString(), box.colliderMesh.position.toString());
    }

    @Test
    public void stickerToolPutsADecalOnAPieceThatIsSavedWithIt() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        PieceView box = piece(0);
        tool("sticker");
        tapAt(top(box));
        Vector3 confirm = new Vector3();
        // The object named exactly "Button-1" is tapped to confirm the sticker.
        activity.getScene().find("Button-1", Object3D.FindMode.EQUALS).getWorldPosition(confirm);
        tapAt(confirm);

        assertEquals(1, box.getDecals().size());
        String json = activity.fileManager.generateJSONObject(false).toString();
        clearVehicle();
        // Reopening from the saved JSON and generating it again gives identical text, so decals
        // survive a save and an open.
        activity.fileManager.open(new JSONObject(json));
        assertEquals(1, piece(0).getDecals().size());
        assertEquals(json, activity.fileManager.generateJSONObject(false).toString());
    }

    @Test
    public void cloneToolCopiesTheSelectedPieceWhereTouched() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        tool("clone");
        tapAt(top(piece(0)));
        // The clone button must be pressed before the tap that places the copy.
        activity.findViewById(R.id.BTClone).performClick();
        tapAt(new Vector3(-176, 0, 16));
        assertEquals(2, activity.getPieceCount());
        // The clones snap to the grid of their bounding box, half the box here.
        assertEquals(new Vector3(-192, 32, 0).toString(), piece(1).colliderMesh.position.toString());
    }

    @Test
    public void weightInfoToolShowsTheMassOfTheVehicle() throws Exception {
        start();
        float mass = 0;
        // Sums the collider masses of every piece in the vehicle start() opened, which is not
        // cleared here.
        for (int i = 0; i < activity.getPieceCount(); i++) mass += piece(i).colliderShape.mass;
        tool("weight_info");
        // The label reads the mass, " / ", then more text. Only the first part is compared,
        // formatted with no decimals in the English locale.
        assertEquals(String.format(java.util.Locale.ENGLISH, "%.0f kg", mass),
                ((TextView) activity.findViewById(R.id.TVMass)).getText().toString().split(" / ")[0]);
    }

    @Test
    public void eyedropperCopiesTheColourOfATouchedPiece() throws Exception {
        start();
        clearVehicle();
        tapAt(new Vector3(16, 0, 16));
        activity.findViewById(R.id.IVColorButton).performClick();
        ViewGroup palette = ShadowDialog.getLatestDialog().findViewById(R.id.LLColorPalette);
        ((ViewGroup) palette.getChildAt(1)).getChildAt(0).findViewById(R.id.VColor).performClick();
        activity.findViewById(R.id.IVColorButton).performClick();
        // The swatch picked above changed the picker's colour. The picker matching the piece
        // afterwards therefore shows the eyedropper copied the piece's colour, and the colour
        // dialog stays open.
        ShadowDialog.getLatestDialog().findViewById(R.id.IVEyedropper).performClick();
        tapAt(top(piece(0)));
        assertEquals(0xFF2196F3, piece(0).colors[0]);
        assertEquals(0xFF2196F3, activity.getColorPicker().getCurrentColor());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void moveVehicleCentresTheVehicle() throws Exception {
        start();
        clearVehicle();
        // A piece tapped at (208, 0, −80) is centred and confirmed to (0, 32, 0), and it stays a
        // direct child of the scene.
        tapAt(new Vector3(208, 0, -80));
        menu(R.id.MIMoveVehicle);
        View hud = activity.findViewById(R.id.FLMoveVehicleHUD);
        hud.findViewById(R.id.BTCenter).performClick();
        hud.findViewById(R.id.BTConfirm).performClick();
        assertEquals(new Vector3(0, 32, 0).toString(), piece(0).colliderMesh.position.toString());
        assertEquals(activity.getScene(), piece(0).colliderMesh.getParent());
    }

    @Test
    public void resetViewBringsTheCameraBackAfterADrag() throws Exception {
        start();
        Vector3 camera = activity.getActiveCamera().position;
        Vector3 home = camera.clone();
        GLView view = activity.getGLView();
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 200, 0));
        // Drags from x 100 to 200 one pixel per event, drawing a frame after each, which moves the
        // camera more than 200 units.
        for (int x = 101; x <= 200; x++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, 200, 0));
            frame();
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, 200, 200, 0));
        assertTrue(camera.distanceTo(home) > 200);

        // Reset view, then one frame to let the camera move back.
        menu(R.id.BTResetView);
        frame();
        // Back home but for the damped rest of the last finger step.
        assertEquals(0, camera.distanceTo(home), 2);
    }

    @Test
    public void menuShowsAboutAndStartsTheDevelopmentTools() throws Exception {
        start();
        menu(R.id.MIAbout);
        // The about dialog shows the version string followed by " 5.0".
        assertEquals(activity.getString(R.string.version) + " 5.0",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.TVVersion)).getText().toString());
        menu(R.id.MIDevelopmentMenu);
        // The development menu's piece image generator item starts PieceImageGeneratorActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.MIPieceImageGenerator).performClick();
        assertEquals(PieceImageGeneratorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts the creator and waits for it to open the last working file, as after the GL surface is ready. */
    private void start() throws Exception {
        activity = Robolectric.buildActivity(VehicleCreatorActivity.class).setup().get();
        GLRenderer renderer = activity.getRenderer();
        renderer.onSurfaceCreated(null, null);
        // Uses the GL view's own size, so screen() and the renderer project with the same
        // dimensions.
        renderer.onSurfaceChanged(null, activity.getGLView().getWidth(), activity.getGLView().getHeight());
        frame();
        // Waits until the preloader dialog closes, after the first frame has let the creator open
        // its file.
        idleUntil(() -> !activity.preloaderDialog.isShowing());
    }

    private void frame() {
        // Draws one frame with a null GL argument, as the other renderer callbacks in these tests
        // are given.
        activity.getRenderer().onDrawFrame(null);
    }

    private float[] screen(Vector3 point) {
        // project() gives normalised coordinates from −1 to 1. x maps to (ndc + 1) / 2 · width,
        // and y is flipped because screen y grows downward: ndc y 1 is the top row. For example,
        // ndc x 0 on an 800-pixel view gives 400.
        Vector3 ndc = point.clone().project(activity.getActiveCamera());
        GLView view = activity.getGLView();
        return new float[]{(ndc.x + 1) / 2 * view.getWidth(), (1 - ndc.y) / 2 * view.getHeight()};
    }

    private void tapAt(Vector3 point) {
        float[] xy = screen(point);
        GLView view = activity.getGLView();
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point, 50 ms apart, followed by one frame to apply the tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        frame();
    }

    private static Vector3 top(PieceView piece) {
        // Returns the centre of the top face: the collider centre raised by half the height. A box
        // at y 32 that is 64 high gives y 64.
        return piece.colliderMesh.position.clone().add(new Vector3(0, piece.height / 2f, 0));
    }

    private PieceView piece(int index) {
        for (Object3D object : activity.objects) {
            // index-- only counts down on pieces, so other objects are skipped. The method returns
            // null when there are fewer pieces than index + 1.
            if (PieceHelper.isPiece(object) && index-- == 0) return (PieceView) object.getTag();
        }
        return null;
    }

    private void tool(String name) {
        // Each tool is found by the tag "tool_" plus its name inside the toolbar.
        activity.findViewById(R.id.LLToolbar).findViewWithTag("tool_" + name).performClick();
    }

    private void menu(int item) {
        ((ViewGroup) activity.findViewById(R.id.LLColumnRight)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
    }

    private void clearVehicle() {
        menu(R.id.MIClear);
        // Clearing needs a confirmation, and the vehicle must be empty afterwards.
        ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick();
        assertEquals(0, activity.getPieceCount());
    }

    private void pickPiece(int index) {
        activity.findViewById(R.id.IVPiece).performClick();
        Dialog menu = ShadowDialog.getLatestDialog();
        GridView grid = menu.findViewById(R.id.GVPieces);
        // Clicking a cell closes the piece menu and makes the adapter's item the creator's current
        // piece.
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, index);
        assertFalse(menu.isShowing());
        assertEquals(grid.getAdapter().getItem(index), activity.getCurrentPiece());
    }

    private File save() throws Exception {
        menu(R.id.MISave);
        // Waits until the saved file exists and the preloader has closed. The saved file must
        // contain an "image" key.
        idleUntil(() -> activity.fileManager.getCurrentFile() != null && activity.fileManager.getCurrentFile().isFile()
                && !activity.preloaderDialog.isShowing());
        File file = activity.fileManager.getCurrentFile();
        assertTrue(FileUtils.readString(file).contains("\"image\""));
        return file;
    }

    private static ViewGroup buttons(UserVehiclesActivity list) {
        // The button bar is the second child of the grid's grandparent. Button 1 removes a vehicle
        // and button 2 returns a result.
        return (ViewGroup) ((ViewGroup) list.findViewById(R.id.GridView).getParent().getParent()).getChildAt(1);
    }
}
