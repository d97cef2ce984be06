/*
 * Builds the JSON a talk session is started with. Constructors and the audio setters write keys
 * through put, with null stored as JSON null. The shared-link constructor reuses the address
 * constructor and adds its own keys. Setters may be called any number of times before
 * toJsonString, the last value winning, and toJsonString adds the inherited save directory at that
 * moment.
 */
package com.lorreno.common.talk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parameters of one talk session, handed to AudioTalker. Like PlayerParam, it names every value it
 * is given in its JSON, plus the audio settings and, once set, the stream save directory.
 */
public class TalkerParam extends TalkParam {

    private final JSONObject json = new JSONObject();

    /**
     * Talk over a stream address.
     */
    public TalkerParam(String url, int encryptMode, String key, String deviceId, String userName, String password) {
        put("url", url);
        put("encryptMode", encryptMode);
        put("key", key);
        put("deviceId", deviceId);
        put("userName", userName);
        put("password", password);
    }

    /**
     * Talk over a device-SDK session.
     */
    public TalkerParam(long netsdkHandle, boolean transfer, int channel, boolean enableAudio) {
        put("netsdkHandle", netsdkHandle);
        put("transfer", transfer);
        put("channel", channel);
        put("enableAudio", enableAudio);
    }

    /**
     * Talk over the shared (second) link: no address, the target "deviceId+channel" instead.
     */
    public TalkerParam(String url, int encryptMode, String key, String userName, String password, int shareMode,
                       String shareTarget, boolean useTls, String wsseKey, String deviceId, String streamId,
                       String dataType) {
        // The address constructor takes deviceId fourth, before userName and password, so the
        // arguments are reordered here.
        this(url, encryptMode, key, deviceId, userName, password);
        put("shareMode", shareMode);
        put("shareTarget", shareTarget);
        put("useTls", useTls);
        put("wsseKey", wsseKey);
        put("streamId", streamId);
        put("dataType", dataType);
    }

    /**
     * An audio setting never set leaves its key out of the JSON entirely.
     */
    public void setSampleDepth(int sampleDepth) {
        put("sampleDepth", sampleDepth);
    }

    public void setSampleRateMode(int sampleRateMode) {
        put("sampleRateMode", sampleRateMode);
    }

    public void setEncodeType(int encodeType) {
        put("encodeType", encodeType);
    }

    public String toJsonString() {
        // Inherited from TalkParam and read now, so a directory set after construction still
        // applies.
        if (streamSaveDirectory != null) {
            put("streamSaveDirectory", streamSaveDirectory);
        }
        return json.toString();
    }

    private void put(String name, Object value) {
        try {
            // A null argument becomes JSONObject.NULL because a plain null would remove the key.
            json.put(name, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(name + " is not a JSON value", e);
        }
    }
}
