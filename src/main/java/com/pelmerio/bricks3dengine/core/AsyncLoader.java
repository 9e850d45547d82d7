/*
 * Runs a background load on a new single-thread executor and hands its result back on the main
 * looper. load calls onPreLoad on the caller's thread, onLoad on the worker and onPostLoad on the
 * main thread, and both interrupt and a repeated load cancel the run in progress. Each run
 * captures its own executor, so a finished or failed older run cannot clear or report into a newer
 * one. The static variant runs an OnLoadListener through the same three steps, without
 * cancellation.
 */
package com.pelmerio.bricks3dengine.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class AsyncLoader<Params, Result> {
    private boolean interrupted;

    private ExecutorService executor;

    public AsyncLoader() {
        this.interrupted = false;
    }

    public synchronized boolean isInterrupted() {
        return interrupted;
    }

    /**
     * shutdownNow interrupts the worker's thread, and setting the flag makes any pending result be
     * dropped.
     */
    public synchronized void interrupt() {
        interrupted = true;
        if (executor != null) {
            if (!executor.isShutdown()) {
                executor.shutdownNow();
            }
            executor = null;
        }
    }

    @SafeVarargs
    public final void load(Params... params) {
        if (executor != null) {
            interrupt();
        }

        // The flag is reset after interrupt() so the new run is not treated as cancelled.
        interrupted = false;
        final ExecutorService current = Executors.newSingleThreadExecutor();
        executor = current;
        final Handler handler = new Handler(Looper.getMainLooper());

        onPreLoad();
        executor.execute(() -> {
            try {
                if (!isInterrupted()) {
                    Result result = onLoad(params);
                    handler.post(() -> {
                        // Only the run that still owns the executor may report or clear it, and it
                        // reports only if nothing interrupted it in the meantime.
                        if (executor == current) {
                            if (!isInterrupted()) {
                                onPostLoad(result);
                            }
                            executor = null;
                        }
                    });
                }
                else if (executor == current) executor = null;
            }
            catch (Exception e) {
                // A failure marks the run interrupted and releases the executor before the
                // exception propagates on the worker thread.
                if (executor == current) {
                    interrupted = true;
                    executor = null;
                }
                throw e;
            }
        });
    }

    public void onPreLoad() {

    }

    public abstract Result onLoad(Params... params);

    public void onPostLoad(Result result) {

    }

    /**
     * Nothing is kept to cancel this run, and onPostLoad is posted whenever onLoad returns
     * normally.
     */
    public static void load(OnLoadListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());

        listener.onPreLoad();
        executor.execute(() -> {
            listener.onLoad();
            handler.post(listener::onPostLoad);
        });
    }

    public interface OnLoadListener {

        void onPreLoad();

        void onLoad();

        void onPostLoad();
    }
}
