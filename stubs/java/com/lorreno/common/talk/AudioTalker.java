package com.lorreno.common.talk;

import com.lorreno.standin.Cipher;
import com.lorreno.standin.DeviceTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native talker. A talk starts when the device table has the device its
 * parameters lead to and the device takes their key; the steps after it (sampling, sound) work
 * only while talking. Results go to the AudioTalkerListener.
 */
public class AudioTalker {

    private JSONObject param = new JSONObject();
    private AudioTalkerListener listener;
    private volatile boolean talking;
    private volatile boolean sampling;
    private volatile boolean sound;

    public void setTalkerParam(TalkerParam talkerParam) {
        try {
            param = new JSONObject(talkerParam.toJsonString());
        } catch (JSONException e) {
            param = new JSONObject();
        }
    }

    public void setListener(AudioTalkerListener listener) {
        this.listener = listener;
    }

    /**
     * 1 when the talk began, 0 when it did not.
     */
    public int startTalk() {
        DeviceTable.note("talk " + param);
        JSONObject device = DeviceTable.device(deviceId());
        if (device == null) {
            return 0;
        }
        if (param.optInt("encryptMode") != 0 && Cipher.refusesKey(device, text("key"))) {
            if (listener != null) {
                listener.onTalkResult("7", 0);
            }
            return 0;
        }
        talking = true;
        if (listener != null) {
            listener.onTalkPlayReady();
        }
        return 1;
    }

    public int startSampleAudio() {
        sampling = talking;
        return talking ? 1 : 0;
    }

    public int playSound() {
        sound = talking;
        return talking ? 1 : 0;
    }

    public int stopSound() {
        sound = false;
        return talking ? 1 : 0;
    }

    public int stopTalk() {
        boolean wasTalking = talking;
        talking = false;
        sound = false;
        return wasTalking ? 1 : 0;
    }

    public int stopSampleAudio() {
        boolean wasSampling = sampling;
        sampling = false;
        return wasSampling ? 1 : 0;
    }

    public void release() {
        stopTalk();
        stopSampleAudio();
        listener = null;
    }

    /**
     * The device the talk goes to: the session's, the share target's, the address's, or the id
     * given.
     */
    private String deviceId() {
        if (param.has("netsdkHandle")) {
            return DeviceTable.deviceOfSession(param.optLong("netsdkHandle"));
        }
        String target = text("shareTarget");
        if (target != null && !target.isEmpty()) {
            int plus = target.indexOf('+');
            return plus < 0 ? target : target.substring(0, plus);
        }
        String id = DeviceTable.deviceOfUrl(text("url"));
        return id != null ? id : text("deviceId");
    }

    private String text(String name) {
        return param.isNull(name) ? null : param.optString(name);
    }
}
