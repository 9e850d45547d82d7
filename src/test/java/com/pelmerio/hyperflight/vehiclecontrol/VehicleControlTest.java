/*
 * Flies the creator's default vehicle and leaves a paused flight. Both tests open the creator with
 * challenge index -1 and press Play. Physics and the HUD advance only through frames, one 33 ms
 * step each. The first test runs the throttle at 1 on the ground, pulls the stick to climb, then
 * cuts the engine and checks the fall. The second pauses, exits and checks that the creator is
 * back with its pieces in the scene.
 */
package com.pelmerio.hyperflight.vehiclecontrol;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.creator;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.frames;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.play;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.piece.PieceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VehicleControlTest {

    @Test
    public void creatorVehicleSpeedsUpTakesOffAndFallsWhenPoweredOff() throws Exception {
        VehicleCreatorActivity activity = creator(-1);
        VehicleControl control = play(activity);
        AerialVehicle vehicle = control.vehicle;
        // The Trainer template: a propeller engine, wings and three landing gears on the runway.
        assertEquals(VehicleControl.State.PLAYING, control.getState());
        assertEquals(1, vehicle.getEngines().size());
        assertEquals(3, vehicle.getWheels().size());
        assertTrue(vehicle.getWingArea() > 0);

        ViewHolder hud = control.getViewHolder();
        hud.throttleControls.setValue(1);
        frames(activity, 100);
        float speed = vehicle.getCurrentSpeed();
        frames(activity, 200);
        // Speed is sampled at 100 frames and again 200 frames later; after about ten seconds the
        // vehicle is still accelerating and still on the runway.
        assertTrue(speed > 0 && vehicle.getCurrentSpeed() > speed);
        assertTrue(vehicle.isOnGround());
        // The speed readout must parse as an integer; any other text throws NumberFormatException
        // and fails the test.
        assertTrue(Integer.parseInt(((TextView) hud.speedIndicator.findViewById(R.id.TVValue)).getText().toString()) > 0);

        // Stick back (the bottom of the D-pad) lifts the nose, then let go.
        View dPad = hud.dPadControls;
        // Touching at the horizontal centre of the bottom edge gives the stick-back input, held
        // for 40 frames, about 1.3 s.
        touch(dPad, MotionEvent.ACTION_DOWN, dPad.getWidth() / 2f, dPad.getHeight());
        frames(activity, 40);
        touch(dPad, MotionEvent.ACTION_UP, dPad.getWidth() / 2f, dPad.getHeight());
        frames(activity, 20);
        assertFalse(vehicle.isOnGround());
        assertTrue(vehicle.getAltitude() > 1000);

        // Engine off: gravity takes over.
        hud.powerButton.performClick();
        // The click above cuts the engine; 150 frames, about 5 s, let the climb end before the
        // body must be moving down.
        frames(activity, 150);
        float altitude = vehicle.getAltitude();
        assertTrue(control.getVehicleBody().linearVelocity.y < 0);
        frames(activity, 30);
        assertTrue(vehicle.getAltitude() < altitude);
    }

    @Test
    public void pauseThenExitReturnsToTheCreator() throws Exception {
        VehicleCreatorActivity activity = creator(-1);
        VehicleControl control = play(activity);
        control.getViewHolder().pauseButton.performClick();
        // One frame lets the pause take effect before the state is read.
        frames(activity, 1);
        assertEquals(VehicleControl.State.PAUSED, control.getState());
        assertEquals(activity.getString(R.string.game_paused),
                ((TextView) activity.findViewById(R.id.TVMessage)).getText().toString());

        // BTNeutral on the pause screen exits the flight.
        activity.findViewById(R.id.BTNeutral).performClick();
        frames(activity, 2);
        assertNull(ReflectionHelpers.getField(activity, "vehicleControl"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.LLColumnLeft).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.FLVehicleControlHUD).getVisibility());
        // The creator has its 13 pieces again, each parented to the scene.
        assertEquals(13, activity.getPieceCount());
        for (Object3D object : activity.objects) {
            if (PieceHelper.isPiece(object)) assertSame(activity.getScene(), object.getParent());
        }
    }
}
