/*
 * Carries one named sound's state for SoundHandler. That state is either a filename awaiting
 * loading or decoded sample data, plus playback settings, the player the sound currently uses, and
 * a timer for a delayed play or a timed stop. Copying shares the sample-data reference and the
 * settings. It leaves player, timer, throttle time and playback id at their defaults.
 */
package com.pelmerio.bricks3dengine.sound;

import com.pelmerio.bricks3dengine.core.Cloneable;

import java.util.Timer;

public class Sound implements Cloneable<Sound> {

    protected final String name;

    protected String filename;
    public SampleData sampleData;
    protected SoundPlayer player;
    protected long lastTime;
    protected Timer timer;

    protected boolean loaded;
    protected int playbackId;
    protected float rate;
    protected float volume;
    protected boolean loop;
    protected boolean autoplay;
    protected short minMillisToPlay;
    protected byte group;

    protected Sound(String name) {
        this.name = name;
        loaded = false;
        playbackId = 0;
        rate = 1;
        volume = 1;
        minMillisToPlay = 0;
        group = 0;
    }


    /**
     * Cancels any pending delayed-play or timed-stop timer. Nulling it lets playDelayed schedule
     * again.
     */
    protected void onStop() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }


    protected boolean isLoopPlaying() {
        return loop && player != null && !player.isStopped();
    }


    @Override
    public Sound copy(Sound sound) {
        sampleData = sound.sampleData;
        filename = sound.filename;
        loaded = sound.loaded;
        rate = sound.rate;
        volume = sound.volume;
        autoplay = sound.autoplay;
        loop = sound.loop;
        minMillisToPlay = sound.minMillisToPlay;
        group = sound.group;
        return this;
    }


    @Override
    public Sound clone() {
        return new Sound(name).copy(this);
    }
}
