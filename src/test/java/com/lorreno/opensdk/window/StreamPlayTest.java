package com.lorreno.opensdk.window;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.layout;
import static com.lorreno.opensdk.SdkTestSupport.notes;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static com.lorreno.opensdk.SdkTestSupport.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.lorreno.common.play.PlayWindow;
import com.lorreno.opensdk.SdkTestSupport.Events;
import com.lorreno.opensdk.data.SdkInfo;
import com.lorreno.opensdk.media.LCOpenSDK_ParamCloudRecord;
import com.lorreno.opensdk.media.LCOpenSDK_ParamDeviceRecord;
import com.lorreno.opensdk.media.LCOpenSDK_ParamReal;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.LCOpenSDK_Strore;
import com.lorreno.standin.Cipher;
import com.lorreno.standin.PlatformServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * LCOpenSDK_PlayWindow's live video, device recordings and cloud recordings,
 * against the platform, P2P and player stand-ins; then the rules their addresses and keys rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamPlayTest {

    /**
     * The three %s slots take one record() entry each, for S1, S2 and E1 in that order.
     */
    private static final String TABLE = """
            {"tokens": ["ST"], "devices": [
             {"id": "S1", "user": "admin", "password": "s-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "rtspPort": 554, "catalog": "IPC", "p2p": true, "records": [%s],
              "cloudRecords": [{"regionId": "C1", "channel": 0, "type": 1, "size": 4096}]},
             {"id": "S2", "user": "admin", "password": "s-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "catalog": "IPC", "records": [%s]},
             {"id": "S3", "user": "admin", "password": "s-pass", "ability": "HSEncrypt", "platform": 2,
              "encryptMode": 1, "catalog": "IPC"},
             {"id": "S4", "user": "admin", "password": "s-pass", "ability": "RTSV1", "platform": 4,
              "encryptMode": 0, "catalog": "IPC", "p2p": true},
             {"id": "E1", "user": "admin", "password": "e-pass", "ability": "", "platform": 1,
              "encryptMode": 0, "port": 37777, "catalog": "IPC", "p2p": true, "records": [%s]}]}
            """.formatted(record("f1.dav"), record("f2.dav"), record("f3.dav"));
    private static final long START = 1796119200000L;
    /**
     * END is 300000 ms, five minutes, after START.
     */
    private static final long END = START + 300000;

    private final Events events = new Events();
    private String host;

    /** A recording around START, in any time zone. */
    private static String record(String file) {
        return "{\"file\": \"" + file + "\", \"start\": \"2026-11-30 00:00:00\", \"end\": \"2026-12-02 23:59:59\"}";
    }

    @Before
    public void setUp() {
        useTable(TABLE);
        // host is host:port without the scheme, as the platform URLs below are built.
        host = PlatformServer.start().substring("http://".length());
    }

    @Test
    public void liveJob() throws JSONException {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = window(layout, events);
        PlayWindow player = window.getPlayWindow();

        // S1 is P2P: the URL goes to a local port, and channel 1 becomes channel=2; the psk is the
        // password's MD5 hex, and audio is turned on.
        assertEquals("began 0", play(() -> window.playRtspReal("ST", "S1", "s-pass", 1, 0, false)));
        assertTrue(lastPlay().getString("url").matches(
                "rtsp://127\\.0\\.0\\.1:\\d+/cam/realmonitor\\?channel=2&subtype=0&encrypt=1&proto=Private3"));
        assertEquals(Cipher.md5Hex("s-pass"), lastPlay().getString("psk"));
        assertEquals(List.of("audio on"), notes("audio"));
        window.stopRtspReal(true);
        await(() -> player.getPlayerStatus() == 0);

        // S2 has no P2P, so it plays from the platform; with both flags false the URL ends
        // /encrypt/assistStream and no audio note is added.
        assertEquals("began 0", play(() -> window.playRtspReal(new LCOpenSDK_ParamReal("ST", "S2", 0, "s-pass", "", 1, false, false))));
        assertEquals("rtsp://" + host + "/S2/real/0/1/encrypt/assistStream", lastPlay().getString("url"));
        assertEquals(1, notes("audio").size());
        // With both flags true the URL loses /encrypt/assistStream and audio is turned on again,
        // making two "audio on" notes.
        assertEquals("began 0", play(() -> window.playRtspReal(new LCOpenSDK_ParamReal("ST", "S2", 0, "s-pass", "", 1, true, true))));
        assertEquals("rtsp://" + host + "/S2/real/0/1", lastPlay().getString("url"));
        assertEquals(2, notes("audio on").size());

        assertEquals(0, window.stopAudio());
        assertEquals(0, window.playAudio());
        window.stopAudioEx();
        // stopAudio, playAudio and stopAudioEx add one note each, taking the count from 2 to 5;
        // stopAudioEx applies later, hence the wait.
        await(() -> notes("audio").size() == 5);
        assertEquals("audio off", notes("audio").get(4));
        window.stopRtspReal(false);
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
        await(() -> player.getPlayerStatus() == 0);

        // An unknown device reports a result instead of began, in both forms.
        assertTrue(play(() -> window.playRtspReal("ST", "NOPE", "x", 0, 0, false)).startsWith("result 0 "));
        assertTrue(play(() -> window.playRtspReal(new LCOpenSDK_ParamReal("ST", "NOPE", 0, "x", "", 0, false, false)))
                .startsWith("result 0 "));
        // Only the three successful plays (S1, S2, S2) were noted, so failed lookups never reach
        // the player.
        assertEquals(3, notes("play ").size());
    }

    @Test
    public void deviceRecordJob() throws JSONException {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = window(layout, events);
        PlayWindow player = window.getPlayWindow();

        // A P2P file playback appends "&encrypt=1" to the file name and marks the note as
        // playback.
        assertEquals("began 0", play(() -> window.playRtspPlaybackByFileName("ST", "S1", "s-pass", "f1.dav", 12.0)));
        assertTrue(lastPlay().getString("url").matches("rtsp://127\\.0\\.0\\.1:\\d+/f1\\.dav&encrypt=1"));
        assertTrue(lastPlay().getBoolean("isPlayback"));
        // A file the device does not list ends with result 1/0.
        assertEquals("result 0 1/0", play(() -> window.playRtspPlaybackByFileName("ST", "S1", "s-pass", "none.dav", 0)));
        // The expected times are formatted in the default locale and time zone, so the assertion
        // holds wherever the test runs.
        SimpleDateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        // As with live video, channel 1 appears as channel=2.
        assertEquals("began 0", play(() -> window.playRtspPlaybackByUtcTime("ST", "S1", "s-pass", 1, START, END, 0, false, null)));
        assertTrue(lastPlay().getString("url").matches("rtsp://127\\.0\\.0\\.1:\\d+/cam/playback\\?channel=2&subtype=0&starttime="
                + format.format(new Date(START)) + "&endtime=" + format.format(new Date(END)) + "&encrypt=1"));
        window.stopRtspPlayback(true);
        await(() -> player.getPlayerStatus() == 0);

        // The dispatcher: platform 3 plays by file (here the platform's address), platform 1 by
        // time over the device-SDK session.
        assertEquals("began 0", play(() -> window.playRtspPlayback("ST", "S2", 0, "s-pass", "f2.dav", START, END, 0, 0, false)));
        assertEquals("rtsp://" + host + "/S2/playback/f2.dav/encrypt", lastPlay().getString("url"));
        window.stopRtspPlayback(false);
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
        await(() -> player.getPlayerStatus() == 0);
        assertEquals("began 0", play(() -> window.playRtspPlayback(
                new LCOpenSDK_ParamDeviceRecord("ST", "E1", 0, "e-pass", "", "f3.dav", START, END, 0, 0, false))));
        // The device-SDK session path notes a sessionId and gives the times in seconds: START /
        // 1000.
        assertTrue(lastPlay().has("sessionId"));
        assertEquals(START / 1000, lastPlay().getLong("startTime"));
        assertEquals(END / 1000, lastPlay().getLong("endTime"));
    }

    @Test
    public void cloudRecordJob() throws JSONException {
        FrameLayout layout = layout();
        LCOpenSDK_PlayWindow window = window(layout, events);
        PlayWindow player = window.getPlayWindow();
        // The slice prefix has no scheme and carries device, channel and token.
        String slicePrefix = host + "/openapi/generateDavUrlByPath?deviceId=S1&channelId=0&token=ST";

        // A cloud record plays from an HTTP .m3u8 address named by device and region id.
        assertEquals("began 0", play(() -> window.playCloud("ST", "S1", "0", "s-pass", "C1", 1, 0, 30)));
        assertEquals("http://" + host + "/cloud/S1/C1.m3u8", lastPlay().getString("url"));
        assertEquals(slicePrefix, lastPlay().getString("slicePrefix"));
        window.stopCloud(true);
        await(() -> player.getPlayerStatus() == 0);

        assertEquals("began 0", play(() -> window.playCloud(
                new LCOpenSDK_ParamCloudRecord("ST", "S1", 0, "s-pass", "", "C1", 1, 5, 30))));
        assertEquals(slicePrefix, lastPlay().getString("slicePrefix"));
        // The offset from the ParamCloudRecord form is passed through unchanged.
        assertEquals(5, lastPlay().getInt("offsetTime"));
        window.stopCloud(false);
        assertEquals(View.GONE, layout.getChildAt(0).getVisibility());
        await(() -> player.getPlayerStatus() == 0);

        // C9 is not among S1's cloud records, so the platform answers RC1002.
        assertEquals("result 0 RC1002/99", play(() -> window.playCloud("ST", "S1", "0", "s-pass", "C9", 1, 0, 30)));
    }

    /**
     * The stream key by platform (2: derived from the psk's MD5; 4 with encrypt mode 0: the device
     * id), the six-argument form's platform path (no "/assistStream"), and the private protocol's
     * P2P address (HTTP, port 8086 when the device gives none, no encrypt for mode 0).
     */
    @Test
    public void keysAndAddressesByDevice() throws JSONException {
        LCOpenSDK_PlayWindow window = window(layout(), events);
        // S3 is platform 2: a platform URL with /encrypt but no /assistStream, and a psk of
        // secretKey over the password's MD5 hex.
        assertEquals("began 0", play(() -> window.playRtspReal("ST", "S3", "s-pass", 0, 0, false)));
        assertEquals("rtsp://" + host + "/S3/real/0/0/encrypt", lastPlay().getString("url"));
        assertEquals(Cipher.secretKey(Cipher.md5Hex("s-pass")), lastPlay().getString("psk"));

        // S4 (platform 4, RTSV1, P2P) gets an address with no scheme prefix, and its psk is the
        // device id.
        assertEquals("began 0", play(() -> window.playRtspReal(new LCOpenSDK_ParamReal("ST", "S4", 0, "s-pass", "", 1, false, false))));
        assertTrue(lastPlay().getString("url").matches(
                "127\\.0\\.0\\.1:\\d+/live/realmonitor\\.xav\\?channel=1&subtype=1&proto=Private3"));
        assertEquals("S4", lastPlay().getString("psk"));
    }

    /**
     * The optimized route sends getRtspUrl to the stream entry address it was given, in each form
     * createServerParam reads (protocol://host:port, host:port), not to the SDK's endpoint; an
     * address of another form falls back to the endpoint. A play token carries the address, and
     * the endpoint is one the platform does not answer on.
     */
    @Test
    public void streamEntryAddressForms() {
        // The key must match the one the play token is encrypted with below; the endpoint points
        // at a path the platform does not serve.
        LCOpenSDK_Strore.getInstance().setKey("app-key");
        SdkInfo.getInstance().setEndpoint("http://" + host + "/nowhere");
        LCOpenSDK_PlayWindow window = window(layout(), events);

        assertEquals("began 0", play(() -> window.playRtspReal(token("http://" + host))));
        // host:port means https when the address ends in 443: then the plain stand-in can't answer.
        assertEquals(host.endsWith("443") ? "result 0 -1000/99" : "began 0",
                play(() -> window.playRtspReal(token(host))));
        // "h:host:x" fits neither form, so the request goes to the endpoint and fails with 404.
        assertEquals("result 0 404/99", play(() -> window.playRtspReal(token("h:" + host + ":x"))));
    }

    private static LCOpenSDK_ParamReal token(String streamEntryAddr) {
        // The token's device JSON uses the field names the SDK reads, "platForm" spelling
        // included.
        String device = "{\"ability\": \"HSEncrypt\", \"encryptMode\": 1, \"platForm\": 3, \"devLoginName\": \"admin\","
                + " \"devLoginPassword\": \"s-pass\", \"streamInfo\": {\"streamEntryAddr\": \"" + streamEntryAddr + "\"}}";
        // The token is the device JSON encrypted with the app key, then Base64-encoded.
        String playToken = Base64.getEncoder().encodeToString(Cipher.encrypt(device.getBytes(), "app-key"));
        // S2 with no P2P would otherwise go through the platform; the token supplies its stream
        // entry address instead.
        return new LCOpenSDK_ParamReal("ST", "S2", 0, "s-pass", playToken, 0, false, false);
    }

    /**
     * The first began or result the listener hears after the call.
     */
    private String play(Runnable call) {
        // Starting the scan at the current size ignores events from earlier plays.
        int from = events.heard.size();
        call.run();
        // The scan is repeated after the wait to return the event it found.
        await(() -> outcome(from) != null);
        return outcome(from);
    }

    private String outcome(int from) {
        List<String> heard = events.heard;
        for (int i = from; i < heard.size(); i++) {
            // Other events, such as "finished" or "stream", are skipped.
            if (heard.get(i).startsWith("began") || heard.get(i).startsWith("result")) {
                return heard.get(i);
            }
        }
        // null tells the wait that no outcome has arrived yet.
        return null;
    }

    private static JSONObject lastPlay() throws JSONException {
        List<String> plays = notes("play ");
        // The last "play " note is the newest; without the prefix the rest is JSON.
        return new JSONObject(plays.get(plays.size() - 1).substring("play ".length()));
    }
}
