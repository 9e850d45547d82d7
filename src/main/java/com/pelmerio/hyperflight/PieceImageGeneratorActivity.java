/*
 * Renders a thumbnail of every piece known to PieceHelper and saves each one as a PNG in the piece
 * image directory, showing the files in a grid as they appear. onCreate sets up a GLView with edge
 * detection and SSAO passes, and onSurfaceChanged builds the camera and lights once the viewport's
 * aspect ratio is known. onBTGenerateClick empties the output directory and runs an AsyncLoader
 * that, piece by piece, adds a mesh to the shared scene, fits the camera, captures a bitmap and
 * removes the mesh. Generation uses the camera, so it depends on onSurfaceChanged having run
 * first.
 */
package com.pelmerio.hyperflight;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.postprocessing.EdgeDetectionPass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.hyperflight.app.PreloaderDialog;
import com.pelmerio.hyperflight.app.SceneUtils;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.piece.BeaconLightPiece;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.ScalablePiece;
import com.pelmerio.hyperflight.widget.ImageAdapter;

import java.io.File;
import java.util.ArrayList;

public class PieceImageGeneratorActivity extends BaseActivity implements GLRenderer.OnSurfaceChangedListener {
    private final Vector3 cameraPosition = new Vector3(1280, 768, 1280);
    private final PreloaderDialog preloaderDialog = new PreloaderDialog(this, true);

    private GLView glView;
    private GLRenderer renderer;
    private Scene scene;
    private PerspectiveCamera camera;
    private PieceHelper pieceHelper;
    /**
     * Latest status text; the UI task posted by setLogMessage reads this field when it runs, so it
     * shows the most recent message rather than the one current at posting time.
     */
    private String logMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.piece_image_generator);

        pieceHelper = new PieceHelper(this, scene);

        glView = findViewById(R.id.GLView);
        glView.setRenderContinuously(false);
        glView.setAntialias(true);
        glView.setAntialiasSamples(4);

        renderer = glView.getRenderer();
        scene = renderer.getScene();
        renderer.setClearColor(0x404040);
        renderer.setOnSurfaceChangedListener(this);

        EdgeDetectionPass edgeDetectionPass = new EdgeDetectionPass();
        edgeDetectionPass.setColor(0x33302e);
        edgeDetectionPass.setLineWidth(0.25f);
        renderer.getPostProcessManager().addPass(edgeDetectionPass);

        SSAOPass ssaoPass = new SSAOPass(32);
        ssaoPass.setDownsampleRatio(1);
        ssaoPass.setPower(0.4f);
        ssaoPass.setMinZ(0.0001f);
        renderer.getPostProcessManager().addPass(ssaoPass);

        glView.init();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // Recreated on each surface change so that its aspect ratio matches the new viewport.
        camera = new PerspectiveCamera(5, viewport.aspect(), 1, 10000);
        camera.position.copy(cameraPosition);
        camera.lookAt(scene.position);

        scene.addChild(new AmbientLight(0x606060));

        HemisphereLight light = new HemisphereLight(0xffffff, 0, 0.8f);
        light.position.copy(SceneUtils.lightPosition);
        scene.addChild(light);

        renderer.setCamera(camera);
    }

    private void setLogMessage(String message) {
        logMessage = message;

        // The TextView update is posted to the UI thread so that the loader's onLoad can call this
        // method.
        runOnUiThread(() -> {
            TextView textView = findViewById(R.id.TextView);
            textView.setText(logMessage);
        });
    }

    public void onBTGenerateClick(View view) {
        preloaderDialog.show();

        File dir = FileManager.getPieceImageDir(this);
        // Clears images from earlier runs so the grid, whose adapter starts from an empty name
        // list, shows only files written in this run.
        FileUtils.clear(dir);

        ArrayList<String> fileNames = new ArrayList<>();
        ImageAdapter adapter = new ImageAdapter(this, fileNames, dir);
        GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(adapter);

        PieceImageGeneratorActivity context = this;
        AsyncLoader<Void, Integer> loader = new AsyncLoader<Void, Integer>() {
            @Override
            public Integer onLoad(Void... voids) {
                int pieceCount = pieceHelper.getCount();
                for (int i = 0; i < pieceCount; i++) {
                    // Default tint for each piece; a BeaconLightPiece gets a fixed color instead.
                    int color = ContextCompat.getColor((AppCompatActivity) context, R.color.colorAccentLight);
                    setLogMessage("Processing piece " + i + " of " + pieceCount);
                    Piece piece = pieceHelper.getPieceAt(i);
                    // A piece with ID -1 aborts the whole run, since the ID names the output file;
                    // the exception message carries the piece's class name.
                    if (piece.getId() == -1) {
                        throw new RuntimeException("Invalid piece ID\n\n" + piece.getClass().getSimpleName());
                    }
                    if (piece instanceof BeaconLightPiece) {
                        color = 0xffc400;
                    }
                    Mesh mesh = piece.createMesh(piece.createMaterial(color));
                    // Only one mesh is in the scene at a time: it is removed right after its
                    // bitmap is saved.
                    scene.addChild(mesh);
                    // Mirrored scalable pieces are framed at -45 and all others at 45, so a
                    // ScalablePiece whose isMirrorX() is true gets -45.
                    float angle = piece instanceof ScalablePiece && ((ScalablePiece) piece).isMirrorX() ? -45 : 45;
                    camera.fitToObject(mesh, 0.95f, 22.5f, angle, true);
                    Bitmap bitmap = glView.generateBitmap(144, 144);
                    // The file is named after the piece ID cast to int, so a piece with ID 12 is
                    // written as 12.png in dir.
                    String filename = (int) piece.getId() + ".png";
                    File outputFile = new File(dir, filename);
                    ImageUtils.savePNG(bitmap, outputFile);
                    scene.removeChild(mesh);
                    adapter.addItem(filename);
                    // The adapter item is added inside onLoad; only the change notification is
                    // posted to the UI thread.
                    runOnUiThread(adapter::notifyDataSetChanged);
                }
                return pieceCount;
            }

            @Override
            public void onPostLoad(Integer count) {
                setLogMessage("Finished, " + count + " pieces processed");
                preloaderDialog.close();
            }
        };
        loader.load();
    }
}
