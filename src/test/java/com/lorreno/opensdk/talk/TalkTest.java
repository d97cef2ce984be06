/*
 * Drives LCOpenSDK_Talk through start and stop cycles against a device table loaded before each
 * test and a local platform server, and checks what the talk layer recorded. Each test starts a
 * session through talk(), which clears the listener's events, runs the start call and blocks until
 * a chosen last event arrives. lastTalk() then parses the newest "talk " note as JSON so the test
 * can check its url, key, encryptMode or shareTarget. stop() ends a session and polls until
 * playSound reports -1, so the next start never meets a session still closing. All tests share one
 * Heard listener, registered statically in setUp.
 */
package com.lorreno.opensdk.talk;

import static com.lorreno.opensdk.SdkTestSupport.await;
import static com.lorreno.opensdk.SdkTestSupport.notes;
import static com.lorreno.opensdk.SdkTestSupport.useTable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorreno.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lorreno.opensdk.media.LCOpenSDK_ParamTalk;
import com.lorreno.opensdk.media.LCOpenSDK_Talk;
import com.lorreno.standin.Cipher;
import com.lorreno.standin.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A talk session through LCOpenSDK_Talk, against the platform and talker stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkTest {

    /**
     * Devices differ in just the fields the assertions depend on: TK1 and TK4 only by platform,
     * TK2 adds TCM, TK3 has no ability and encrypt mode 0, TS1 and TS2 carry TSVS on an IPC and an
     * NVR, and E1 and E2 differ only in the p2p flag.
     */
    private static final String TABLE = """
            {"tokens": ["TT"], "devices": [
             {"id": "TK1", "user": "admin", "password": "tk-pass", "ability": "HSEncrypt", "platform": 3,
              "encryptMode": 1, "catalog": "IPC"},
             {"id": "TK2", "user": "admin", "password": "tk-pass", "ability": "HSEncrypt,TCM", "platform": 3,
              "encryptMode": 1, "catalog": "IPC"},
             {"id": "TK3", "user": "admin", "password": "tk-pass", "ability": "", "platform": 4,
              "encryptMode": 0, "catalog": "IPC"},
             {"id": "TK4", "user": "admin", "password": "tk-pass", "ability": "HSEncrypt", "platform": 2,
              "encryptMode": 1, "catalog": "IPC"},
             {"id": "TS1", "user": "admin", "password": "tk-pass", "ability": "HSEncrypt,TSVS", "platform": 3,
              "encryptMode": 1, "catalog": "IPC"},
             {"id": "TS2", "user": "admin", "password": "tk-pass", "ability": "TSVS", "platform": 3,
              "encryptMode": 1, "catalog": "NVR"},
             {"id": "E1", "user": "admin", "password": "e-pass", "ability": "", "platform": 1,
              "encryptMode": 0, "port": 37777, "catalog": "IPC", "p2p": true},
             {"id": "E2", "user": "admin", "password": "e-pass", "ability": "", "platform": 1,
              "encryptMode": 0, "port": 37777, "catalog": "IPC"}]}
            """;

    /**
     * A CopyOnWriteArrayList, because callbacks may append while the test thread reads the list
     * inside await.
     */
    private final Heard heard = new Heard();
    private String host;

    @Before
    public void setUp() {
        useTable(TABLE);
        host = PlatformServer.start().substring("http://".length());
        LCOpenSDK_Talk.setListener(heard);
    }

    @Test
    public void talkJob() throws Exception {
        // For TK1 (platform 3, encrypt mode 1) the three-argument form gives a URL ending in
        // /talk/encrypt with no channel, and its key is the MD5 hex of the password.
        assertEquals(List.of("ready"), talk(() -> LCOpenSDK_Talk.playTalk("TT", "TK1", "tk-pass", false), "ready"));
        assertEquals("rtsp://" + host + "/TK1/talk/encrypt", lastTalk().getString("url"));
        assertEquals(Cipher.md5Hex("tk-pass"), lastTalk().getString("key"));
        // While a session is up, playSound and stopSound return 1; once stopped they return -1.
        assertEquals(1, LCOpenSDK_Talk.playSound());
        assertEquals(1, LCOpenSDK_Talk.stopSound());

        LCOpenSDK_Talk.stopTalk();
        // stopTalk does not finish at once, so the test polls playSound for -1 before checking
        // stopSound.
        await(() -> LCOpenSDK_Talk.playSound() == -1);
        assertEquals(-1, LCOpenSDK_Talk.stopSound());

        // The ParamTalk form with channel 0 appends "/0" after /encrypt, which the three-argument
        // form leaves out.
        assertEquals(List.of("ready"), talk(() -> LCOpenSDK_Talk.playTalk(
                new LCOpenSDK_ParamTalk("TT", "TK1", 0, "tk-pass", "", false)), "ready"));
        assertEquals("rtsp://" + host + "/TK1/talk/encrypt/0", lastTalk().getString("url"));

        // Switching to another camera: a stop straight before the next talk, whose task waits for
        // the class while the app goes on.
        assertEquals(List.of("ready"), talk(() -> {
            // The expected result is a single "ready" and the URL of TK3, so a stop issued back to
            // back with the next play must not cancel that new talk.
            synchronized (LCOpenSDK_Talk.class) {
                LCOpenSDK_Talk.stopTalk();
                LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TK3", 0, "tk-pass", "", false));
            }
        }, "ready"));
        // TK3 has encrypt mode 0, so its URL has no /encrypt segment.
        assertEquals("rtsp://" + host + "/TK3/talk/0", lastTalk().getString("url"));
        stop();
    }

    /**
     * The transferStream path: /talk, /encrypt, the channel (not for -1), /TCM, and the encrypt mode.
     */
    @Test
    public void talkAddressSuffixes() throws Exception {
        // TK2's TCM ability appends /TCM after /encrypt, and the recorded encryptMode is 3 even
        // though the table gives 1.
        talk(() -> LCOpenSDK_Talk.playTalk("TT", "TK2", "tk-pass", false), "ready");
        assertEquals("rtsp://" + host + "/TK2/talk/encrypt/TCM", lastTalk().getString("url"));
        assertEquals(3, lastTalk().getInt("encryptMode"));

        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TK2", 2, "tk-pass", "", false)), "ready");
        assertEquals("rtsp://" + host + "/TK2/talk/encrypt/2/TCM", lastTalk().getString("url"));
        assertEquals(3, lastTalk().getInt("encryptMode"));

        // Channel -1 drops the channel segment, giving the same URL as the three-argument form.
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TK2", -1, "tk-pass", "", false)), "ready");
        assertEquals("rtsp://" + host + "/TK2/talk/encrypt/TCM", lastTalk().getString("url"));

        // Encrypt mode 0: the channel segment stays, /encrypt goes, and encryptMode is recorded as
        // 0.
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TK3", 1, "tk-pass", "", false)), "ready");
        assertEquals("rtsp://" + host + "/TK3/talk/1", lastTalk().getString("url"));
        assertEquals(0, lastTalk().getInt("encryptMode"));
        stop();
    }

    /**
     * The optimized route through getRtspUrl, and the TSVS "second" route (no address, target
     * deviceId+channel, channel -1 as 0; an NVR stays on the first route).
     */
    @Test
    public void talkRoutes() throws Exception {
        // The final true selects the optimized route; without a channel the path ends /talk/0/0.
        talk(() -> LCOpenSDK_Talk.playTalk("TT", "TK1", "tk-pass", true), "ready");
        assertEquals("rtsp://" + host + "/TK1/talk/0/0", lastTalk().getString("url"));

        // With channel 1 the optimized route returns a different path and adds the query
        // encrypt=1.
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TK1", 1, "tk-pass", "", true)), "ready");
        assertEquals("rtsp://" + host + "/TK1/talk/1/5?encrypt=1", lastTalk().getString("url"));

        // TS1 has TSVS on an IPC, so the talk goes by share target instead of address: url empty,
        // target "TS1+2" from device id and channel.
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TS1", 2, "tk-pass", "", false)), "ready");
        JSONObject shared = lastTalk();
        assertEquals("", shared.getString("url"));
        assertEquals("TS1+2", shared.getString("shareTarget"));
        assertEquals("talk", shared.getString("dataType"));

        // Channel -1 is written as 0 in the share target, giving "TS1+0".
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TS1", -1, "tk-pass", "", false)), "ready");
        assertEquals("TS1+0", lastTalk().getString("shareTarget"));

        // TS2 is an NVR, so despite TSVS it gets an ordinary URL and its note has no shareTarget
        // key at all.
        talk(() -> LCOpenSDK_Talk.playTalk(new LCOpenSDK_ParamTalk("TT", "TS2", 1, "tk-pass", "", false)), "ready");
        assertEquals("rtsp://" + host + "/TS2/talk/1", lastTalk().getString("url"));
        assertFalse(lastTalk().has("shareTarget"));
        stop();
    }

    /**
     * The key by platform (2: derived from the psk's MD5; 4 with encrypt mode 0: the device id),
     * and the errors: a refused key, an unknown device, a wrong token.
     */
    @Test
    public void talkKeysAndErrors() throws Exception {
        // TK4 is platform 2: the key is Cipher.secretKey applied to the password's MD5 hex.
        talk(() -> LCOpenSDK_Talk.playTalk("TT", "TK4", "tk-pass", false), "ready");
        assertEquals(Cipher.secretKey(Cipher.md5Hex("tk-pass")), lastTalk().getString("key"));
        // TK3 is platform 4 with encrypt mode 0: the key is the device id itself.
        talk(() -> LCOpenSDK_Talk.playTalk("TT", "TK3", "tk-pass", false), "ready");
        assertEquals("TK3", lastTalk().getString("key"));

        // A wrong password yields four events in this order; talk() waits for the last one,
        // "-4000/99", and returns the whole sequence.
        assertEquals(List.of("7/0", "-2000/99", "-3000/99", "-4000/99"), talk(() -> LCOpenSDK_Talk.playTalk(
                new LCOpenSDK_ParamTalk("TT", "TK1", 0, "wrong", "", false)), "-4000/99"));
        // Counting "talk " notes before the failing calls lets the end of the test show that an
        // unknown device or a bad token never gets as far as noting a talk.
        int talks = notes("talk ").size();
        assertEquals(List.of("DV1002/99"), talk(() -> LCOpenSDK_Talk.playTalk("TT", "NOPE", "x", false), "DV1002/99"));
        assertEquals(List.of("DV1002/99"), talk(() -> LCOpenSDK_Talk.playTalk(
                new LCOpenSDK_ParamTalk("TT", "NOPE", 0, "x", "", false)), "DV1002/99"));
        // "BAD" is not in the table's token list, so the platform refuses it with OP1012.
        assertEquals(List.of("OP1012/99"), talk(() -> LCOpenSDK_Talk.playTalk("BAD", "TK1", "x", false), "OP1012/99"));
        assertEquals(talks, notes("talk ").size());
        stop();
    }

    /**
     * Platform 0/1 talks over the device-SDK session of a device P2P reaches; without a session
     * the listener hears "-1".
     */
    @Test
    public void easy4ipTalkUsesDeviceSdkSession() throws Exception {
        // E2 has no p2p flag, so no device-SDK session exists and the listener hears only "-1/99".
        assertEquals(List.of("-1/99"), talk(() -> LCOpenSDK_Talk.playTalk("TT", "E2", "e-pass", false), "-1/99"));

        // E1 is reachable over P2P; its note carries a positive netsdkHandle instead of a URL.
        assertEquals(List.of("ready"), talk(() -> LCOpenSDK_Talk.playTalk("TT", "E1", "e-pass", false), "ready"));
        assertTrue(lastTalk().getLong("netsdkHandle") > 0);
        // stop() between the two forms waits for playSound to report -1, so the ParamTalk form
        // starts with no session open.
        stop();
        assertEquals(List.of("ready"), talk(() -> LCOpenSDK_Talk.playTalk(
                new LCOpenSDK_ParamTalk("TT", "E1", 0, "e-pass", "", false)), "ready"));
        assertTrue(lastTalk().getLong("netsdkHandle") > 0);
        stop();
    }

    /**
     * Starts a talk and runs until the listener hears the given last event; returns all it heard.
     */
    private List<String> talk(Runnable call, String last) {
        // Clearing first makes the returned list hold only what this call produced.
        heard.events.clear();
        call.run();
        // The returned list contains everything heard up to the moment last appears, so comparing
        // the whole list also catches unexpected events before it.
        await(() -> heard.events.contains(last));
        // A copy, so events arriving after the wait do not change what the caller compares.
        return new ArrayList<>(heard.events);
    }

    private static JSONObject lastTalk() throws Exception {
        // Taking the last element fails with an index exception if no talk has been noted yet.
        List<String> talks = notes("talk ");
        return new JSONObject(talks.get(talks.size() - 1).substring("talk ".length()));
    }

    private static void stop() {
        LCOpenSDK_Talk.stopTalk();
        // Same wait as after stopTalk in talkJob: playSound returns -1 only once the session is
        // gone.
        await(() -> LCOpenSDK_Talk.playSound() == -1);
    }

    /**
     * Turns each callback into a string, so tests can compare whole event sequences with List.of.
     */
    private static class Heard extends LCOpenSDK_TalkerListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onTalkResult(String error, int type) {
            // An error event reads as error and type joined by "/", e.g. "-1/99".
            events.add(error + "/" + type);
        }

        @Override
        public void onTalkPlayReady() {
            events.add("ready");
        }
    }
}
