/*
 * Checks Wi-Fi SoftAP set-up through the static LCOpenSDK_SoftAPConfig.startSoftAPConfig. Each
 * set-up joins the device to the named network in the device table. It then sends one message to a
 * main-looper handler, recorded as "what arg1", and queues a SoftAP report in
 * RunnableRest.ReportDataList, which reports() reads by reflection. A cancel made while a set-up
 * runs drops that set-up's message and report, but the network join still happens. The tests use
 * different device ids so reports left from earlier set-ups are not counted.
 */
package com.lorreno.opensdk.device;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorreno.opensdk.SdkTestSupport;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.opensdk.softap.LCOpenSDK_SoftAPConfig;
import com.lorreno.standin.DeviceTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Wi-Fi set-up. */
@RunWith(RobolectricTestRunner.class)
public class SoftAPConfigTest {

    /**
     * A copy-on-write list, so await can read it while the handler adds to it.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // For example MSG_WHAT followed by " 0" for a set-up that succeeded.
            messages.add(msg.what + " " + msg.arg1);
        }
    };

    @Test
    public void setUpJoinsTheDeviceToTheWifiTellsTheHandlerAndIsReported() throws Exception {
        SdkTestSupport.useTable("""
                {"tokens": ["T"], "devices": [{"id": "WIFI1", "user": "admin", "password": "dev-pw"}]}
                """);
        LCOpenSDK_SoftAPConfig.startSoftAPConfig("home", "wifi-pw", "WIFI1", "dev-pw", false, handler, 30);
        // arg1 is 0 on success, and the device's table entry now names network "home".
        SdkTestSupport.await(() -> messages.size() == 1);
        assertEquals(LCOpenSDK_SoftAPConfig.MSG_WHAT + " 0", messages.get(0));
        assertEquals("home", DeviceTable.device("WIFI1").optString("wifi"));
        // Exactly one report for this device, with code Success.
        assertEquals(1, reports("\"did\":\"WIFI1\"", "\"code\":\"Success\""));

        // An unknown device: the stand-in's error code 2.
        LCOpenSDK_SoftAPConfig.startSoftAPConfig("home", "wifi-pw", "NOBODY", "dev-pw", false, handler, 30);
        SdkTestSupport.await(() -> messages.size() == 2);
        // The failure code travels both as arg1 and as the report's code string.
        assertEquals(LCOpenSDK_SoftAPConfig.MSG_WHAT + " 2", messages.get(1));
        assertEquals(1, reports("\"did\":\"NOBODY\"", "\"code\":\"2\""));
    }

    /** The set-up waits for the device table while the test holds it, so the cancel comes during it. */
    @Test
    public void aCancelSilencesTheSetUpGoingOnAndALaterOneReportsAgain() throws Exception {
        SdkTestSupport.useTable("""
                {"tokens": ["T"], "devices": [{"id": "WIFI2", "user": "admin", "password": "dev-pw"}]}
                """);
        // Holding DeviceTable's class lock stops the set-up where it waits for the table, so
        // cancel is sure to land while that set-up is running.
        synchronized (DeviceTable.class) {
            LCOpenSDK_SoftAPConfig.startSoftAPConfig("cafe", "wifi-pw", "WIFI2", "dev-pw", false, handler, 30);
            LCOpenSDK_SoftAPConfig.cancel();
        }
        // The device still joins the network after the cancel. settle then gives a late message or
        // report time to appear before checking that none did.
        SdkTestSupport.await(() -> "cafe".equals(DeviceTable.device("WIFI2").optString("wifi")));
        SdkTestSupport.settle(300);
        assertEquals(List.of(), messages);
        assertEquals(0, reports("\"did\":\"WIFI2\""));

        // A set-up started after the cancel reports as usual, so a cancel does not silence later
        // set-ups.
        LCOpenSDK_SoftAPConfig.startSoftAPConfig("home", "wifi-pw", "WIFI2", "dev-pw", false, handler, 30);
        SdkTestSupport.await(() -> messages.size() == 1);
        assertEquals(1, reports("\"did\":\"WIFI2\"", "\"code\":\"Success\""));
    }

    /** How many SoftAP report entries waiting in RunnableRest.ReportDataList have all the parts. */
    @SuppressWarnings("unchecked")
    private static long reports(String... parts) throws Exception {
        // The list is private, so reflection reads it; it is copied before streaming because
        // set-ups may still be adding to it.
        Field data = RunnableRest.ReportDataList.class.getDeclaredField("data");
        data.setAccessible(true);
        return new ArrayList<>((List<String>) data.get(RunnableRest.ReportDataList.getInstance())).stream()
                .filter(r -> r.contains("\"configMode\":\"SoftAP\"") && List.of(parts).stream().allMatch(r::contains))
                .count();
    }
}
