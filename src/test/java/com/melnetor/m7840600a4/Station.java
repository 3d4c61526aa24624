/*
 * Test helper shared by both test classes. It runs the station server in a separate JVM, once per
 * test run, and reads PlayerService's notification. advance idles the main looper for the given
 * time, then each live background looper, with settle before and after so the app's own threads
 * have parked. waitUntil polls a condition every 20 ms for up to 15 seconds, running the main
 * looper between polls.
 */
package com.melnetor.m7840600a4;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.net.Socket;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the station stand-in (stubs/StationServer.java) on the settings' port, with tracks long
 * enough that none changes during a test, and moves the app's clock and threads on.
 */
class Station {
    static final int PORT = 8571;
    /** The colours of stubs/logo.png and stubs/artwork.png. */
    static final int LOGO_COLOUR = 0xff6a1b9a;
    static final int ARTWORK_COLOUR = 0xff00897b;
    private static Process process;

    static synchronized void start() throws Exception {
        // Later calls reuse the running server, so all tests share one process.
        if (process != null) {
            return;
        }
        String java = System.getProperty("java.home") + "/bin/java";
        // The JDK launches the server's single .java source file directly; its output is discarded
        // while its errors show in the test log.
        process = new ProcessBuilder(java, "stubs/StationServer.java", String.valueOf(PORT), "3600")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // The hook kills the server when the test JVM exits, since nothing else stops it between
        // tests.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Ready once a TCP connection succeeds; try-with-resources closes the probe socket at
        // once.
        waitUntil(() -> {
            try (Socket socket = new Socket("localhost", PORT)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    static synchronized void stop() throws Exception {
        if (process != null) {
            process.destroy();
            // waitFor makes sure the process has exited before the caller goes on with the station
            // down.
            process.waitFor();
            process = null;
        }
    }

    /** PlayerService's one notification. */
    static Notification notification() {
        Context app = RuntimeEnvironment.getApplication();
        // 1337 is the id PlayerService's notification is posted under; the result is null when it
        // is not shown.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1337);
    }

    /**
     * Moves the clock on, then lets the main looper and every background looper (the updater
     * thread, ReconnectThread) run what is due.
     */
    static void advance(long millis) throws Exception {
        // Settling first lets work started by the last call park before the clock moves.
        settle();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only loopers whose threads still run are idled.
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                try {
                    shadowOf(looper).idle();
                } catch (IllegalStateException e) {
                    // A looper that has quit refuses this while its thread ends.
                    looper.getThread().join(1000);
                    if (looper.getThread().isAlive()) {
                        throw e;
                    }
                }
            }
        }
        // What the background loopers just ran may have posted to the main looper, which the final
        // idle handles.
        settle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's own threads have finished or wait in their loopers. */
    static void settle() throws Exception {
        waitUntil(() -> {
            // Only threads of the app's own Thread subclasses count; plain pool and HTTP threads
            // are not waited for.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getClass().getName().startsWith("com.melnetor.")
                        && thread.getState() != Thread.State.WAITING && thread.getState() != Thread.State.TIMED_WAITING) {
                    return false;
                }
            }
            return true;
        }, false);
    }

    /** Waits for work on plain threads (HTTP fetches), running the main looper meanwhile. */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        waitUntil(condition, true);
    }

    private static void waitUntil(Callable<Boolean> condition, boolean runMainLooper) throws Exception {
        // Fails with an AssertionError after 15 seconds, so a hung fetch fails the test instead of
        // stalling it.
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            if (runMainLooper) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }
}
