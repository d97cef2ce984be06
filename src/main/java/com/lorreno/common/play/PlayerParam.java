/*
 * Builds the JSON object the native player is started with. Each constructor writes its arguments
 * through put, which stores null as JSON null, so every named key is present. The longer stream
 * constructors delegate to shorter ones and add keys on top. setContext may be called at any time
 * before toJsonString, which adds the class-wide save directory at that moment and returns the
 * text.
 */
package com.lorreno.common.play;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of one stream, handed to the native player as JSON (PlayWindow.play). Each
 * constructor names every value it is given; the context and, once set, the stream save
 * directory are added.
 */
public class PlayerParam {

    /**
     * Folder the player copies the raw stream into. Null leaves the stream unsaved.
     */
    private static String streamSaveDirectory;

    /**
     * One object per stream; a key written again replaces the earlier value of the same name.
     */
    private final JSONObject json = new JSONObject();

    public static void setStreamSaveDirectory(String directory) {
        streamSaveDirectory = directory;
    }

    /**
     * A local file.
     */
    public PlayerParam(String filePath) {
        put("filePath", filePath);
    }

    /**
     * A live (isPlayback false) or recorded stream that needs no login.
     */
    public PlayerParam(boolean isPlayback, String url, int encryptMode, String psk, double speed) {
        // Delegates with a null user name and password, so both keys appear as JSON null.
        this(isPlayback, url, null, null, encryptMode, psk, speed);
    }

    public PlayerParam(boolean isPlayback, String url, String userName, String password, int encryptMode,
                       String psk, double speed) {
        put("isPlayback", isPlayback);
        put("url", url);
        put("userName", userName);
        put("password", password);
        put("encryptMode", encryptMode);
        put("psk", psk);
        put("speed", speed);
    }

    /**
     * A stream of the private protocol. shareMode 1 with shareTarget "deviceId+channel" asks for
     * the shared (second) link.
     */
    public PlayerParam(boolean isPlayback, String url, String userName, String password, int encryptMode,
                       String psk, double speed, String deviceId, String wsseKey, int shareMode,
                       String shareTarget, boolean useTls) {
        // The base keys come from the seven-argument constructor; the private-protocol keys are
        // added after them.
        this(isPlayback, url, userName, password, encryptMode, psk, speed);
        put("deviceId", deviceId);
        put("wsseKey", wsseKey);
        put("shareMode", shareMode);
        put("shareTarget", shareTarget);
        put("useTls", useTls);
    }

    /**
     * A cloud recording: the record URL, and the prefix its slices are fetched under.
     */
    public PlayerParam(String url, String slicePrefix, String psk, int encryptMode, int offsetTime, int timeout,
                       int mediaType, String userName, String password, String deviceId) {
        // Unlike the live and playback constructors, this one writes no isPlayback key.
        put("url", url);
        put("slicePrefix", slicePrefix);
        put("psk", psk);
        put("encryptMode", encryptMode);
        put("offsetTime", offsetTime);
        put("timeout", timeout);
        put("mediaType", mediaType);
        put("userName", userName);
        put("password", password);
        put("deviceId", deviceId);
    }

    /**
     * A live stream over a device-SDK session.
     */
    public PlayerParam(int channel, int streamType, long sessionId) {
        put("channel", channel);
        put("streamType", streamType);
        put("sessionId", sessionId);
    }

    /**
     * A recording over a device-SDK session, between two times in seconds.
     */
    public PlayerParam(int channel, int streamType, long sessionId, long startTime, long endTime, int recordType) {
        // Adds the time range and record type to the live-session keys.
        this(channel, streamType, sessionId);
        put("startTime", startTime);
        put("endTime", endTime);
        put("recordType", recordType);
    }

    /**
     * The key is added when this is called, and a second call replaces it.
     */
    public void setContext(String context) {
        put("context", context);
    }

    public String toJsonString() {
        // Read at serialisation rather than construction, so a directory set after the param was
        // built still applies.
        if (streamSaveDirectory != null) {
            put("streamSaveDirectory", streamSaveDirectory);
        }
        return json.toString();
    }

    private void put(String name, Object value) {
        try {
            // Null becomes JSONObject.NULL because JSONObject.put with a plain null removes the
            // key instead of writing it.
            json.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name + " is not a JSON value", e);
        }
    }
}
