/*
 * Each talk callback does nothing unless overridden, so an app overrides only the ones it needs.
 */
package com.lorreno.opensdk.listener;

/**
 * What an app subclasses to hear a talk session (LCOpenSDK_Talk.setListener).
 */
public abstract class LCOpenSDK_TalkerListener {

    /**
     * @param type 99 for the SDK's own checks, else the talker's
     */
    public void onTalkResult(String error, int type) {
    }

    public void onTalkPlayReady() {
    }

    public void onAudioReceive(byte[] data, int dataLen, int audioEncodeType, int audioSampleRate, int audioSampleDepth) {
    }

    public void onAudioRecord(byte[] data, int dataLen, int audioEncodeType, int audioSampleRate, int audioSampleDepth) {
    }

    public void onDataLength(int length) {
    }
}
