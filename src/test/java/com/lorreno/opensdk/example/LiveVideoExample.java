/*
 * Runs the live-video flow end to end under Robolectric. It writes a one-camera JSON table to a
 * temp file, loads it into DeviceTable and points SdkInfo at the address PlatformServer.start
 * returns. It then builds an activity with a FrameLayout, attaches an LCOpenSDK_PlayWindow and its
 * listener, and calls playRtspReal. The main looper is pumped until the listener flags that play
 * began or ten seconds pass; the test then prints whether the window's stream is playing and stops
 * and uninitialises the window. Nothing is asserted: the output is the printed listener events.
 */
package com.lorreno.opensdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import com.lorreno.opensdk.data.SdkInfo;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.standin.DeviceTable;
import com.lorreno.standin.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The README example: an app shows live video of one camera in a window. Here the platform and
 * the camera are the stand-ins in stubs/; the run prints what the window's listener hears.
 * Run it with: mvn -B test -Dtest=LiveVideoExample
 */
@RunWith(RobolectricTestRunner.class)
public class LiveVideoExample {

    /**
     * The token and device id here must match the first two arguments of playRtspReal below, and
     * the password must match its third.
     */
    private static final String DEVICES = "{\"tokens\": [\"demo-token\"], \"devices\": [{\"id\": \"CAM001\","
            + " \"user\": \"admin\", \"password\": \"cam-pass\", \"ability\": \"HSEncrypt\", \"platform\": 3,"
            + " \"encryptMode\": 1, \"port\": 37777, \"rtspPort\": 554, \"catalog\": \"IPC\", \"p2p\": true}]}";

    @Test
    public void showLiveVideo() throws Exception {
        // The stand-ins: a camera table and the platform on this machine.
        File table = File.createTempFile("devices", ".json");
        Files.write(table.toPath(), DEVICES.getBytes(StandardCharsets.UTF_8));
        // Both setup steps come before the window is built, so the play call finds the device
        // table and the endpoint already in place.
        DeviceTable.load(table.getPath());
        SdkInfo.getInstance().setEndpoint(PlatformServer.start());

        // What an app writes: a window in its layout, a listener, and a play call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);

        // This is a one-element array because the anonymous listener can only capture effectively
        // final locals. Its element is the flag the wait loop below reads.
        final boolean[] began = {false};
        LCOpenSDK_PlayWindow window = new LCOpenSDK_PlayWindow();
        window.initPlayWindow(activity, layout, 0, false);
        window.setWindowListener(new LCOpenSDK_EventListener() {
            @Override
            public void onPlayBegan(int index) {
                System.out.println("window " + index + ": live video began");
                began[0] = true;
            }

            @Override
            public void onPlayerResult(int index, String code, int type) {
                System.out.println("window " + index + ": player result " + code + " (type " + type + ")");
            }
        });
        window.playRtspReal("demo-token", "CAM001", "cam-pass", 0, 0, false);

        // The wait lasts at most ten seconds (10000 ms). Each pass runs the tasks queued on
        // Robolectric's paused main looper, which would otherwise hold posted callbacks, then
        // sleeps 20 ms so background work can progress. If play never begins, the loop still ends
        // and the print shows the state.
        long end = System.currentTimeMillis() + 10000;
        while (!began[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("playing: " + window.getPlayWindow().isStreamPlayed());

        // The stream is stopped before the window is uninitialised, the reverse of the setup
        // order.
        window.stopRtspReal(true);
        window.uninitPlayWindow();
    }
}
