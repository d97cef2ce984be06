/*
 * Test helpers on Robolectric. useTable writes JSON to a temp file for DeviceTable.load and points
 * SdkInfo at a freshly started PlatformServer, so it must run before windows open for their
 * requests to reach it. window builds a play window and keeps it reachable. await and settle drive
 * the main looper by hand, so callbacks posted to the main thread run only inside them. Events
 * records each callback as a string that tests match exactly or by prefix.
 */
package com.lorreno.opensdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.lorreno.opensdk.data.SdkInfo;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.standin.DeviceTable;
import com.lorreno.standin.PlatformServer;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: a device table written by the test, the platform stand-in, a window as an
 * app builds it, a listener that writes down what it hears, and waiting while the main looper runs.
 */
public final class SdkTestSupport {

    /**
     * The SDK holds windows weakly: like an app, the tests keep every window they open.
     */
    private static final List<LCOpenSDK_PlayWindow> WINDOWS = new CopyOnWriteArrayList<>();

    private SdkTestSupport() {
    }

    /**
     * Loads the table (JSON text) into the stand-ins and points the SDK at the platform stand-in.
     */
    public static void useTable(String json) {
        try {
            // A new temp file on every call, so tables from different tests never share a path;
            // deleteOnExit removes it when the JVM ends.
            File file = File.createTempFile("devices", ".json");
            file.deleteOnExit();
            Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
            DeviceTable.load(file.getPath());
        } catch (IOException e) {
            // A write failure becomes an unchecked exception, so the test fails with the
            // IOException as its cause.
            throw new IllegalStateException(e);
        }
        // PlatformServer.start runs again on every useTable call, and the endpoint it returns is
        // where the SDK sends its requests from then on.
        SdkInfo.getInstance().setEndpoint(PlatformServer.start());
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(BooleanSupplier condition) {
        // Wall-clock deadline; the condition is tested before the first idle, so one that already
        // holds skips the loop entirely.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of hanging once ten seconds pass without the condition.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs what is queued on the main looper, then sleeps 10 ms so other threads can make
            // progress and post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle delivers anything posted after the condition turned true, so follow-up
        // callbacks have run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper for a while, for checking that something does not happen.
     */
    public static void settle(long millis) {
        // No condition and no failure: it only keeps the looper running, so settle(500) gives
        // about 50 idle passes, after which the test checks that nothing was heard.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A window in a fresh layout, with the listener set, as an app sets one up.
     */
    public static LCOpenSDK_PlayWindow window(FrameLayout layout, LCOpenSDK_EventListener listener) {
        // Index 0, for tests with a single window.
        return window(layout, listener, 0);
    }

    public static LCOpenSDK_PlayWindow window(FrameLayout layout, LCOpenSDK_EventListener listener, int index) {
        LCOpenSDK_PlayWindow window = new LCOpenSDK_PlayWindow();
        window.initPlayWindow(layout.getContext(), layout, index, false);
        window.setWindowListener(listener);
        // Nothing removes windows from WINDOWS, so each one stays reachable until the JVM ends.
        WINDOWS.add(window);
        return window;
    }

    public static FrameLayout layout() {
        // A new layout on the Robolectric application context each call, so windows never share a
        // parent.
        return new FrameLayout(RuntimeEnvironment.getApplication());
    }

    /**
     * The stand-ins' notes that start with the prefix, oldest first.
     */
    public static List<String> notes(String prefix) {
        // Plain startsWith match, so the prefix must include any separator it needs; no match
        // gives an empty list.
        List<String> found = new ArrayList<>();
        for (String note : DeviceTable.notes()) {
            if (note.startsWith(prefix)) {
                found.add(note);
            }
        }
        return found;
    }

    /**
     * Writes down each player callback and gesture as text, e.g. "began 0", "result 0 7/0".
     */
    public static class Events extends LCOpenSDK_EventListener {
        /**
         * A CopyOnWriteArrayList, so callbacks can add entries from another thread while the test
         * thread iterates.
         */
        public final List<String> heard = new CopyOnWriteArrayList<>();

        /**
         * Exact match only: has("began 0") is true for window 0's play start and false for window
         * 1's.
         */
        public boolean has(String event) {
            return heard.contains(event);
        }

        /**
         * For events whose detail changes: hasPrefix("zooming 0 ") matches every zoom step of
         * window 0.
         */
        public boolean hasPrefix(String prefix) {
            for (String event : heard) {
                if (event.startsWith(prefix)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onPlayerResult(int index, String code, int type) {
            // Code and type are joined by a slash: code "0" and type 1 on window 2 give "result 2
            // 0/1".
            heard.add("result " + index + " " + code + "/" + type);
        }

        @Override
        public void onPlayBegan(int index) {
            heard.add("began " + index);
        }

        @Override
        public void onRecordStop(int index, int code) {
            heard.add("recordStop " + index + " " + code);
        }

        @Override
        public void onStreamCallback(int index, byte[] buffer, int dataLength) {
            // Only the length is recorded, not the bytes.
            heard.add("stream " + index + " " + dataLength);
        }

        @Override
        public void onPlayFinished(int index) {
            heard.add("finished " + index);
        }

        @Override
        public void onBadFile(int index) {
            heard.add("badFile " + index);
        }

        @Override
        public void onZoomBegin(int index) {
            heard.add("zoomBegin " + index);
        }

        @Override
        public void onZooming(int index, float dScale) {
            // The ratio prints in Java's float form, so a step of 1.5 on window 0 gives "zooming 0
            // 1.5".
            heard.add("zooming " + index + " " + dScale);
        }

        @Override
        public void onZoomEnd(int index) {
            heard.add("zoomEnd " + index);
        }

        @Override
        public void onTranslateBegin(int index) {
            heard.add("moveBegin " + index);
        }

        @Override
        public void onTranslating(int index, float dx, float dy) {
            // dx and dy are joined by a comma with no space: "moving 0 3.0,-4.0".
            heard.add("moving " + index + " " + dx + "," + dy);
        }

        @Override
        public void onTranslateEnd(int index) {
            heard.add("moveEnd " + index);
        }
    }
}
