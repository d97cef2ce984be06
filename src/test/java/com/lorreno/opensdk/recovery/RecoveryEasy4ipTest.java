/*
 * Plays live video from a platform-1 device and checks three things: the player was asked to play
 * once, a session id is in its parameters, and no result reached the listener. It then broadcasts
 * a lost Wi-Fi connection and waits for the listener to hear "result 0 4/99". After a settle
 * period there must be no second play and only two events in all.
 */
package com.lorreno.opensdk.recovery;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.layout;
import static com.lorreno.opensdk.SdkTestSupport.notes;
import static com.lorreno.opensdk.SdkTestSupport.settle;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static com.lorreno.opensdk.SdkTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Platform family 0/1: the listener proxy replays a live stream over the device-SDK session, and
 * a P2P disconnect of that device reaches the listener as "4". One method only: RunnableRest
 * registers its connectivity receiver once, on the application of the first test in the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryEasy4ipTest {

    /**
     * The device has platform 1 and p2p true, the family this test is about.
     */
    private static final String TABLE = """
            {"tokens": ["T9E"], "devices": [{"id": "E4IP1", "user": "admin", "password": "pw",
              "ability": "HSEncrypt", "platform": 1, "encryptMode": 1, "port": 37777, "p2p": true}]}
            """;

    @Test
    public void replaysOverSessionThenReportsDisconnect() {
        useTable(TABLE);
        Events events = new Events();
        LCOpenSDK_PlayWindow window = window(layout(), events);
        window.playRtspReal("T9E", "E4IP1", "pw", 0, 1, false);
        await(() -> events.has("began 0"));
        // notes("play ") holds the player's play requests, so a size of one means no retry has
        // happened so far.
        assertEquals(1, notes("play ").size());
        assertTrue(notes("play ").get(0).contains("\"sessionId\""));
        assertFalse(events.hasPrefix("result"));

        // The network goes: P2P reports the device disconnected, the listener hears "4" and no
        // replay follows.
        Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(lost);
        await(() -> events.has("result 0 4/99"));
        // The 300 ms settle gives a replay time to appear if one were started, so the counts below
        // show there was none.
        settle(300);
        assertEquals(1, notes("play ").size());
        // The two events are the began line and the disconnect result.
        assertEquals(2, events.heard.size());
    }
}
