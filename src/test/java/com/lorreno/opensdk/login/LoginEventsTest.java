/*
 * Checks that LoginListener routes login and disconnect events only to the observer registered for
 * each device id. Observers are registered for CAM1 and CAM10, and two windows play those cameras.
 * Once both report that play began, each observer must hold exactly its own login line. A
 * broadcast for lost network must then give each observer a disconnect. After one observer is
 * removed, a broadcast for restored network must give a new login only to the one still
 * registered. The recorded lists are compared whole, so an extra or misrouted event fails the
 * test.
 */
package com.lorreno.opensdk.login;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.layout;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static com.lorreno.opensdk.SdkTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.LoginListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Login events: LoginListener observers hear the P2P layer's disconnects and login
 * results for their own device. RunnableRest registers its connectivity receiver when it is first
 * loaded, in this class's only test, so the broadcasts below reach it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginEventsTest {

    /**
     * CAM1 is a prefix of CAM10. An observer matched by prefix rather than by equality would hear
     * the other device's events and fail the whole-list checks.
     */
    private static final String TABLE = """
            {"tokens": ["login-token"],
             "devices": [{"id": "CAM1", "user": "admin", "password": "pass-1", "ability": "HSEncrypt",
                          "platform": 3, "encryptMode": 1, "port": 37777, "rtspPort": 554, "p2p": true},
                         {"id": "CAM10", "user": "admin", "password": "pass-10", "ability": "HSEncrypt",
                          "platform": 3, "encryptMode": 1, "port": 37777, "rtspPort": 554, "p2p": true}]}
            """;

    static class Observer implements LoginListener.ILoginObserver {
        /**
         * The list is copy-on-write because callbacks may arrive on SDK threads while the test
         * thread reads it in assertEquals.
         */
        final List<String> heard = new CopyOnWriteArrayList<>();

        @Override
        public void onDisconnect(String deviceId) {
            heard.add("disconnect " + deviceId);
        }

        @Override
        public void onLoginResult2(int errorCode, String deviceId, int status) {
            // Recorded as errorCode/status, so a successful CAM1 login reads "login CAM1 0/1" in
            // the expectations.
            heard.add("login " + deviceId + " " + errorCode + "/" + status);
        }
    }

    /**
     * Simulates a connectivity change. It builds a Wi-Fi NetworkInfo in the connected or
     * disconnected state, broadcasts it under the "networkInfo" extra, then idles the main looper
     * so the receiver has run before this returns. That is why the assertions right after each
     * call need no await.
     */
    private static void network(boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void observersHearTheirOwnDeviceUntilRemoved() {
        useTable(TABLE);
        Observer one = new Observer();
        Observer ten = new Observer();
        LoginListener.getInstance().addObserver(one, "CAM1");
        LoginListener.getInstance().addObserver(ten, "CAM10");

        Events events1 = new Events();
        Events events10 = new Events();
        LCOpenSDK_PlayWindow window1 = window(layout(), events1);
        LCOpenSDK_PlayWindow window10 = window(layout(), events10);
        window1.playRtspReal("login-token", "CAM1", "pass-1", 0, 0, false);
        window10.playRtspReal("login-token", "CAM10", "pass-10", 0, 0, false);
        // Each observer's first login line comes from its window's play, so both windows must
        // report began before the lists are checked.
        await(() -> events1.has("began 0") && events10.has("began 0"));
        assertEquals(Arrays.asList("login CAM1 0/1"), one.heard);
        assertEquals(Arrays.asList("login CAM10 0/1"), ten.heard);

        network(false);
        assertEquals(Arrays.asList("login CAM1 0/1", "disconnect CAM1"), one.heard);
        assertEquals(Arrays.asList("login CAM10 0/1", "disconnect CAM10"), ten.heard);

        // After removal, ten must keep its two lines while one gains a second login on reconnect.
        LoginListener.getInstance().removeObserver(ten);
        network(true);
        assertEquals(Arrays.asList("login CAM1 0/1", "disconnect CAM1", "login CAM1 0/1"), one.heard);
        assertEquals(Arrays.asList("login CAM10 0/1", "disconnect CAM10"), ten.heard);
    }
}
