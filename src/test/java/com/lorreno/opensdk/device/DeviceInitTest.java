/*
 * Checks LAN set-up through the shared LCOpenSDK_DeviceInit instance against a three-device table
 * that is reloaded before every test. A search finds an uninitialised device by serial, initDevice
 * or initDeviceByIP sets its password, and checkPwdValidity logs in with that password. Searches
 * block, so inThread runs them on a thread of their own. Each time that thread parks, inThread
 * either stops the search or moves the Robolectric clock past the 500 ms timeout of the Ex form.
 * The tests also cover how empty input, unknown devices and device SDK errors come back as return
 * codes.
 */
package com.lorreno.opensdk.device;

import static org.junit.Assert.*;

import com.company.NetSDK.INetSDK;
import com.lorreno.opensdk.SdkTestSupport;
import com.lorreno.opensdk.media.DeviceInitInfo;
import com.lorreno.standin.DeviceTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** LAN set-up. A round of the two loop-form searches takes 5 s. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInitTest {

    /**
     * These must equal the "mac" strings of LAN1 and LAN2 in the table, or the init and check
     * calls name a device the table does not have.
     */
    private static final String MAC1 = "3c:ef:8c:00:00:01";
    private static final String MAC2 = "3c:ef:8c:00:00:02";
    private static final String IP2 = "192.168.1.21";

    /**
     * One instance for the whole class; the only state reset between tests is the device table.
     */
    private final LCOpenSDK_DeviceInit init = LCOpenSDK_DeviceInit.getInstance();

    @Before
    public void table() {
        // Every device starts with initStatus 1. LAN10's serial begins with "LAN1", so the LAN1
        // searches below are checked while a near-match is present.
        SdkTestSupport.useTable("""
                {"tokens": ["T"], "devices": [
                 {"id": "LAN1", "user": "admin", "port": 37777, "ip": "192.168.1.20",
                  "mac": "3c:ef:8c:00:00:01", "initStatus": 1},
                 {"id": "LAN2", "user": "admin", "port": 37778, "ip": "192.168.1.21",
                  "mac": "3c:ef:8c:00:00:02", "initStatus": 1},
                 {"id": "LAN10", "user": "admin", "port": 37779, "ip": "192.168.1.22",
                  "mac": "3c:ef:8c:00:00:10", "initStatus": 1}]}
                """);
    }

    @Test
    public void searchFindsTheDeviceThenInitSetsThePasswordItChecks() throws Exception {
        // This form runs on the test thread with no stop or clock move, so it returns as soon as
        // it finds the device; mStatus 1 comes from the table's initStatus.
        DeviceInitInfo found = init.searchDeviceInitInfo1("LAN1", 4000);
        assertEquals(1, found.mStatus);
        assertEquals(MAC1, found.mMac);
        assertEquals("192.168.1.20", found.mIp);
        assertEquals(37777, found.mPort);

        // Zero is success, and the same password then passes checkPwdValidity at the device's own
        // ip and port.
        assertEquals(0, init.initDevice(MAC1, "Secret-1"));
        assertEquals(0, init.checkPwdValidity(MAC1, "192.168.1.20", 37777, "Secret-1"));
        // The check logs in and logs out again, which leaves exactly one logout note, for LAN1.
        assertEquals(List.of("logout LAN1"), SdkTestSupport.notes("logout "));
        // After init the Ex search reports status 2 where the table gave 1, so initialising
        // changes what a search sees.
        assertEquals(2, searchEx("LAN1").mStatus);
    }

    @Test
    public void searchesStopEarlyAndReportNothingForUnknownOrEmptySerials() throws Exception {
        // The loop form is given 14000 ms, and inThread stops it at its first wait. A round takes
        // 5 s, so finishing in under 9000 ms shows it ended after its round instead of running out
        // its time.
        long start = System.currentTimeMillis();
        DeviceInitInfo loop = inThread(() -> init.searchDeviceInitInfo("LAN2", 14000), init::stopSearchDevice);
        assertTrue("a stop ends the search after its round", System.currentTimeMillis() - start < 9000);
        assertEquals(IP2, loop.mIp);
        assertEquals(37778, loop.mPort);
        // Without stopSearchDeviceEx this 60 s search would outlast inThread's eight one-second
        // joins and fail the test.
        assertEquals(MAC1, inThread(() -> init.searchDeviceInitInfoEx("LAN1", 60000), init::stopSearchDeviceEx).mMac);

        // An unknown serial in the Ex form gives an info with status -1 rather than null, once the
        // clock passes the 500 ms timeout.
        assertEquals(-1, searchEx("NOBODY").mStatus);
        // A second Ex search on the thread of a first one searches again.
        DeviceInitInfo second = inThread(() -> {
            // The first result is thrown away. The MAC2 check shows the second call searches again
            // and does not hand back LAN1's result.
            init.searchDeviceInitInfoEx("LAN1", 500);
            return init.searchDeviceInitInfoEx("LAN2", 500);
        }, () -> ShadowSystemClock.advanceBy(Duration.ofMillis(501)));
        assertEquals(MAC2, second.mMac);
        // These run on the test thread with no stop, so an empty serial must be turned down with
        // null before any search starts; an unknown serial gets status -1 instead.
        assertNull(init.searchDeviceInitInfo("", 4000));
        assertNull(init.searchDeviceInitInfo1("", 4000));
        assertNull(init.searchDeviceInitInfoEx("", 4000));
    }

    @Test
    public void initAndCheckRejectBadInputAndPassDeviceSdkErrors() {
        // Empty mac or ip gives -1 without reaching the device SDK.
        assertEquals(-1, init.initDevice("", "p"));
        assertEquals(-1, init.initDeviceByIP(MAC2, "", "p"));
        // An unknown mac or a wrong ip comes back as the device SDK's own positive error, the same
        // value GetLastError returns, rather than as -1.
        int unknownMac = init.initDevice("00:00:00:00:00:99", "p");
        assertTrue(unknownMac > 0 && unknownMac == INetSDK.GetLastError());
        int wrongIp = init.initDeviceByIP(MAC2, "192.168.1.99", "p");
        assertTrue(wrongIp > 0 && wrongIp == INetSDK.GetLastError());

        // Success writes the new password into the device's table entry.
        assertEquals(0, init.initDeviceByIP(MAC2, IP2, "Secret-2"));
        assertEquals("Secret-2", DeviceTable.device("LAN2").optString("password"));
        // A wrong password gives -2. Port 0, an empty ip or an empty password are bad input and
        // give -1.
        assertEquals(-2, init.checkPwdValidity(MAC2, IP2, 37778, "Secret-1"));
        assertEquals(-1, init.checkPwdValidity(MAC2, IP2, 0, "Secret-2"));
        assertEquals(-1, init.checkPwdValidity(MAC2, "", 37778, "Secret-2"));
        assertEquals(-1, init.checkPwdValidity(MAC2, IP2, 37778, ""));
    }

    /** The Ex search (500 ms); the test moves the clock past its timeout. */
    private DeviceInitInfo searchEx(String serial) throws Exception {
        // Moving the clock 501 ms on each wait puts it just past the 500 ms deadline, so the
        // search ends without real waiting.
        return inThread(() -> init.searchDeviceInitInfoEx(serial, 500),
                () -> ShadowSystemClock.advanceBy(Duration.ofMillis(501)));
    }

    /** Runs the search on a thread of its own; each time it waits (a round or the looper), does then. */
    private static DeviceInitInfo inThread(Supplier<DeviceInitInfo> search, Runnable then) throws Exception {
        AtomicReference<DeviceInitInfo> result = new AtomicReference<>();
        Thread thread = new Thread(() -> result.set(search.get()));
        thread.start();
        // At most eight rounds. Each round waits until the thread is WAITING, TIMED_WAITING or
        // dead, runs then, and joins for up to 1 s. For example, an Ex search parked on its
        // timeout ends after the first 501 ms move.
        for (int i = 0; i < 8 && thread.isAlive(); i++) {
            SdkTestSupport.await(() -> thread.getState() == Thread.State.WAITING
                    || thread.getState() == Thread.State.TIMED_WAITING || !thread.isAlive());
            then.run();
            thread.join(1000);
        }
        // Still alive after eight rounds means the stop or the clock move never ended the search.
        assertFalse("the search did not end", thread.isAlive());
        return result.get();
    }
}
