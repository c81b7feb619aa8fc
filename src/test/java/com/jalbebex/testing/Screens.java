package com.jalbebex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the main looper, as the device would between frames, until a screen reaches a state. */
public final class Screens {

    private Screens() {
    }

    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        // A 20-second wall-clock cap on the whole wait.
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            // Advances the looper's clock by 50 ms and runs whatever comes due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            // Gives background threads real time to post work before the next check.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting until " + what);
    }

    /** Lets queued UI work run. */
    public static void settle() {
        // Runs main-looper tasks due within the next 500 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
