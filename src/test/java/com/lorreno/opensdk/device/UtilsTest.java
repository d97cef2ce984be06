/*
 * Checks LCOpenSDK_Utils' two decryptPic forms, decryptPlayToken, playing from a play token, and
 * setSaveStreamFlag. Content is sealed with Cipher under a passphrase. The decryptPic helper seals
 * "JPEG" and returns the result code and opened text, such as "0 JPEG" or "2 ". A play token is
 * TOK1's description sealed under a key and Base64-encoded. When the stored key opens it, a play
 * skips the device lookup. Play and talk parameters are read back from the notes as JSON.
 */
package com.lorreno.opensdk.device;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.lorreno.opensdk.SdkTestSupport;
import com.lorreno.opensdk.listener.LCOpenSDK_TalkerListener;
import com.lorreno.opensdk.media.LCOpenSDK_ParamReal;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.LCOpenSDK_Strore;
import com.lorreno.opensdk.media.LCOpenSDK_Talk;
import com.lorreno.opensdk.utils.LCOpenSDK_Utils;
import com.lorreno.opensdk.utils.LCOpenSDK_Utils.StreamType;
import com.lorreno.standin.Cipher;
import com.lorreno.standin.PlatformServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Base64;
import java.util.List;

/** decryptPic (both forms), decryptPlayToken, a play-token play, setSaveStreamFlag. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * The same key seals the play tokens and is stored for the play-window test.
     */
    private static final String KEY = "app-token-key";

    @Before
    public void table() {
        SdkTestSupport.useTable("""
                {"tokens": ["T"], "devices": [
                 {"id": "PIC1", "user": "admin", "password": "login-pw", "platform": 3, "encryptMode": 1},
                 {"id": "TOK1", "user": "admin", "password": "tok-pw", "platform": 3, "encryptMode": 1}]}
                """);
    }

    @Test
    public void picturesAndPlayTokensOpenWithTheirKeys() throws Exception {
        // The plain form opens a picture sealed with the MD5 hex of the key it is given.
        assertEquals("0 JPEG", decryptPic(Cipher.md5Hex("camera-key"), "camera-key", false));
        // The platform form tries the login password and the key's MD5 first, then the raw key.
        assertEquals("0 JPEG", decryptPic("raw-device-key", "raw-device-key", true));

        // playToken returns Base64 text, and its length is passed as the input length.
        String token = playToken(KEY);
        // length[0] receives how many bytes were written into plain.
        byte[] plain = new byte[token.length()];
        int[] length = {0};
        assertEquals(0, LCOpenSDK_Utils.decryptPlayToken("TOK1", 0, token, token.length(), KEY, KEY.length(),
                plain, length));
        // The opened JSON carries the device login password from the token.
        assertEquals("tok-pw", new JSONObject(new String(plain, 0, length[0], UTF_8)).getString("devLoginPassword"));
    }

    @Test
    public void decryptPicFallsBackToTheDeviceAndReportsAWrongKey() {
        // With an empty key both forms fall back to the device: content sealed with the MD5 of
        // PIC1's id opens.
        assertEquals("0 JPEG", decryptPic(Cipher.md5Hex("PIC1"), "", false));
        assertEquals("0 JPEG", decryptPic(Cipher.md5Hex("PIC1"), "", true));
        // The platform form also opens content sealed with PIC1's login password even though a
        // different key is given.
        assertEquals("0 JPEG", decryptPic("login-pw", "other-key", true));
        // When no candidate matches, the result is 2 and the length stays 0, so the text is empty.
        assertEquals("2 ", decryptPic("someone-else", "camera-key", false));
        assertEquals("2 ", decryptPic("someone-else", "raw-device-key", true));
    }

    @Test
    public void aPlayWithAPlayTokenAndTheStoredKeyNeedsNoDeviceLookup() throws Exception {
        LCOpenSDK_Strore.getInstance().setKey(KEY);
        // Marks the method log's length, so only requests made by these plays are checked.
        int before = PlatformServer.methods().size();
        LCOpenSDK_PlayWindow window = SdkTestSupport.window(SdkTestSupport.layout(), new SdkTestSupport.Events());
        window.playRtspReal(new LCOpenSDK_ParamReal("T", "TOK1", 0, "tok-pw", playToken(KEY), 0, false, false));
        SdkTestSupport.await(() -> SdkTestSupport.notes("play ").size() == 1);
        // The stored key opened the token, so the play went to the stream address inside it with
        // no deviceInfo request, though getRtspUrl was still asked.
        assertTrue(noted("play ", 0, "url").endsWith("/TOK1/real/0/0"));
        assertFalse(askedSince(before).contains("deviceInfo"));
        assertTrue(askedSince(before).contains("getRtspUrl"));

        // A token the stored key does not open: the device is looked up instead.
        window.playRtspReal(new LCOpenSDK_ParamReal("T", "TOK1", 0, "tok-pw", playToken("other"), 0, false, false));
        SdkTestSupport.await(() -> SdkTestSupport.notes("play ").size() == 2);
        assertTrue(askedSince(before).contains("deviceInfo"));
    }

    @Test
    public void saveStreamFlagReachesTheFollowingParametersOfItsType() throws Exception {
        LCOpenSDK_PlayWindow window = SdkTestSupport.window(SdkTestSupport.layout(), new SdkTestSupport.Events());
        LCOpenSDK_Talk.setListener(new LCOpenSDK_TalkerListener() {
        });
        // The flag is set for talk only: the real play that follows gets an empty directory and
        // the talk gets the data directory.
        LCOpenSDK_Utils.setSaveStreamFlag(true, StreamType.TYPE_TALK);
        window.playRtspReal("T", "PIC1", "login-pw", 0, 0, false);
        LCOpenSDK_Talk.playTalk("T", "PIC1", "login-pw", false);
        SdkTestSupport.await(() -> !SdkTestSupport.notes("play ").isEmpty()
                && !SdkTestSupport.notes("talk ").isEmpty());
        assertEquals("", noted("play ", 0, "streamSaveDirectory"));
        assertEquals("/sdcard/data/", noted("talk ", 0, "streamSaveDirectory"));

        // Once set for the real type, the next real play gets the directory too.
        LCOpenSDK_Utils.setSaveStreamFlag(true, StreamType.TYPE_REAL);
        window.playRtspReal("T", "PIC1", "login-pw", 0, 0, false);
        SdkTestSupport.await(() -> SdkTestSupport.notes("play ").size() == 2);
        assertEquals("/sdcard/data/", noted("play ", 1, "streamSaveDirectory"));
    }

    /** decryptPic's result and text for "JPEG" sealed with the passphrase; form 2 when onPlatform. */
    private static String decryptPic(String sealedWith, String key, boolean onPlatform) {
        // 64 bytes is ample for the four-byte text.
        byte[] sealed = Cipher.encrypt("JPEG".getBytes(UTF_8), sealedWith);
        byte[] out = new byte[64];
        int[] length = {0};
        // The platform form takes the token "T" as its first argument.
        int result = onPlatform ? LCOpenSDK_Utils.decryptPic("T", sealed, sealed.length, "PIC1", key, out, length)
                : LCOpenSDK_Utils.decryptPic(sealed, sealed.length, "PIC1", key, out, length);
        return result + " " + new String(out, 0, length[0], UTF_8);
    }

    private static List<String> askedSince(int before) {
        // A live view of the log from the mark on, read right after the plays.
        return PlatformServer.methods().subList(before, PlatformServer.methods().size());
    }

    /** A value in the parameters JSON of the n-th stand-in note with that prefix, "" when absent. */
    private static String noted(String prefix, int n, String name) throws Exception {
        // The text after the prefix is the parameters JSON.
        return new JSONObject(SdkTestSupport.notes(prefix).get(n).substring(prefix.length())).optString(name);
    }

    /** TOK1's description, with stream info pointing at the platform, sealed with the key. */
    private static String playToken(String key) throws Exception {
        // Platform 3 and a stream entry address pointing at the platform server, so a play from
        // this token goes there.
        JSONObject description = new JSONObject().put("platForm", 3).put("devLoginName", "admin")
                .put("devLoginPassword", "tok-pw").put("streamInfo", new JSONObject().put("rtspToken", "rt1")
                        .put("streamEntryAddr", PlatformServer.start()));
        return Base64.getEncoder().encodeToString(Cipher.encrypt(description.toString().getBytes(UTF_8), key));
    }
}
