/*
 * Round-trips one instance of every piece the helper lists through the JSON file. Each is added
 * with two colours, a quarter-turn rotation and, for scalable pieces, an uneven scale. The file is
 * then generated, the scene cleared and the file reopened. Matching JSON text and matching sizes
 * and vertex counts afterwards show that position, rotation, colours and settings come back.
 */
package com.pelmerio.hyperflight.file;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.creator;
import static org.junit.Assert.assertEquals;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.ConfigurablePiece;
import com.pelmerio.hyperflight.piece.Piece;
import com.pelmerio.hyperflight.piece.PieceHelper;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.piece.ScalablePiece;
import com.pelmerio.hyperflight.tool.AddTool;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {

    @Test
    public void everyPieceClassComesBackFromTheFileWithItsSettings() throws Exception {
        VehicleCreatorActivity activity = creator(-1);
        activity.clear();

        PieceHelper helper = activity.getPieceHelper();
        // A quarter turn about the up axis, so a lost rotation changes the regenerated file.
        Quaternion rotation = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        // x = i × 1024 places each piece apart from the others.
        for (int i = 0; i < helper.getCount(); i++) {
            Piece piece = helper.getPieceAt(i);
            ContentValues config = piece instanceof ConfigurablePiece ? ((ConfigurablePiece) piece).getValues().clone() : null;
            // Scale 2 × 1 × 1.5 makes all three axes differ, so a swapped or dropped axis shows in
            // the sizes.
            if (piece instanceof ScalablePiece) config.put("scl", new float[]{2, 1, 1.5f});
            ((AddTool) activity.tools.get("add")).add(new PieceView(piece, new int[]{0xFF112233, 0xFF445566},
                    new Vector3(i * 1024, 512, 0), rotation, config));
            piece.reset();
        }
        ArrayList<String> sizes = sizes(activity);
        String file = activity.fileManager.generateJSONObject(false).toString();

        activity.clear();
        activity.fileManager.open(new JSONObject(file));

        // The file is compared as text, so every field must come back with the same value and in
        // the same order.
        assertEquals(file, activity.fileManager.generateJSONObject(false).toString());
        assertEquals(sizes, sizes(activity));
    }

    // Each piece's size, which its settings give.
    private static ArrayList<String> sizes(VehicleCreatorActivity activity) {
        ArrayList<String> sizes = new ArrayList<>();
        for (Object3D object : activity.objects) {
            // Only piece objects count; each entry reads id:WxHxD/vertexCount.
            if (!PieceHelper.isPiece(object)) continue;
            PieceView view = (PieceView) object.getTag();
            sizes.add(view.piece.getId() + ":" + view.width + "x" + view.height + "x" + view.depth
                    + "/" + view.viewMesh.getGeometry().vertices.count());
        }
        return sizes;
    }
}
