/*
 * Checks device and cloud record downloads through LCOpenSDK_Download against a table of devices
 * whose ability, platform, encryptMode and keyErrors settings choose the address, the key and how
 * often the key is refused. The Heard listener records each state as "index code/type", with type
 * 0 for device and 1 for cloud. It also records each data callback's byte count per index and
 * whether any state arrived off the main looper. The cloud form's parameters are (index, filePath,
 * token, regionId, deviceId, channelId, password, then two more). Download notes show the address
 * and key each attempt used, and PlatformServer's method log shows password checks.
 */
package com.lorreno.opensdk.download;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.notes;
import static com.lorreno.opensdk.SdkTestSupport.settle;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lorreno.opensdk.listener.LCOpenSDK_DownloadListener;
import com.lorreno.opensdk.media.LCOpenSDK_Download;
import com.lorreno.standin.Cipher;
import com.lorreno.standin.PlatformServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device and cloud record downloads through LCOpenSDK_Download, against the platform and
 * downloader stand-ins. The device form's parameters are (index, token, deviceId, filePath,
 * fileName, devicePassword, startTime, port, speed).
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * DL4 and DL5 have their key refused once and DL6 twice. DL7's 60000-byte record lasts long
     * enough to be stopped or to overlap another download.
     */
    private static final String TABLE = """
            {"tokens": ["DT"], "devices": [
             {"id": "DL1", "user": "admin", "password": "dl-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "records": [{"file": "a.dav", "size": 3000}],
              "cloudRecords": [{"regionId": "RG1", "size": 2500}]},
             {"id": "DL2", "user": "admin", "password": "dl-pass", "ability": "HSEncrypt,TCM", "platform": 2,
              "encryptMode": 1, "records": [{"file": "a.dav", "size": 100}]},
             {"id": "DL3", "user": "admin", "password": "dl-pass", "ability": "", "platform": 4,
              "encryptMode": 0, "records": [{"file": "a.dav", "size": 100}]},
             {"id": "DL4", "user": "admin", "password": "dl-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "keyErrors": 1, "records": [{"file": "a.dav", "size": 100}]},
             {"id": "DL5", "user": "admin", "password": "dl-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "keyErrors": 1, "cloudRecords": [{"regionId": "RG5", "size": 100}]},
             {"id": "DL6", "user": "admin", "password": "dl-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "keyErrors": 2, "cloudRecords": [{"regionId": "RG6", "size": 100}]},
             {"id": "DL7", "user": "admin", "password": "dl-pass", "ability": "", "platform": 3,
              "encryptMode": 0, "records": [{"file": "big.dav", "size": 60000}]}]}
            """;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Heard heard = new Heard();
    private String host;

    @Before
    public void setUp() {
        useTable(TABLE);
        // The host without its scheme, as it appears in the expected addresses.
        host = PlatformServer.start().substring("http://".length());
        // Loads LCOpenSDK_Download on the test (main) thread, whose looper its handler needs.
        LCOpenSDK_Download.setListener(heard);
    }

    @Test
    public void downloadJob() {
        File device = new File(folder.getRoot(), "device.dav");
        LCOpenSDK_Download.startDownload(0, "DT", "DL1", device.getPath(), "a.dav", "dl-pass", 0, 0, 1f);
        // A finished download reports state 1 and then 2. Byte counts are running totals in
        // 1024-byte steps, 1024, 2048, 3000, ending at the record's size. Platform 3 with encrypt
        // mode 1 gets an /encrypt address and the password's MD5 hex as key.
        await(() -> heard.has("0 2/0"));
        assertEquals(List.of("0 1/0", "0 2/0"), heard.states);
        assertEquals(List.of("download 0 rtsp://" + host + "/DL1/playback/a.dav/encrypt " + Cipher.md5Hex("dl-pass")),
                notes("download 0"));
        assertEquals(List.of(1024, 2048, 3000), heard.bytes.get(0));
        assertEquals(3000, device.length());
        // State callbacks reached the listener on the main looper.
        assertFalse(heard.offMain);

        File cloud = new File(folder.getRoot(), "cloud.dav");
        // The cloud form uses the m3u8 address, the plain password, and a generateDavUrlByPath
        // address carrying device, channel and token.
        LCOpenSDK_Download.startDownload(1, cloud.getPath(), "DT", "RG1", "DL1", "0", "dl-pass", 1, 0);
        await(() -> heard.has("1 2/1"));
        assertEquals(List.of("download 1 http://" + host + "/cloud/DL1/RG1.m3u8 dl-pass " + host
                + "/openapi/generateDavUrlByPath?deviceId=DL1&channelId=0&token=DT"), notes("download 1"));
        assertEquals(List.of(1024, 2048, 2500), heard.bytes.get(1));
        assertEquals(2500, cloud.length());
        assertFalse(heard.offMain);
    }

    /**
     * The /playback/<file> address (/encrypt, /TCM) and the key by platform: 2 derives it from the
     * password's MD5, 3/4 with encrypt mode 0 use the device id; an unknown device gives 99.
     */
    @Test
    public void deviceAddressAndKeyByPlatform() {
        String file = new File(folder.getRoot(), "x.dav").getPath();
        // DL2's TCM ability adds /TCM after /encrypt, and platform 2 turns the password's MD5 into
        // the key with secretKey.
        LCOpenSDK_Download.startDownload(2, "DT", "DL2", file, "a.dav", "dl-pass", 0, 0, 1f);
        await(() -> heard.has("2 2/0"));
        assertEquals(List.of("download 2 rtsp://" + host + "/DL2/playback/a.dav/encrypt/TCM "
                + Cipher.secretKey(Cipher.md5Hex("dl-pass"))), notes("download 2"));

        LCOpenSDK_Download.startDownload(3, "DT", "DL3", file, "a.dav", "dl-pass", 0, 0, 1f);
        await(() -> heard.has("3 2/0"));
        // Encrypt mode 0 drops /encrypt and uses the device id as key.
        assertEquals(List.of("download 3 rtsp://" + host + "/DL3/playback/a.dav DL3"), notes("download 3"));

        LCOpenSDK_Download.startDownload(4, "DT", "NOPE", file, "a.dav", "dl-pass", 0, 0, 1f);
        // An unknown device fails before any download starts, so there is no note.
        await(() -> heard.has("4 DV1002/99"));
        assertEquals(List.of(), notes("download 4"));
    }

    /**
     * A device record refused with 7: the password check passes and it downloads again, or fails
     * and DV1042 reaches the listener with type 99.
     */
    @Test
    public void deviceKeyRefusedChecksPassword() {
        String file = new File(folder.getRoot(), "x.dav").getPath();
        // DL4's first attempt is refused. The password check passes, so a second attempt runs; the
        // refusal itself never reaches the listener.
        LCOpenSDK_Download.startDownload(5, "DT", "DL4", file, "a.dav", "dl-pass", 0, 0, 1f);
        await(() -> heard.has("5 2/0"));
        assertEquals(List.of("5 1/0", "5 2/0"), heard.states);
        assertEquals(2, notes("download 5").size());
        assertTrue(PlatformServer.methods().contains("verifyPasswordInner"));

        heard.states.clear();
        // The key from a wrong password is refused and the password check fails, so only DV1042/99
        // is reported after one attempt. settle makes sure no retry state follows.
        LCOpenSDK_Download.startDownload(6, "DT", "DL1", file, "a.dav", "wrong", 0, 0, 1f);
        await(() -> heard.has("6 DV1042/99"));
        settle(300);
        assertEquals(List.of("6 DV1042/99"), heard.states);
        assertEquals(1, notes("download 6").size());
    }

    /**
     * A cloud record refused with 11 is downloaded again once; refused twice, 11 is reported.
     */
    @Test
    public void cloudKeyRefusedRetriesOnce() {
        String file = new File(folder.getRoot(), "x.dav").getPath();
        // Refused once, the cloud download runs twice and reports only its normal states.
        LCOpenSDK_Download.startDownload(7, file, "DT", "RG5", "DL5", "0", "dl-pass", 1, 0);
        await(() -> heard.has("7 2/1"));
        assertEquals(List.of("7 1/1", "7 2/1"), heard.states);
        assertEquals(2, notes("download 7").size());

        heard.states.clear();
        // Refused on both attempts, it reports 11 and stops at two downloads.
        LCOpenSDK_Download.startDownload(8, file, "DT", "RG6", "DL6", "0", "dl-pass", 1, 0);
        await(() -> heard.has("8 11/1"));
        settle(300);
        assertEquals(List.of("8 11/1"), heard.states);
        assertEquals(2, notes("download 8").size());
    }

    /**
     * A refusal stops and retries its own download, from its own parameters, while a download
     * started after it goes on.
     */
    @Test
    public void aRefusedDownloadRetriesItselfWhileALaterOneRuns() {
        File later = new File(folder.getRoot(), "later.dav");
        // 11 is refused and retried while 12 runs, and 12 still writes its full 60000 bytes.
        LCOpenSDK_Download.startDownload(11, new File(folder.getRoot(), "c.dav").getPath(), "DT", "RG5", "DL5", "0", "dl-pass", 1, 0);
        LCOpenSDK_Download.startDownload(12, "DT", "DL7", later.getPath(), "big.dav", "dl-pass", 0, 0, 1f);
        await(() -> heard.has("11 2/1") && heard.has("12 2/0"));
        assertEquals(60000, later.length());

        LCOpenSDK_Download.startDownload(13, "DT", "DL4", new File(folder.getRoot(), "d.dav").getPath(), "a.dav", "dl-pass", 0, 0, 1f);
        // Both use later.dav, and 2500 bytes is RG1's cloud record, not DL4's 100, so 13's retry
        // wrote to its own d.dav and not to the file of the download started after it.
        LCOpenSDK_Download.startDownload(14, later.getPath(), "DT", "RG1", "DL1", "0", "dl-pass", 1, 0);
        await(() -> heard.has("13 2/0") && heard.has("14 2/1"));
        assertEquals(2500, later.length());
    }

    @Test
    public void stopDownloadStopsThatIndex() {
        File stopped = new File(folder.getRoot(), "stopped.dav");
        File kept = new File(folder.getRoot(), "kept.dav");
        LCOpenSDK_Download.startDownload(9, "DT", "DL7", stopped.getPath(), "big.dav", "dl-pass", 0, 0, 1f);
        LCOpenSDK_Download.startDownload(10, "DT", "DL7", kept.getPath(), "big.dav", "dl-pass", 0, 0, 1f);
        // Stop only after the first bytes arrive, so the stop cuts a download that is already
        // running.
        await(() -> heard.bytes.containsKey(9));
        LCOpenSDK_Download.stopDownload(9);
        await(() -> heard.has("10 2/0"));
        settle(100);
        // The stopped index never finishes and its file stays short, while index 10, started at
        // the same time, completes.
        assertFalse(heard.has("9 2/0"));
        assertTrue(stopped.length() < 60000);
        assertEquals(60000, kept.length());
    }

    private static class Heard extends LCOpenSDK_DownloadListener {
        /**
         * Thread-safe collections, since callbacks may arrive on other threads while the test
         * thread polls them.
         */
        final List<String> states = new CopyOnWriteArrayList<>();
        final Map<Integer, List<Integer>> bytes = new ConcurrentHashMap<>();
        /**
         * Once set it stays true for the test, because it is combined with |= and never cleared.
         */
        volatile boolean offMain;

        boolean has(String state) {
            return states.contains(state);
        }

        @Override
        public void onDownloadState(int index, String code, int type) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            states.add(index + " " + code + "/" + type);
        }

        @Override
        public void onDownloadReceiveData(int index, int dataLength) {
            // One list per index, with byte counts in the order the callbacks arrived.
            bytes.computeIfAbsent(index, i -> new CopyOnWriteArrayList<>()).add(dataLength);
        }
    }
}
