/*
 * Exercises the creator's undo history with a limit of three. Five boxes are added and saved one
 * at a time, and undo is walked back to its floor. A new save after a redo must then discard the
 * undone states. Undo and redo finish behind a dialog, so each is followed by idleUntil on the
 * latest dialog closing before pieces are counted.
 */
package com.pelmerio.hyperflight.app;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.creator;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceView;
import com.pelmerio.hyperflight.tool.AddTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryManagerTest {
    private VehicleCreatorActivity activity;

    @Test
    public void keepsLimitUndoStepsAndDropsUndoneStatesOnANewChange() throws Exception {
        activity = creator(-1);
        activity.clear();
        HistoryManager history = activity.historyManager;
        // With five saves and a limit of 3, states 2 to 5 remain: undo yields 4, 3 and 2 pieces,
        // then stops.
        history.setLimit(3);
        for (int i = 1; i <= 5; i++) {
            // Boxes sit at x = 128, 256, ..., 640, so a box's x tells which save it came from.
            addBox(i * 128);
            history.save();
        }

        // Five states, the last and three to go back to.
        for (int i = 4; i >= 2; i--) {
            assertTrue(history.canUndo());
            history.undo();
            idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(i, activity.getPieceCount());
        }
        assertFalse(history.canUndo());

        // Back at three pieces, a new change drops the undone states 4 and 5, and undo returns to three pieces.
        history.redo();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the redo above, the scene holds three boxes; the box at -128 makes a new state
        // that replaces states 4 and 5.
        addBox(-128);
        history.save();
        assertFalse(history.canRedo());
        history.undo();
        idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(3, activity.getPieceCount());
        // 384 is 3 × 128, the third box, so the last object comes from state 3 and is not the box
        // at -128.
        assertEquals(384, activity.objects.get(activity.objects.size() - 1).position.x, 0);
    }

    private void addBox(float x) {
        ((AddTool) activity.tools.get("add")).add(new PieceView(activity.getPieceHelper().getPieceById(2048),
                new int[]{0xFF2196F3}, new Vector3(x, 32, 0), new Quaternion()));
    }
}
