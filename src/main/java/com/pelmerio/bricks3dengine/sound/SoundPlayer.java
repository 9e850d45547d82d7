/*
 * Plays 16-bit PCM sample arrays through one streaming AudioTrack fixed to a sample rate and
 * channel count. play starts the track and hands the writing to a single background thread. That
 * thread pushes chunks until the data ends, the track stops or a newer playback id replaces it,
 * looping if asked, then runs the caller's finish callback. stop, pause and resume act on the
 * track directly, and the writer thread polls the track state.
 */
package com.pelmerio.bricks3dengine.sound;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.math.Mathf;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoundPlayer implements EventListeners.OnDestroyListener {

    private final int sampleRate;
    private final byte channelCount;
    private final AudioTrack audioTrack;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final int minBufferSize;

    /**
     * Shared by all players, so the ids returned by play differ across players. Counting starts at
     * 1, and 0 means no playback.
     */
    private static int globalPlaybackId = 0;
    private int currentPlaybackId = 0;
    /**
     * Index into the sample array, counted in shorts rather than frames.
     */
    private int position = 0;


    public SoundPlayer(int sampleRate, int channelCount) {
        this.sampleRate = sampleRate;
        this.channelCount = (byte) channelCount;
        int channels = channelCount <= 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT);
        // Below API 26 the legacy stream-type constructor is used. Newer levels use the builder
        // with game usage and low-latency mode. Both use the minimum buffer size.
        if (Build.VERSION.SDK_INT < 26) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
        } else {
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).build();
            AudioFormat audioFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate).setChannelMask(channels).build();
            audioTrack = new AudioTrack.Builder().setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).setAudioAttributes(audioAttributes).setAudioFormat(audioFormat).setBufferSizeInBytes(minBufferSize).build();
        }
    }


    public int getSampleRate() {
        return sampleRate;
    }


    public int getChannelCount() {
        return channelCount;
    }


    public boolean isPlaying() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }


    public boolean isPaused() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }


    public boolean isStopped() {
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
    }


    public int getPosition() {
        return position;
    }


    public void setVolume(float volume) {
        audioTrack.setVolume(volume);
    }


    public void setRate(float rate) {
        // The rate multiplies the native sample rate: 1.5 at 44100 Hz sets 66150 Hz.
        audioTrack.setPlaybackRate(Mathf.round(rate * (float) sampleRate));
    }


    public long getDurationMillis(short[] buffer) {
        // The float holds the frame count (length divided by channel count). For example, 88200
        // shorts in stereo give 44100 frames, which at 44100 Hz gives 1000 ms.
        float lengthInSeconds = buffer.length * 2f / ((float) this.channelCount * 2);

        return ((long) lengthInSeconds) * 1000 / sampleRate;
    }


    public long getPositionMillis() {
        // Converts the short index to frames, then to milliseconds: position 88200 in stereo at
        // 44100 Hz gives 1000.
        return position / channelCount * 1000L / sampleRate;
    }


    public synchronized int play(final short[] buffer, final boolean loop, final Runnable onFinished) {

        // When the track is already playing, returns 0 and starts nothing.
        if (isPlaying()) {
            return 0;
        }

        int playbackId = ++globalPlaybackId;
        currentPlaybackId = playbackId;

        audioTrack.play();
        executor.execute(() -> {
            // Streams the buffer to the track on the executor thread.

            do {
                position = 0;
                // A pass ends when the data is fully written, the track is stopped, or a later
                // play or stop has changed currentPlaybackId.
                while (position < buffer.length &&
                        !isStopped() &&
                        playbackId == currentPlaybackId) {
                    // While paused, sleeps about 16 ms per check instead of writing.
                    if (isPaused()) {
                        Thread.yield();
                        try {
                            Thread.sleep(16);
                        } catch (InterruptedException ignored) {
                        }
                    } else {
                        // Writes at most minBufferSize elements per call and advances position by
                        // the count write reports.
                        position += audioTrack.write(buffer, position, Math.min(minBufferSize, buffer.length - position));
                    }
                }
            }
            while (loop && !isStopped() && playbackId == currentPlaybackId);
            position = 0;
            synchronized (SoundPlayer.this) {
                // Stops the track only if this playback is still current, so a newer play on the
                // same player is not cut off.
                if (playbackId == currentPlaybackId) {
                    audioTrack.stop();
                }
            }
            // Runs on the executor thread whether the playback finished, was stopped or was
            // superseded.
            if (onFinished != null) {
                onFinished.run();
            }
        });
        return playbackId;
    }


    public synchronized void stop() {
        position = 0;
        // Resetting the id makes the writer thread leave its loops, and flush discards queued
        // data.
        currentPlaybackId = 0;
        audioTrack.stop();
        audioTrack.flush();
    }


    public synchronized void pause() {
        if (isPlaying()) {
            audioTrack.pause();
        }
    }


    public synchronized void resume() {
        if (isPaused()) {
            audioTrack.play();
        }
    }


    public int getMinBufferSize() {
        return minBufferSize;
    }


    @Override
    public void onDestroy() {
        // Releases the native track; the player must not be used afterwards.
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.release();
    }
}
