/*
 * Exercises the statistics pipeline. Window calls are counted per session, and entries go into
 * ReportDataList. Batches are stored as rows in DBHelper's SQLite table, and stored rows are
 * posted to PlatformServer, whose eventLogs and methods record what arrived. A @Before clears the
 * in-memory list by reflection, empties the table, resets the interface counters and takes the
 * environment entry, so each test counts from zero. The tests check batch sizes (five entries in
 * memory, one row per sixth entry, an upload at six rows) and the order and content of uploaded
 * entries. They also check that a refused upload keeps its rows, that an overseas endpoint stores
 * nothing, and that direct event-log reports go out in batches of six.
 */
package com.lorreno.opensdk.stats;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.layout;
import static com.lorreno.opensdk.SdkTestSupport.settle;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static com.lorreno.opensdk.SdkTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.data.ClientInfoHolder;
import com.lorreno.opensdk.data.ConfigData;
import com.lorreno.opensdk.data.DBHelper;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.data.SdkInfo;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.opensdk.media.RunnableRest.ReportDataList;
import com.lorreno.standin.PlatformServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Usage statistics: calls counted, entries cached, stored in SQLite and uploaded to the
 * platform stand-in, whose token is SdkInfo's app id.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * The table has no devices; the token only has to match the app id set below. GHOST in the
     * play test is therefore unknown.
     */
    private static final String TABLE = """
            {"tokens": ["stats-app"], "devices": []}
            """;

    private final DBHelper db = DBHelper.getInstance();

    /**
     * The report cache and store live for the process; each method starts with both empty, as a
     * freshly installed app does, and with the once-per-process environment entry already taken.
     */
    @Before
    public void emptyReports() throws Exception {
        useTable(TABLE);
        SdkInfo.getInstance().setAppId("stats-app");
        // The list is private and lives for the process, so reflection is used to empty it between
        // tests.
        Field data = ReportDataList.class.getDeclaredField("data");
        data.setAccessible(true);
        ((List<?>) data.get(ReportDataList.getInstance())).clear();
        // Rows are read, then marked uploaded, then cleaned; the later getDBCount checks start
        // from 0 only after this sequence.
        db.getLogData();
        db.setIsUpLoad();
        db.cleanLogData();
        InterfaceStatisticsData.getInstance().clean();
        // Taking the once-per-process environment entry here keeps it out of the counted entries.
        ClientInfoHolder.getInstance().needReportEnvironment();
    }

    /**
     * Counts how often the server received the named method, which shows an upload was attempted
     * even when it was refused.
     */
    private static int received(String method) {
        int n = 0;
        for (String m : PlatformServer.methods()) {
            n += m.equals(method) ? 1 : 0;
        }
        return n;
    }

    /**
     * Each config entry carries a distinct did, cfgN, so the uploaded order can be checked.
     */
    private static void saveConfig(int n) {
        ReportDataList.getInstance().saveData(ConfigData.getInstance().resetConfigData()
                .setConfigMode("SoftAP").setDid("cfg" + n).setCode("Success"));
    }

    @Test
    public void callsOfEachWindowSessionAreCountedSavedAndUploaded() throws Exception {
        int logs = PlatformServer.eventLogs().size();
        // There are 31 rounds: one window makes three counted calls, and one makes none. Only 30
        // entries arrive, each with two calls, so windows without calls add no entry. Entry 31
        // stores the sixth row of five and so triggers the first upload.
        for (int i = 0; i < 31; i++) {
            LCOpenSDK_PlayWindow window = window(layout(), new Events());
            window.setPlaySpeed(2);
            window.setPlaySpeed(4);
            window.snapShot(null);
            window.uninitPlayWindow();
            window(layout(), new Events()).uninitPlayWindow();
        }

        await(() -> PlatformServer.eventLogs().size() > logs);
        JSONArray entries = new JSONArray(PlatformServer.eventLogs().get(logs));
        assertEquals(30, entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            assertEquals("interfaceStatistics", entry.getString("type"));
            assertTrue(entry.getLong("beginTime") <= entry.getLong("endTime"));
            JSONArray calls = entry.getJSONArray("calls");
            assertEquals(2, calls.length());
            for (int c = 0; c < calls.length(); c++) {
                JSONObject call = calls.getJSONObject(c);
                // setPlaySpeed ran twice per window and snapShot once.
                assertEquals(call.toString(), call.getString("name").equals("setPlaySpeed") ? 2 : 1, call.getInt("count"));
            }
        }
        await(() -> db.getDBCount() == 0);
    }

    @Test
    public void fiveEntriesWaitInMemoryEachSixthStoresThemAndSixRowsAreUploaded() throws Exception {
        // Entry 1: a live play the platform refuses; its entry is saved before the app hears a result.
        Events events = new Events();
        LCOpenSDK_PlayWindow window = window(layout(), events);
        // GHOST is not in the table, so the play fails with DV1002, and channel 3 becomes the cid
        // of the realPlay entry.
        window.playRtspReal("stats-app", "GHOST", "pwd", 3, 0, false);
        await(() -> events.hasPrefix("result 0"));
        assertEquals(0, db.getDBCount());

        for (int n = 2; n <= 30; n++) {
            saveConfig(n);
            // The row count is (n - 1) / 5: n = 6 gives 1, n = 11 gives 2 and n = 30 gives 5.
            assertEquals("rows after entry " + n, (n - 1) / 5, db.getDBCount());
            if (n == 6) {
                List<String> row = db.getLogData();
                assertEquals(5, row.size());
                // The first row holds entries 1 to 5, so index 4 is cfg5, while entry 6 waits in
                // memory.
                assertEquals("cfg5", new JSONObject(row.get(4)).getString("did"));
            }
        }
        int logs = PlatformServer.eventLogs().size();
        // Entry 31 stores the sixth row. That triggers one upload of all 30 entries and empties
        // the table.
        saveConfig(31);
        await(() -> db.getDBCount() == 0);
        assertEquals(logs + 1, PlatformServer.eventLogs().size());

        JSONArray entries = new JSONArray(PlatformServer.eventLogs().get(logs));
        assertEquals(30, entries.length());
        JSONObject play = entries.getJSONObject(0);
        assertEquals("realPlay", play.getString("type"));
        assertEquals("GHOST", play.getString("did"));
        assertEquals(3, play.getInt("cid"));
        assertEquals("DV1002", play.getString("code"));
        // consume must equal endTime minus beginTime exactly.
        assertEquals(play.getLong("endTime") - play.getLong("beginTime"), play.getLong("consume"));
        for (int n = 2; n <= 30; n++) {
            JSONObject config = entries.getJSONObject(n - 1);
            assertEquals("cfg" + n, config.getString("did"));
            assertEquals("SoftAP", config.getString("configMode"));
            assertEquals("Success", config.getString("code"));
        }
    }

    @Test
    public void refusedUploadKeepsTheRowsForALaterSaveAndOverseasEndpointsReportNothing() throws Exception {
        String endpoint = SdkInfo.getInstance().getEndpoint();
        // With this endpoint, six saves, enough to store a row otherwise, store nothing.
        SdkInfo.getInstance().setEndpoint("https://openapi.overseas.example");
        for (int n = 1; n <= 6; n++) {
            saveConfig(n);
        }
        assertEquals(0, db.getDBCount());
        SdkInfo.getInstance().setEndpoint(endpoint);

        // The server does not know this app id and refuses the upload.
        SdkInfo.getInstance().setAppId("unknown-app");
        int tries = received("clientEventLogReport");
        int logs = PlatformServer.eventLogs().size();
        for (int n = 1; n <= 31; n++) {
            saveConfig(n);
        }
        // The test waits for the one refused attempt, then settles so that no retry or clean-up
        // can go unseen: all six rows remain.
        await(() -> received("clientEventLogReport") == tries + 1);
        settle(300);
        assertEquals(6, db.getDBCount());

        SdkInfo.getInstance().setAppId("stats-app");
        // With the known app id restored, one more save uploads the kept rows. They hold cfg1 to
        // cfg30 from this loop's first 30 saves, so none of the overseas entries were kept.
        saveConfig(32);
        await(() -> db.getDBCount() == 0);
        assertEquals(logs + 1, PlatformServer.eventLogs().size());
        JSONArray entries = new JSONArray(PlatformServer.eventLogs().get(logs));
        assertEquals(30, entries.length());
        assertEquals("cfg1", entries.getJSONObject(0).getString("did"));
        assertEquals("cfg30", entries.getJSONObject(29).getString("did"));
    }

    @Test
    public void clientEventLogReportSendsEachBatchOfSix() throws Exception {
        int logs = PlatformServer.eventLogs().size();
        for (int n = 1; n <= 12; n++) {
            // Each call adds one JSON object, and every sixth sends the batch. The await makes
            // sure batch one is recorded before batch two begins.
            RunnableRest.clientEventLogReport(new JSONObject().put("n", n));
            if (n % 6 == 0) {
                int sent = logs + n / 6;
                await(() -> PlatformServer.eventLogs().size() == sent);
            }
        }
        assertEquals(logs + 2, PlatformServer.eventLogs().size());
        for (int batch = 0; batch < 2; batch++) {
            JSONArray entries = new JSONArray(PlatformServer.eventLogs().get(logs + batch));
            assertEquals(6, entries.length());
            for (int i = 0; i < 6; i++) {
                // Batch 0 holds n 1 to 6 and batch 1 holds 7 to 12, in call order.
                assertEquals(batch * 6 + i + 1, entries.getJSONObject(i).getInt("n"));
            }
        }
    }
}
