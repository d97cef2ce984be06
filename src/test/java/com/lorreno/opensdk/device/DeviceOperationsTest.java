/*
 * Drives RunnableRest's public device operations through an anonymous subclass whose run does
 * nothing, against a device table and the platform server's method log. It covers server-config
 * caching, counting and listing local records, PTZ moves, alarm subscription, password change and
 * upgrade. Most operations come in two forms. The bean form uses a request that request() fills by
 * reflection with token "OPS" and returns a response carrying an API return code. The positional
 * form returns a plain count, list, boolean or string. Results are checked in DeviceTable, in
 * SdkTestSupport notes and in PlatformServer's method log.
 */
package com.lorreno.opensdk.device;

import static org.junit.Assert.*;

import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.lorreno.opensdk.SdkTestSupport;
import com.lorreno.opensdk.api.bean.ControlPTZ;
import com.lorreno.opensdk.api.bean.ModifyDeviceAlarmStatus;
import com.lorreno.opensdk.api.bean.ModifyDevicePwd;
import com.lorreno.opensdk.api.bean.QueryLocalRecordNum;
import com.lorreno.opensdk.api.bean.QueryLocalRecords;
import com.lorreno.opensdk.media.AlarmServerConfig;
import com.lorreno.opensdk.media.PTZInfo;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.standin.DeviceTable;
import com.lorreno.standin.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

/** RunnableRest's public device operations, through an app's subclass. */
@RunWith(RobolectricTestRunner.class)
public class DeviceOperationsTest {

    /**
     * Ends in a space so that a time of day can be appended directly to it.
     */
    private static final String DAY = "2026-12-01 ";
    private static final String FROM = DAY + "00:00:00";
    private static final String TO = DAY + "23:59:59";
    /**
     * These must match PW1's "mac" and "ip" in the table so the LAN password checks reach that
     * device.
     */
    private static final String PW1_MAC = "3c:ef:8c:00:00:30";
    private static final String PW1_IP = "192.168.1.30";

    /**
     * Only the inherited operations are used, so the required run override is left empty.
     */
    private final RunnableRest ops = new RunnableRest() {
        @Override
        public void run(long id) {
        }
    };

    @Before
    public void table() {
        // OPS1's records are listed out of time order, with d.dav first; the results below come
        // back sorted by start time, a, b, c then d. FAR1 has p2p false and so cannot be reached.
        // PW1 carries ip, port and mac so LAN login checks work. MANY gets 250 generated records.
        SdkTestSupport.useTable("""
                {"tokens": ["OPS", "CFG"], "devices": [
                 {"id": "OPS1", "user": "admin", "password": "ops-pw", "p2p": true,
                  "records": [{"file": "d.dav", "start": "2026-12-01 12:00:00", "end": "2026-12-01 12:30:00"},
                              {"file": "a.dav", "start": "2026-12-01 08:00:00", "end": "2026-12-01 08:30:00"},
                              {"file": "b.dav", "start": "2026-12-01 09:00:00", "end": "2026-12-01 09:30:00"},
                              {"file": "c.dav", "start": "2026-12-01 10:00:00", "end": "2026-12-01 10:30:00"}]},
                 {"id": "PW1", "user": "admin", "password": "pw-0", "port": 37777, "p2p": true,
                  "ip": "192.168.1.30", "mac": "3c:ef:8c:00:00:30"},
                 {"id": "FAR1", "user": "admin", "password": "far-pw", "p2p": false},
                 {"id": "MANY", "user": "admin", "password": "m-pw", "p2p": true, "records": [%s]}]}
                """.formatted(minuteRecords(250)));
    }

