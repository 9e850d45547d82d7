/*
 * Registers named sounds, loads file-backed ones once initialized, and plays them through a capped
 * pool of reusable SoundPlayer instances. addSound stores a Sound, and init (or addSound after
 * init) calls load, which decodes via SoundLoader and starts autoplay sounds. play picks or
 * creates a player matching the sound's sample rate and channel count, and the player puts itself
 * back in the idle pool when its streaming ends. Sounds belong to byte groups whose enable bits
 * gate playback. Most methods lock the handler first and then the sounds map, keeping one lock
 * order across threads.
 */
package com.pelmerio.bricks3dengine.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;
import android.view.Window;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.loaders.SoundLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;

public class SoundHandler implements
        EventListeners.OnDestroyListener,
        Cloneable<SoundHandler> {

    /**
     * Each group is the bit 1 << group of enabledGroups, and this value, with every non-sign bit
     * set, marks all groups as on.
     */
    private static final int ALL_GROUPS_ENABLED = Integer.MAX_VALUE;

    protected final ArrayAssoc<Sound> sounds = new ArrayAssoc<>();

    private Context context;
    private boolean initialized = false;
    private int enabledGroups = ALL_GROUPS_ENABLED;
    private OnStopListener onStopListener;
    /**
     * Counts players created so far. It is only ever incremented in this class, which caps the
     * number of players ever created at maxSoundPlayers.
     */
    private byte numSoundPlayers = 0;
    private final byte maxSoundPlayers = 10;
    /**
     * Holds only idle players. play removes one while it is in use, and that player's finish
     * callback adds it back.
     */
    private final List<SoundPlayer> soundPlayers = Collections.synchronizedList(new ArrayList<>(maxSoundPlayers));
    private SoundLoader soundLoader = new SoundLoader();


    /**
     * When given an Activity that has a window, routes the hardware volume keys to the music
     * stream.
     */
    public SoundHandler(Context context) {
        this.context = context;

        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            if (window != null) {
                window.setVolumeControlStream(AudioManager.STREAM_MUSIC);
            }
        }
    }


    /**
     * Registers already decoded samples as a loaded sound, so it can play without init. A
     * duplicate name returns false and keeps the existing sound.
     */
    public synchronized boolean addSound(String name, short[] buffer, int channelCount, int sampleRate, boolean loop, boolean autoplay) {
        synchronized (sounds) {
            if (has(name)) {
                return false;
            }
            Sound sound = new Sound(name);
            sound.sampleData = new SampleData(buffer, (byte) channelCount, sampleRate);
            sound.loop = loop;
            sound.autoplay = autoplay;
            sound.loaded = true;
            sounds.put(name, sound);
        }
        return true;
    }


    /**
     * Registers a file-backed sound. It is loaded now only if init has already run; otherwise init
     * loads it later. With async, a fresh single-thread executor does the load, and an autoplay
     * sound starts once loading finishes.
     */
    public synchronized boolean addSound(String name, String filename, boolean loop, boolean autoplay, boolean async) {
        synchronized (sounds) {
            if (has(name)) {
                return false;
            }
            Sound sound = new Sound(name);
            sound.filename = filename;
            sound.loop = loop;
            sound.autoplay = autoplay;
            sounds.put(name, sound);

            if (initialized) {
                if (async) {
                    Executors.newSingleThreadExecutor().execute(() -> load(sound));
                } else {
                    load(sound);
                }
            }
        }
        return true;
    }


    public boolean addSound(String name, String filename, boolean loop) {
        return addSound(name, filename, loop, false, false);
    }


    public boolean has(String name) {
        return sounds.containsKey(name);
    }


    public synchronized boolean removeSound(String name) {
        synchronized (sounds) {
            if (!sounds.containsKey(name)) {
                return false;
            }
            Sound sound = sounds.get(name);
            if (sound != null && sound.loaded) {
                stop(name);
            }
            sounds.remove(name);
        }
        return true;
    }


    private void load(Sound sound) {
        if (sound.loaded) {
            return;
        }
        sound.sampleData = soundLoader.load(context, sound.filename);
        // A null result leaves loaded false, so play on this sound only sets autoplay and returns
        // true.
        sound.loaded = sound.sampleData != null;
        if (sound.loaded) {
            // The filename is dropped after a successful load because sampleData now holds the
            // audio, and later calls return early.
            sound.filename = null;
        }
        // play on an unloaded sound also sets autoplay, so a play requested before loading takes
        // effect here.
        if (sound.autoplay) {
            play(sound.name);
        }
    }


    public OnStopListener getOnStopListener() {
        return onStopListener;
    }


    public void setOnStopListener(OnStopListener onStopListener) {
        this.onStopListener = onStopListener;
    }


    public void setMinMillisToPlay(String name, int millis) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return;
        }
        // The cast keeps only 16 bits, so values above 32767 wrap: 40000 becomes -25536, which
        // turns throttling off.
        sound.minMillisToPlay = (short) millis;
    }


    public void setGroup(String name, byte group) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return;
        }
        sound.group = group;
    }


    public synchronized void setEnabled(boolean enabled) {
        if (!enabled) {
            stopAll();
        }
        // Disabling stops every sound first. Enabling sets all group bits again but starts
        // nothing.
        enabledGroups = enabled ? ALL_GROUPS_ENABLED : 0;
    }


    /**
     * Toggles one group bit; group 3, for example, is bit value 8. Enabling calls play(byte) to
     * restart looping autoplay sounds, and disabling stops every sound in that group.
     */
    public synchronized void setEnabled(byte group, boolean enabled) {
        if (enabled) {
            enabledGroups |= 1 << group;
            play(group);
        } else {
            enabledGroups &= ~(1 << group);
            stop(group);
        }
    }


    public boolean isEnabled() {
        return enabledGroups == ALL_GROUPS_ENABLED;
    }


    public boolean isEnabled(byte group) {
        return (1 << group & enabledGroups) != 0;
    }


    public boolean setRate(String name, float rate) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return false;
        }
        return setRate(sound, rate);
    }


    /**
     * Stores the rate even when the sound is unloaded or idle, so the next play uses it. Returns
     * true only when a live player was updated.
     */
    private boolean setRate(Sound sound, float rate) {
        sound.rate = rate;
        if (!sound.loaded) {
            return false;
        }
        if (sound.player != null) {
            sound.player.setRate(rate);
            return true;
        } else {
            return false;
        }
    }


    /**
     * Same rule as setRate: the volume is kept for later plays, and true means a live player
     * changed.
     */
    private boolean setVolume(Sound sound, float volume) {
        sound.volume = volume;
        if (!sound.loaded) {
            return false;
        }
        if (sound.player != null) {
            sound.player.setVolume(volume);
            return true;
        } else {
            return false;
        }
    }


    public boolean setVolume(String name, float volume) {
        Sound sound = sounds.get(name);
        if (sound == null) {
            return false;
        }
        return setVolume(sound, volume);
    }


    /**
     * Refuses a second pending delay while the sound's timer is set, which includes a timed stop
     * from play. For an unloaded sound nothing is scheduled, yet true is still returned.
     */
    public synchronized boolean playDelayed(String name, float volume, float rate, int delay) {
        Sound sound = sounds.get(name);
        if (sound == null || !isEnabled(sound.group) || sound.timer != null) {
            return false;
        }
        if (sound.loaded) {
            sound.timer = new Timer();
            sound.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Clearing the timer before playing lets play install a timed stop and lets a
                    // later playDelayed be scheduled.
                    sound.timer = null;
                    play(name, volume, rate);
                }
            }, delay);
        }
        return true;
    }


    public synchronized boolean play(String name, float volume, float rate, int stopTime) {
        return play(sounds.get(name), volume, rate, stopTime);
    }


    /**
     * A NaN volume or rate means the sound's stored value is used. Returns false when the sound is
     * missing, its group is disabled, it is throttled, its loop is already running, or no player
     * is free. An unloaded sound is marked for autoplay and true is returned.
     */
    private synchronized boolean play(Sound sound, float volume, float rate, int stopTime) {
        if (sound == null || !isEnabled(sound.group)) {
            return false;
        }
        if (sound.loaded) {
            if (sound.minMillisToPlay > 0) {
                // Throttle example: with minMillisToPlay 100 and a last start at 5000 ms, a call
                // at 5080 is rejected (80 <= 100). One at 5101 plays and records 5101. Rejected
                // calls leave lastTime unchanged.
                if (sound.lastTime > 0 && SystemClock.elapsedRealtime() - sound.lastTime <= sound.minMillisToPlay) {
                    return false;
                }
                sound.lastTime = SystemClock.elapsedRealtime();
            }
            // A running loop is not restarted; only the non-NaN volume and rate are applied to it.
            if (sound.isLoopPlaying()) {
                if (!Float.isNaN(volume)) {
                    setVolume(sound, volume);
                }
                if (!Float.isNaN(rate)) {
                    setRate(sound, rate);
                }
                return false;
            }
            if (Float.isNaN(volume)) {
                volume = sound.volume;
            }
            if (Float.isNaN(rate)) {
                rate = sound.rate;
            }
            // Ends this sound's previous playback and fires the stop listener, so the sound holds
            // at most one player.
            stop(sound);

            SoundPlayer player = null;
            // Reuses an idle player with the same sample rate and channel count, searching from
            // the end of the pool. Otherwise it creates one while fewer than maxSoundPlayers
            // exist.
            synchronized (soundPlayers) {
                for (int i = soundPlayers.size() - 1; i >= 0; i--) {
                    SoundPlayer samePlayer = soundPlayers.get(i);
                    if (samePlayer.isStopped() &&
                            samePlayer.getSampleRate() == sound.sampleData.sampleRate &&
                            samePlayer.getChannelCount() == sound.sampleData.channelCount) {
                        player = soundPlayers.remove(i);
                        break;
                    }
                }
                if (player == null && numSoundPlayers < maxSoundPlayers) {
                    player = new SoundPlayer(sound.sampleData.sampleRate, sound.sampleData.channelCount);
                    numSoundPlayers++;
                }
            }
            // No player is available, because every created player is busy or has another format,
            // so the play is dropped.
            if (player == null) {
                return false;
            }
            player.setVolume(volume);
            player.setRate(rate);
            sound.player = player;
            SoundPlayer finalPlayer = player;
            // The callback runs on the player's executor thread once streaming ends, returning the
            // player to the idle pool.
            sound.playbackId = player.play(sound.sampleData.buffer, sound.loop, () -> soundPlayers.add(finalPlayer));
            // A positive stopTime cancels any earlier timer and schedules stop after that many
            // milliseconds.
            if (stopTime > 0) {
                sound.onStop();
                sound.timer = new Timer();
                sound.timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        stop(sound);
                    }
                }, stopTime);
            }
        } else {
            sound.autoplay = true;
        }
        return true;
    }


    public synchronized boolean play(String name, float volume, float rate) {
        return play(name, volume, rate, 0);
    }


    public boolean play(String name, float volume) {
        return play(name, volume, Float.NaN);
    }


    public boolean play(String name) {
        return play(name, Float.NaN, Float.NaN);
    }


    /**
     * Counts as stopped only for a loaded sound that has a player. The player goes back to the
     * pool through its finish callback when its streaming thread exits, not here.
     */
    private synchronized boolean stop(Sound sound) {
        if (sound == null || !sound.loaded) {
            return false;
        }
        sound.onStop();
        if (sound.player != null) {
            sound.player.stop();
            sound.player = null;
            sound.playbackId = 0;
            if (onStopListener != null) {
                onStopListener.onStop(sound);
            }
            return true;
        }
        return false;
    }


    public boolean stop(String name) {
        return stop(sounds.get(name));
    }


    /**
     * True only for looping sounds whose player is not stopped; one-shot sounds do not count.
     */
    public synchronized boolean isAnyPlaying() {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                if (sounds.valueAt(i).isLoopPlaying()) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Starts each sound that is both looping and autoplay. play(Sound, ...) skips any sound whose
     * group bit is off.
     */
    private synchronized void play(byte group) {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                Sound sound = sounds.valueAt(i);
                if (sound.loop && sound.autoplay) {
                    play(sound, Float.NaN, Float.NaN, 0);
                }
            }
        }
    }


    public synchronized void stop(byte group) {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                Sound sound = sounds.valueAt(i);
                if (sound.group == group) {
                    stop(sound);
                }
            }
        }
    }


    public synchronized void stopAll() {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                stop(sounds.valueAt(i));
            }
        }
    }


    /**
     * Pauses players in place. Their streaming threads poll while paused and continue writing
     * after resumeAll.
     */
    public synchronized void pauseAll() {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                Sound sound = sounds.valueAt(i);
                if (sound.player != null) {
                    sound.player.pause();
                }
            }
        }
    }


    public synchronized void resumeAll() {
        synchronized (sounds) {
            for (int i = 0; i < sounds.size(); i++) {
                Sound sound = sounds.valueAt(i);
                if (sound.player != null) {
                    sound.player.resume();
                }
            }
        }
    }


    /**
     * Stops every sound and destroys the players currently in the idle pool, then forgets all
     * sounds and drops the context.
     */
    @Override
    public synchronized void onDestroy() {
        context = null;

        if (initialized) {
            synchronized (sounds) {
                for (int i = 0; i < sounds.size(); i++) {
                    Sound sound = sounds.valueAt(i);
                    sound.onStop();
                    stop(sound);
                }
            }
            synchronized (soundPlayers) {
                for (SoundPlayer soundPlayer : soundPlayers) {
                    soundPlayer.onDestroy();
                }
            }
            soundPlayers.clear();
        }
        sounds.clear();
        initialized = false;
    }


    public synchronized void init() {
        init(false);
    }


    /**
     * Sets initialized before loading, so an addSound made meanwhile loads its own sound. A second
     * call does nothing.
     */
    public synchronized void init(boolean async) {
        if (initialized) {
            return;
        }
        initialized = true;

        Runnable runnable = () -> {
            // Takes the handler lock before the sounds lock, the same order the synchronized
            // methods use, so the async loader and callers keep one lock order.
            synchronized (SoundHandler.this) {
                synchronized (sounds) {
                    for (int i = 0; i < sounds.size(); i++) {
                        load(sounds.valueAt(i));
                    }
                }
            }
        };
        if (async) {
            Executors.newSingleThreadExecutor().execute(runnable);
        } else {
            runnable.run();
        }
    }


    public boolean isInitialized() {
        return initialized;
    }


    @Override
    public SoundHandler copy(SoundHandler source) {
        initialized = source.initialized;
        enabledGroups = source.enabledGroups;
        onStopListener = source.onStopListener;
        soundLoader = source.soundLoader;

        sounds.clear();
        for (int i = 0; i < source.sounds.size(); i++) {
            Sound sound = source.sounds.valueAt(i);
            sounds.put(sound.name, sound.clone());
        }
        return this;
    }


    @Override
    public SoundHandler clone() {
        // The clone uses the same context, so the volume-stream setup in the constructor runs
        // again.
        return new SoundHandler(context).copy(this);
    }

    public interface OnStopListener {
        void onStop(Sound sound);
    }
}
