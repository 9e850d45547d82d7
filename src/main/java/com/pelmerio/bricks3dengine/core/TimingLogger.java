/*
 * Times code through shared static state: start or startNS records the start on the millisecond or
 * nanosecond clock, and print reports the time since then. After setCounter(k), the next k prints
 * only store their times. The print after those prints their integer average and resets the
 * counter to -1.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.ArrayList;

public abstract class TimingLogger {
    private static long startTime;
    private static boolean timeInNanos;
    private static byte counter = -1;

    private static final ArrayList<Long> totalTimes = new ArrayList<>(0);

    public static void setCounter(int count) {
        // Counts above 127 wrap in the byte cast.
        counter = (byte) count;
        totalTimes.clear();
    }

    public static byte getCounter() {
        return counter;
    }

    public static void start() {
        startTime = System.currentTimeMillis();
        timeInNanos = false;
    }

    public static void startNS() {
        startTime = System.nanoTime();
        timeInNanos = true;
    }

    public static void print() {
        long endTime = timeInNanos ? System.nanoTime() : System.currentTimeMillis();
        long time = endTime - startTime;
        if (counter > 0) {
            totalTimes.add(time);
            counter--;
            return;
        } else if (!totalTimes.isEmpty()) {
            long totalTime = 0;
            for (byte i = 0; i < totalTimes.size(); i++) {
                totalTime += totalTimes.get(i);
            }
            time = totalTime / totalTimes.size();
            totalTimes.clear();
            counter = -1;
        }
        System.out.println(time + " " + (timeInNanos ? "ns" : "ms"));
    }
}
