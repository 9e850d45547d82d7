/*
 * Loads one challenge definition from a JSON array, picks the concrete challenge type by its
 * category, and runs the timer, element and completion logic that every type shares. getInstance
 * builds the challenge and its Element list. init must run next to turn the time-limit string into
 * seconds, and subclasses also build their scene objects there. On each frame, update runs the
 * countdown, lets a subclass test elements one at a time through checkElementIteration, calls
 * animateElements, and moves the vehicle control to TIMES_UP or COMPLETED. removeElement is the
 * one path that takes an element out of the radar, the physics world, the list and the scene while
 * counting it.
 */
package com.pelmerio.hyperflight.challenge;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.hyperflight.MainActivity;
import com.pelmerio.hyperflight.R;
import com.pelmerio.hyperflight.app.DebugMode;
import com.pelmerio.hyperflight.file.FileManager;
import com.pelmerio.hyperflight.piece.GunPiece;
import com.pelmerio.hyperflight.vehiclecontrol.StageManager;
import com.pelmerio.hyperflight.vehiclecontrol.VehicleControl;
import com.pelmerio.hyperflight.vehiclecontrol.ViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Challenge implements EventListeners.OnDestroyListener {
    public final ArrayList<Element> elements = new ArrayList<>();
    public final VehicleControl vehicleControl;
    protected int index;
    protected String timeLimit;
    /**
     * Shows the remaining time and a removed/total count such as "3/10". The total comes from
     * elementCount, which is set once at load, so it stays fixed while elements shrinks.
     */
    public final Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            ViewHolder viewHolder = vehicleControl.getViewHolder();
            viewHolder.timeLeft.setText(Clock.toClockString(timeLeft));
            viewHolder.targetLeft.setText(Integer.toString(removedElements) + "/" + elementCount);
        }
    };
    protected StageManager.Weather weather = StageManager.Weather.SUNNY;
    private Vector3 startPosition;
    private Quaternion startQuaternion;
    private int elementCount = 0;
    private int removedElements = 0;
    private float completedTime = 0;
    protected float totalTime = 0;
    private float timeLeft = 0;

    protected Challenge(VehicleControl vehicleControl) {
        this.vehicleControl = vehicleControl;
    }

    /**
     * Returns null when the activity has no challenge selected (index -1) or when the JSON lacks a
     * required key. The data comes from the bundled raw resource, or, when the production flag is
     * off, from challenges.json under the app's root directory.
     */
    public static Challenge getInstance(VehicleControl vehicleControl) {
        try {
            int index = vehicleControl.activity.getChallengeIndex();
            if (index == -1) {
                return null;
            }
            JSONArray challengesJson;
            if (MainActivity.USE_CHALLENGES_PRODUCTION_JSON_FILE) {
                challengesJson = new JSONArray(FileUtils.readString(vehicleControl.activity, R.raw.challenges));
            } else {
                File file = new File(FileManager.getRootDir(vehicleControl.activity), "challenges.json");
                challengesJson = new JSONArray(FileUtils.readString(file));
            }
            JSONObject json = challengesJson.getJSONObject(index);
            Category category = Category.valueOf(json.getString("category"));

            Challenge challenge = null;
            switch (category) {
                case PASS_THROUGH_RINGS:
                    challenge = new PassThroughRingsChallenge(vehicleControl);
                    break;
                case DESTROY_FLOATING_TARGETS:
                    challenge = new DestroyFloatingTargetsChallenge(vehicleControl);
                    break;
                case COLLECT_STARS:
                    challenge = new CollectStarsChallenge(vehicleControl);
                    break;
                case DESTROY_ENEMIES:
                    challenge = new DestroyEnemiesChallenge(vehicleControl);
                    break;
            }
            // start_rot is read only together with start_pos. Without start_pos, both start
            // getters return null.
            if (json.has("start_pos")) {
                challenge.startPosition = new Vector3().fromJSONArray(json.getJSONArray("start_pos"));
                challenge.startQuaternion = new Quaternion().fromJSONArray(json.getJSONArray("start_rot"));
            }
            JSONArray elementsJSON = json.getJSONArray("elements");
            for (int i = 0; i < elementsJSON.length(); i++) {
                JSONObject elementJson = elementsJSON.getJSONObject(i);
                Element element = new Element();
                // tag is optional and stays null when it is absent.
                element.tag = elementJson.has("tag") ? elementJson.getString("tag") : null;
                element.startPosition.fromJSONArray(elementJson.getJSONArray("pos"));
                challenge.elements.add(element);
            }
            challenge.setIndex(index);
            challenge.setWeather(StageManager.Weather.valueOf(json.getString("weather")));
            challenge.setTimeLimit(json.getString("time_limit"));
            // elementCount is fixed here from the loaded list, before any element can be removed.
            challenge.setElementCount(challenge.elements.size());

            return challenge;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getElementCount() {
        return elementCount;
    }

    public void setElementCount(int elementCount) {
        this.elementCount = elementCount;
    }

    public int getRemovedElements() {
        return removedElements;
    }

    public void setRemovedElements(int removedElements) {
        this.removedElements = removedElements;
    }

    public StageManager.Weather getWeather() {
        return weather;
    }

    public void setWeather(StageManager.Weather weather) {
        this.weather = weather;
    }

    public String getTimeLimit() {
        return timeLimit;
    }

    public void setTimeLimit(String timeLimit) {
        this.timeLimit = timeLimit;
    }

    /**
     * Must run before update. Until then timeLeft is 0, and the first playing frame would end in
     * TIMES_UP.
     */
    public void init() {
        timeLeft = Clock.toSeconds(timeLimit);
        completedTime = 0;
    }

    public void update(float delta) {
        // Outside the PLAYING state nothing advances, not even the timer.
        if (vehicleControl.getState() != VehicleControl.State.PLAYING) {
            return;
        }
        // With the CHALLENGE debug flag on, the clock is frozen, so the challenge can't time out.
        if (!DebugMode.isEnabled(DebugMode.CHALLENGE)) {
            timeLeft -= delta;
            totalTime += delta;
        }
        if (timeLeft <= 0) {
            timeLeft = 0;
            vehicleControl.setState(VehicleControl.State.TIMES_UP);
        }

        // Stop after an element was removed, the list has changed
        for (Element element : elements) {
            // Continuing a for-each after removeElement has changed the ArrayList would throw
            // ConcurrentModificationException, so at most one element is handled per frame.
            if (checkElementIteration(element)) {
                break;
            }
        }
        animateElements(delta);

        // COMPLETED waits until completedTime reaches 1, about one second after the last element
        // is removed. At a delta of 0.25, completedTime goes 0, 0.25, 0.5, 0.75, 1, so the state
        // is set on the fifth empty frame.
        if (elements.isEmpty()) {
            if (completedTime >= 1) {
                vehicleControl.setState(VehicleControl.State.COMPLETED);
            }
            completedTime += delta;
        }
    }

    /**
     * Hook for subclasses. It is called on every playing frame, after the element checks.
     */
    protected void animateElements(float delta) {
    }

    /**
     * Drops the radar marker keyed by the object's id and clears the body's tag before removing
     * the body from the world. It also increments removedElements, which updateUI shows.
     */
    public void removeElement(Element element) {
        vehicleControl.getViewHolder().radar.removeMarker(element.object.id);

        if (element.body != null) {
            element.body.setTag(null);
            vehicleControl.physicsManager.world.removeBody(element.body);
        }
        elements.remove(element);
        element.object.remove();
        removedElements++;
    }

    /**
     * Hook for subclasses. Returning true means the element was removed, and it ends this frame's
     * scan.
     */
    protected boolean checkElementIteration(Element element) {
        return false;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public static String getFormattedName(Context context, int index) {
        // The index is zero-based and is printed one-based with two digits: 0 becomes "01" and 11
        // becomes "12". Locale.ENGLISH keeps the digits ASCII.
        return context.getString(R.string.challenge) + " " + String.format(Locale.ENGLISH, "%02d", index + 1);
    }

    @Override
    public void onDestroy() {
    }

    public float getTimeLeft() {
        return timeLeft;
    }

    public float getTotalTime() {
        return totalTime;
    }

    public Vector3 getStartPosition() {
        return startPosition;
    }

    public Quaternion getStartQuaternion() {
        return startQuaternion;
    }

    public void onTargetHit(Element target, GunPiece gunPiece) {
    }

    public void onTargetLock(Element target, float maxTime) {
    }

    public enum Category {
        PASS_THROUGH_RINGS,
        DESTROY_FLOATING_TARGETS,
        COLLECT_STARS,
        DESTROY_ENEMIES
    }
}
