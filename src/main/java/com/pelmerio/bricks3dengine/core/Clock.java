/*
 * A frame timer that measures the seconds between tick calls using SystemClock.elapsedRealtime.
 * With autoStart on, the first tick starts the clock instead of measuring anything. Later ticks
 * set deltaTime, capped at MAX_DELTA_TIME, and add it to elapsedTime, while stop freezes both
 * until start is called again. Static helpers format seconds as minutes:seconds and parse
 * colon-separated times back into seconds.
 */
package com.pelmerio.bricks3dengine.core;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.math.Mathf;

public class Clock {
    public final static float MAX_DELTA_TIME = 0.033333335f;
    public final static float MIN_DELTA_TIME = 0.016666668f;

    private boolean running;
    private boolean autoStart;

    private long oldTime;
    private float deltaTime;
    private float elapsedTime;

    public Clock() {
        this.running = false;
        this.autoStart = true;
    }

    synchronized public void tick() {
        if (this.autoStart && !this.running) {
            this.start();
            return;
        }

        if (this.running) {
            long currentTime = SystemClock.elapsedRealtime();
            // Milliseconds become seconds and are then capped: a 50 ms gap gives 0.05, which is
            // cut to MAX_DELTA_TIME, so a long pause never produces one huge step.
            this.deltaTime = Math.min(MAX_DELTA_TIME, (currentTime - this.oldTime) * 0.001f);
            this.oldTime = currentTime;
            this.elapsedTime += this.deltaTime;
        }
    }

    synchronized public Clock start() {
        this.oldTime = SystemClock.elapsedRealtime();
        this.deltaTime = MAX_DELTA_TIME;
        this.elapsedTime = 0;

        this.running = true;

        return this;
    }
    
    synchronized public Clock stop() {
        // A last tick records the time since the previous one. Clearing autoStart then stops later
        // ticks from restarting the clock.
        this.tick();
        this.running = false;
        this.autoStart = false;
		return this;
    }

    public Clock setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public float getDeltaTime() {
        return this.deltaTime;
    }

    public long getOldTime() {
        return this.oldTime;
    }

    public float getElapsedTime() {
        return this.elapsedTime;
    }

    public static String toClockString(float time) {
        // 125.7 seconds gives 2 minutes and 5 seconds, because the fraction is truncated. Each
        // part is passed to StringUtils.padStart with width 2 and '0', which gives "02:05".
        int minutes = Mathf.floor(time / 60f);
        int seconds = (int) (time % 60f);

        return StringUtils.padStart(minutes, 2, '0') + ":" + StringUtils.padStart(seconds, 2, '0');
    }

    public static int toSeconds(String value) {
        String[] parts = value.split(":");
        int multiplier = 1;
        int result = 0;

        // Parts are read right to left, each worth 60 times the one after it: "1:02:05" gives 5 +
        // 120 + 3600 = 3725. A non-numeric part throws NumberFormatException.
        for (int i = parts.length - 1; i >= 0; i--) {
            result += Integer.parseInt(parts[i]) * multiplier;
            multiplier *= 60;
        }

        return result;
    }
}
