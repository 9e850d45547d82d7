/*
 * Plays each challenge index through the creator and checks what it builds and how it ends.
 * FlightDriver.play presses Play and waits for the HUD. Each frames call draws one frame and then
 * advances the main looper by 33 ms, so frame counts stand for game time. One test checks class,
 * element count, parenting and weather for each index; one moves the vehicle onto every ring until
 * the challenge completes; one lets the clock run out.
 */
package com.pelmerio.hyperflight.challenge;

import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.creator;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.frames;
import static com.pelmerio.hyperflight.vehiclecontrol.FlightDriver.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.VehicleCreatorActivity;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {

    @Test
    public void eachChallengeIsBuiltFromTheRawFileIntoTheStage() throws Exception {
        // The arrays are matched by position with the challenge index, so indexes 3 and 4 both
        // expect DestroyEnemiesChallenge with two elements.
        Class<?>[] categories = {PassThroughRingsChallenge.class, DestroyFloatingTargetsChallenge.class,
                CollectStarsChallenge.class, DestroyEnemiesChallenge.class, DestroyEnemiesChallenge.class};
        int[] elementCounts = {4, 3, 4, 2, 2};
        for (int index = 0; index < categories.length; index++) {
            // Each index gets its own activity and its own Play press.
            VehicleCreatorActivity activity = creator(index);
            VehicleControl control = play(activity);
            Challenge challenge = control.getChallenge();
            assertSame(categories[index], challenge.getClass());
            assertEquals(elementCounts[index], challenge.elements.size());
            for (Element element : challenge.elements) {
                assertSame(control.getStageManager().getContainer(), element.object.getParent());
            }
            assertEquals(challenge.getWeather(), control.getStageManager().getWeather());
            // About one second with no input must leave the challenge PLAYING.
            frames(activity, 30);
            assertEquals(VehicleControl.State.PLAYING, control.getState());
        }
    }

    @Test
    public void ringsPassedAreCountedAndTheLastCompletesTheChallenge() throws Exception {
        VehicleCreatorActivity activity = creator(0);
        VehicleControl control = play(activity);
        Challenge challenge = control.getChallenge();
        Body body = control.getVehicleBody();
        ArrayList<Element> rings = new ArrayList<>(challenge.elements);
        for (int i = 0; i < rings.size(); i++) {
            Element ring = rings.get(i);
            // Placing the body on the ring with zero velocity keeps it there for the two frames
            // the pass needs to register.
            body.position.copy(ring.object.position);
            body.linearVelocity.setZero();
            frames(activity, 2);
            assertNull(ring.object.getParent());
            // After ring i the removed count is i + 1 and the list shrinks by one, e.g. 1 removed
            // and 3 left after the first of four.
            assertEquals(i + 1, challenge.getRemovedElements());
            assertEquals(rings.size() - i - 1, challenge.elements.size());
        }
        assertEquals("4/4", control.getViewHolder().targetLeft.getText().toString());

        // Completed a second after the last ring.
        frames(activity, 40);
        // The 40 frames above are about 1.3 s at 33 ms each, which is past that second.
        assertEquals(VehicleControl.State.COMPLETED, control.getState());
        assertEquals(activity.getString(R.string.challenge_completed),
                ((TextView) activity.findViewById(R.id.TVMessage)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.FLResult).getVisibility());
    }

    @Test
    public void challengeEndsInTimesUpWhenItsTimeRunsOut() throws Exception {
        VehicleCreatorActivity activity = creator(0);
        VehicleControl control = play(activity);
        // 3 minutes of frames while the vehicle stays on the runway.
        frames(activity, 5480);
        // 5480 × 33 ms is 180.84 s, just over three minutes; no ring was passed, so all four
        // remain.
        assertEquals(VehicleControl.State.TIMES_UP, control.getState());
        assertEquals(4, control.getChallenge().elements.size());
        assertEquals("00:00", control.getViewHolder().timeLeft.getText().toString());
        assertEquals(activity.getString(R.string.times_up),
                ((TextView) activity.findViewById(R.id.TVMessage)).getText().toString());
    }
}
