/*
 * Declares the native talker's callbacks: readiness, results, received and recorded audio with
 * their option and reserve values, log text, data length and IVS info.
 */
package com.lorreno.common.talk;

/**
 * Callbacks of the native talker.
 */
public interface AudioTalkerListener {
    void onTalkPlayReady();

    void onTalkResult(String errorCode, int type);

    void onAudioReceive(byte[] nData, int nBytes, int nOpt, int nResV, int nResvEx);

    void onTalkLogMessage(String logMessage);

    void onDataLength(int length);

    void onTalkStreamLogInfo(String log);

    void onIVSInfo(String strJsonInfo, long nLength, long nVideo, long nAudio);

    void onAudioRecord(byte[] buffer, int nBytes, int nOpt, int nResV, int nResvEx);
}
