/*
 * Runs the piece image generator with its renderer's surface set to 144 by 144 pixels. It waits
 * until the log TextView reports "Finished", then checks the piece image directory for one PNG per
 * piece, named by piece id and matching the surface size. The renderer and pieceHelper are private
 * fields read through ReflectionHelpers.
 */
package com.pelmerio.hyperflight;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.idleUntil;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.piece.PieceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PieceImageGeneratorActivityTest {

    @Test
    public void generateWritesOnePngPerPiece() throws Exception {
        PieceImageGeneratorActivity activity = Robolectric.buildActivity(PieceImageGeneratorActivity.class).setup().get();
        GLRenderer renderer = ReflectionHelpers.getField(activity, "renderer");
        renderer.onSurfaceCreated(null, null);
        // The 144 by 144 surface sets the size every decoded image is expected to have.
        renderer.onSurfaceChanged(null, 144, 144);
        // Each frame is rendered on the GLView's own thread, through queueEvent.
        activity.onBTGenerateClick(null);
        TextView log = activity.findViewById(R.id.TextView);
        // Generation runs off the test thread, so idleUntil polls until the log text starts with
        // "Finished".
        idleUntil(() -> log.getText().toString().startsWith("Finished"));

        PieceHelper pieceHelper = ReflectionHelpers.getField(activity, "pieceHelper");
        File dir = FileManager.getPieceImageDir(activity);
        // The directory must hold exactly one file per piece, so any other file in it also fails
        // this count.
        assertEquals(pieceHelper.getCount(), dir.list().length);
        for (int i = 0; i < pieceHelper.getCount(); i++) {
            Bitmap image = BitmapFactory.decodeFile(new File(dir, pieceHelper.getPieceAt(i).getId() + ".png").getPath());
            assertEquals(144, image.getWidth());
            assertEquals(144, image.getHeight());
        }
    }
}
