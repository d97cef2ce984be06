/*
 * Each test plays one device from a shared table whose extra fields (keyErrors, p2pStreamFails,
 * records, cloudRecords) shape that device's failure. The test then reads the player's play notes
 * and the listener's events. A key error with the right password must lead to exactly one replay,
 * for both live and device-record playback. A wrong password must give DV1042 and no replay, and a
 * platform-address play must report its key error. A cloud play must replay once and then report.
 * A failing P2P stream on platform 3 must be followed by a second play at a platform address.
 * Windows created with an index report under that index.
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

import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Recovery after key errors (password check, then replay or DV1042; one cloud replay) and
 * the platform address fetched again when a P2P stream fails on platforms 2-4. The 0/1 family and
 * the P2P disconnect are in RecoveryEasy4ipTest.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {

    /**
     * PLAT1 has no p2p flag, which is the platform-address case. LOR1 has an empty ability and
     * p2pStreamFails. CLOUD1 carries two keyErrors where the others carry one.
     */
    private static final String TABLE = """
            {"tokens": ["T9"], "devices": [
             {"id": "LIVE1", "user": "admin", "password": "pw", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "rtspPort": 554, "p2p": true, "keyErrors": 1},
             {"id": "LIVE2", "user": "admin", "password": "pw", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "rtspPort": 554, "p2p": true},
             {"id": "REC1", "user": "admin", "password": "pw", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "rtspPort": 554, "p2p": true, "keyErrors": 1,
              "records": [{"file": "f1.dav", "start": "2026-12-01 10:00:00", "end": "2026-12-01 10:05:00"}]},
             {"id": "CLOUD1", "user": "admin", "password": "pw", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "p2p": true, "keyErrors": 2,
              "cloudRecords": [{"regionId": "R1", "channel": 0, "type": 1, "size": 4096}]},
             {"id": "LOR1", "user": "admin", "password": "pw", "ability": "", "platform": 3,
              "rtspPort": 554, "p2p": true, "p2pStreamFails": true},
             {"id": "PLAT1", "user": "admin", "password": "pw", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "keyErrors": 1}]}
            """;

    /**
     * Events is created fresh for each test by JUnit. It records every window a test creates,
     * including the second window in the first test.
     */
    private final Events events = new Events();
    private LCOpenSDK_PlayWindow window;

    @Before
    public void setUp() {
        useTable(TABLE);
        window = window(layout(), events);
    }

    /**
     * The player's "play" notes, with the JSON's escaped slashes put back.
     */
    private static List<String> plays() {
        List<String> plays = new ArrayList<>();
        for (String note : notes("play ")) {
            // The notes are JSON with escaped slashes; unescaping them lets the checks search for
            // plain paths such as /cam/realmonitor.
            plays.add(note.replace("\\/", "/"));
        }
        return plays;
    }

    @Test
    public void keyErrorWithRightPasswordStopsAndReplaysOnce() {
        window.playRtspReal("T9", "LIVE1", "pw", 0, 0, false);
        await(() -> events.has("began 0"));
        // The settle lets a further replay show up if there were one, so exactly two plays means
        // one replay.
        settle(300);
        assertEquals(2, plays().size());
        assertTrue(plays().get(0).contains("127.0.0.1:"));
        assertFalse(events.hasPrefix("result"));

        // The device-record branch of the handler replays the same way, from the same offset.
        LCOpenSDK_PlayWindow record = window(layout(), events);
        // Events are cleared so the began check waits for the record window. Notes are not
        // cleared, hence the subList that skips the two earlier plays.
        events.heard.clear();
        record.playRtspPlaybackByFileName("T9", "REC1", "pw", "f1.dav", 30);
        await(() -> events.has("began 0"));
        settle(300);
        List<String> recordPlays = plays().subList(2, plays().size());
        assertEquals(2, recordPlays.size());
        assertTrue(recordPlays.get(1).contains("\"isPlayback\":true") && recordPlays.get(1).contains("f1.dav"));
        // The replay carries the file name and the 30 given as playback's last argument, which
        // appears as "speed".
        assertTrue(recordPlays.get(1).contains("\"speed\":30"));
        assertFalse(events.hasPrefix("result"));
    }

    @Test
    public void keyErrorWithWrongPasswordReportsDV1042() {
        // Reported under the window's own index, like its other results.
        window = window(layout(), events, 2);
        window.playRtspReal("T9", "LIVE2", "not-pw", 0, 0, false);
        await(() -> events.has("result 2 DV1042/99"));
        settle(300);
        // One play and no began: the wrong password ends recovery before any replay.
        assertEquals(1, plays().size());
        assertFalse(events.hasPrefix("began"));
    }

    /**
     * A platform-address play keeps no play parameters to replay from: the key error is reported.
     */
    @Test
    public void keyErrorAfterPlatformAddressPlayIsReported() {
        window = window(layout(), events, 1);
        window.playRtspReal("T9", "PLAT1", "pw", 0, 0, false);
        // Result 7/0 arrives under index 1, and a single play shows that no replay was tried.
        await(() -> events.has("result 1 7/0"));
        assertEquals(1, plays().size());
    }

    @Test
    public void cloudKeyErrorReplaysOnceThenReports() {
        window = window(layout(), events, 3);
        window.playCloud("T9", "CLOUD1", "0", "pw", "R1", 1, 0, 10);
        // The result is 11/1 under index 3, after a second play of the R1 playlist. The single
        // event means no began reached the listener.
        await(() -> events.has("result 3 11/1"));
        settle(300);
        assertEquals(2, plays().size());
        assertTrue(plays().get(1).contains("R1.m3u8"));
        assertEquals(1, events.heard.size());
    }

    @Test
    public void otherPlatformsRefetchPlatformAddressWhenP2PStreamFails() {
        window.playRtspReal("T9", "LOR1", "pw", 0, 0, false);
        await(() -> events.has("began 0"));
        settle(300);
        List<String> plays = plays();
        assertEquals(2, plays.size());
        // The first play uses the device's RTSP path, and the second uses the platform path built
        // for LOR1.
        assertTrue(plays.get(0).contains("/cam/realmonitor"));
        assertTrue(plays.get(1).contains("/LOR1/real/0/0"));
        assertFalse(events.hasPrefix("result"));
    }
}
