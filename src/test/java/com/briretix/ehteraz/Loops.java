/*
 * Provides bounded waits on the background loops. It finds a loop's thread by scanning every
 * thread's stack for the loop's nested classes, and treats a thread sleeping without a pending
 * interrupt as one that has ended its pass. await instead polls any condition while pumping the
 * main looper, because the loops may post work there. Every wait makes at most 400 tries 50 ms
 * apart, about 20 s.
 */
package com.briretix.ehteraz;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper for the loops of Threads/: bounded waits on a loop's pass. A loop sleeps after each
 * pass, and an interrupt only cuts that sleep short, so nextPass runs one more pass at once.
 */
final class Loops {
    private Loops() {
    }

    /** Waits up to 20 s, idling the main looper, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // 400 tries × 50 ms gives 20 s; the looper is idled on each try, since results may depend
        // on main-thread callbacks.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Checks once more after the last try, so a condition met during the final sleep still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The thread running a loop of the given class (its anonymous Runnable), or null. */
    static Thread thread(Class<?> loop) {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : e.getValue()) {
                // Matches only nested or anonymous classes such as Name$1; the first matching
                // thread in map order is returned.
                if (f.getClassName().startsWith(loop.getName() + "$")) return e.getKey();
            }
        }
        return null;
    }

    private static boolean asleep(Thread t) {
        // A null thread counts as not asleep, so awaitPass keeps polling until the loop's thread
        // exists.
        StackTraceElement[] s = t == null ? new StackTraceElement[0] : t.getStackTrace();
        // The top frame must be a sleep method in TIMED_WAITING with no interrupt pending; a
        // pending interrupt set by nextPass means the pass has not run yet.
        return s.length > 0 && s[0].getMethodName().startsWith("sleep")
                && t.getState() == Thread.State.TIMED_WAITING && !t.isInterrupted();
    }

    /** Waits until the loop has ended a pass and sleeps (seen twice, 50 ms apart). */
    static void awaitPass(Class<?> loop) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            // A second look 50 ms later must agree before the pass counts as ended.
            if (asleep(thread(loop))) {
                Thread.sleep(50);
                if (asleep(thread(loop))) return;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Wakes the sleeping loop and waits until its next pass has ended. */
    static void nextPass(Class<?> loop) throws InterruptedException {
        // Throws NullPointerException if no thread of this loop exists, so call it only after
        // awaitPass has seen the loop.
        thread(loop).interrupt();
        // Waking, the thread clears its interrupt before it leaves the old sleep: let it leave.
        Thread.sleep(300);
        awaitPass(loop);
    }
}