    /** n half-minute recordings, one a minute from midnight on. */
    private static String minuteRecords(int n) {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < n; i++) {
            // i / 60 gives the hour and i % 60 the minute. For example, i = 61 gives a start at
            // 01:01:00 and an end at 01:01:30, with file m61.dav.
            String minute = String.format("%s%02d:%02d:", DAY, i / 60, i % 60);
            // A comma goes before every entry but the first, so the result is a valid JSON array
            // body.
            records.append(i == 0 ? "" : ",").append("{\"file\": \"m" + i + ".dav\", \"start\": \"" + minute
                    + "00\", \"end\": \"" + minute + "30\"}");
        }
        return records.toString();
    }

    @Test
    public void serverConfigIsAskedOncePerTokenWithinTheHour() {
        // The method log is not cleared between tests, so the check counts from the current total
        // rather than from zero.
        int before = configRequests();
        // The second call for the same token is answered from the cache, so only one request goes
        // out.
        assertTrue(RunnableRest.checkServerConfig("CFG"));
        assertTrue(RunnableRest.checkServerConfig("CFG"));
        assertEquals(before + 1, configRequests());

        // A failed token is cached as well: two false answers, one request.
        assertFalse(RunnableRest.checkServerConfig("BAD"));
        assertFalse(RunnableRest.checkServerConfig("BAD"));
        assertEquals(before + 2, configRequests());

        // After 61 minutes both entries are older than the hour, so each token is asked again,
        // once.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61));
        assertFalse(RunnableRest.checkServerConfig("BAD"));
        assertEquals(before + 3, configRequests());
        assertTrue(RunnableRest.checkServerConfig("CFG"));
        assertEquals(before + 4, configRequests());
    }

    @Test
    public void localRecordsAreCountedAndListedOverP2PAndTheDeviceSdk() throws Exception {
        // The positional form returns the count directly.
        assertEquals(4, ops.queryLocalRecordNum("OPS", "OPS1", "0", FROM, TO, 0));
        QueryLocalRecordNum.Response number = recordNum("OPS1");
        assertEquals("0", number.getApiRetCode());
        assertEquals(4, number.data.recordNum);

        // The range is 1-based and inclusive over the sorted list, so "2-4" gives b.dav, c.dav and
        // d.dav, and the third ends at 12:30.
        QueryLocalRecords.Response records = records("OPS1", "2-4");
        assertEquals("0", records.getApiRetCode());
        assertEquals(3, records.data.records.size());
        assertEquals("b.dav", records.data.records.get(0).recordId);
        assertEquals(DAY + "09:00:00", records.data.records.get(0).beginTime);
        assertEquals(DAY + "12:30:00", records.data.records.get(2).endTime);

        assertEquals(4, ops.queryLocalRecords("OPS", "OPS1", "0", FROM, TO, 0).size());
        List<NET_RECORDFILE_INFO> files = ops.queryLocalRecords("OPS", "OPS1", "0", FROM, TO, 0);
        assertEquals(4, files.size());
        // filename is a char array, so String.valueOf turns it into text.
        assertEquals("a.dav", String.valueOf(files.get(0).filename));

        // More than one query's 200 files: both forms count them all.
        assertEquals(250, ops.queryLocalRecordNum("OPS", "MANY", "0", FROM, TO, 0));
        assertEquals(250, recordNum("MANY").data.recordNum);
    }

    @Test
    public void recordQueriesReportBadRangesAndUnreachableDevices() throws Exception {
        // A reversed range, an end past the 4 records and a start of 0 are all NT10001. An unknown
        // device is DV1002 instead.
        assertEquals("NT10001", records("OPS1", "3-1").getApiRetCode());
        assertEquals("NT10001", records("OPS1", "1-9").getApiRetCode());
        assertEquals("NT10001", records("OPS1", "0-3").getApiRetCode());
        assertEquals("DV1002", records("NONE", "1-1").getApiRetCode());

        // FAR1 has no p2p, so both bean forms give NT20004 and the positional count gives -1.
        assertEquals("NT20004", recordNum("FAR1").getApiRetCode());
        assertEquals("NT20004", records("FAR1", "1-1").getApiRetCode());
        assertEquals(-1, ops.queryLocalRecordNum("OPS", "FAR1", "0", FROM, TO, 0));
    }

    @Test
    public void ptzStartsAndStopsTheMove() throws Exception {
        PTZInfo move = new PTZInfo();
        move.cmd = 2;
        move.duration = 20;
        ControlPTZ request = request(new ControlPTZ(), "deviceId", "OPS1", "channelId", "0");
        // Each call notes a start and then a stop for the move on its channel, "0" from the bean
        // and "1" from the positional form, in call order.
        assertEquals("0", ops.controlPTZ(request, move).getApiRetCode());
        assertTrue(ops.controlPTZ("OPS", "OPS1", "1", move));
        assertEquals(List.of("ptz OPS1/0/2/start", "ptz OPS1/0/2/stop", "ptz OPS1/1/2/start", "ptz OPS1/1/2/stop"),
                SdkTestSupport.notes("ptz "));
    }

    @Test
    public void alarmsAreSubscribedWithThePlatformsAlarmServers() throws Exception {
        List<AlarmServerConfig> servers = ops.getAlarmServerConfig("OPS");
        assertEquals(1, servers.size());
        // The one alarm server's host and port are the platform server's own.
        assertEquals(PlatformServer.start(), "http://" + servers.get(0).host + ":" + servers.get(0).port);
        assertEquals("alarm", servers.get(0).type);

        ModifyDeviceAlarmStatus request = request(new ModifyDeviceAlarmStatus(), "deviceId", "OPS1", "channelId", "0");
        // Enabling writes an AlarmSubscribe entry that is enabled and lists that server's port.
        assertEquals("0", ops.modifyDeviceAlarmStatus(request, true, 0).getApiRetCode());
        JSONObject subscription = DeviceTable.device("OPS1").getJSONObject("AlarmSubscribe");
        assertTrue(subscription.getBoolean("enabled"));
        assertEquals(servers.get(0).port, subscription.getJSONArray("servers").getJSONObject(0).getInt("port"));
        // The bean form's disable keeps the entry with enabled false.
        assertEquals("0", ops.modifyDeviceAlarmStatus(request, false, 0).getApiRetCode());
        assertFalse(DeviceTable.device("OPS1").getJSONObject("AlarmSubscribe").getBoolean("enabled"));

        assertTrue(ops.modifyDeviceAlarmStatus("OPS", "OPS1", "0", true, 0));
        assertTrue(DeviceTable.device("OPS1").getJSONObject("AlarmSubscribe").getBoolean("enabled"));
        // The positional disable removes the entry entirely, so a second disable has nothing to
        // remove and returns false.
        assertTrue(ops.modifyDeviceAlarmStatus("OPS", "OPS1", "0", false, 0));
        assertFalse(DeviceTable.device("OPS1").has("AlarmSubscribe"));
        assertFalse(ops.modifyDeviceAlarmStatus("OPS", "OPS1", "0", false, 0));
    }

    @Test
    public void passwordChangesLetTheNewOneLogInAndUpgradeGivesTheDevicesAnswer() throws Exception {
        LCOpenSDK_DeviceInit lan = LCOpenSDK_DeviceInit.getInstance();
        ModifyDevicePwd request = request(new ModifyDevicePwd(), "deviceId", "PW1", "oldPwd", "pw-0", "newPwd", "pw-1");
        // The LAN login below shows the device itself now takes the new password.
        assertEquals("0", ops.modifyDevicePassword(request, 0).getApiRetCode());
        assertEquals(0, lan.checkPwdValidity(PW1_MAC, PW1_IP, 37777, "pw-1"));

        // The positional form takes the old and the new password; afterwards only the newest one
        // logs in, and the old one gives -2.
        assertTrue(ops.modifyDevicePassword("OPS", "PW1", "pw-1", "pw-2", 0));
        assertEquals(0, lan.checkPwdValidity(PW1_MAC, PW1_IP, 37777, "pw-2"));
        assertEquals(-2, lan.checkPwdValidity(PW1_MAC, PW1_IP, 37777, "pw-1"));

        // The result is the device's answer as JSON; for the unreachable FAR1 it is an empty
        // string.
        assertEquals("upgrading", new JSONObject(ops.upgradeDevice("OPS", "PW1", "/sdcard/fw.bin", 0)).get("result"));
        assertEquals("", ops.upgradeDevice("OPS", "FAR1", "/sdcard/fw.bin", 0));
    }

    /** The BaseResponse form of queryLocalRecordNum. */
    private QueryLocalRecordNum.Response recordNum(String deviceId) throws Exception {
        return (QueryLocalRecordNum.Response) ops.queryLocalRecordNum(request(new QueryLocalRecordNum(),
                "deviceId", deviceId, "channelId", "0", "beginTime", FROM, "endTime", TO), 5000);
    }

    private QueryLocalRecords.Response records(String deviceId, String range) throws Exception {
        return (QueryLocalRecords.Response) ops.queryLocalRecords(request(new QueryLocalRecords(), "deviceId", deviceId,
                "channelId", "0", "beginTime", FROM, "endTime", TO, "queryRange", range), 5000);
    }

    /** The bean with token "OPS" and the named fields of its request data. */
    private static <T> T request(T bean, String... fields) throws ReflectiveOperationException {
        // Fields must be public. Names and values alternate, so an odd number of strings would
        // throw at fields[i + 1].
        Object data = bean.getClass().getField("data").get(bean);
        data.getClass().getField("token").set(data, "OPS");
        for (int i = 0; i < fields.length; i += 2) {
            data.getClass().getField(fields[i]).set(data, fields[i + 1]);
        }
        return bean;
    }

    private static int configRequests() {
        // Counts getServerConfig entries in the platform server's method log.
        return Collections.frequency(PlatformServer.methods(), "getServerConfig");
    }
}
