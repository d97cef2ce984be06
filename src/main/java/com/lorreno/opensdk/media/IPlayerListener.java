/*
 * One method per player event, each carrying the index of the window it comes from, so a single
 * implementation can serve several windows; implementers must provide every method.
 */
package com.lorreno.opensdk.media;

/**
 * Player callbacks of one window, tagged with the window's index (see PlayerListenerAdapter).
 */
public interface IPlayerListener {
    void onPlayerResult(int index, String code, int type);

    void onResolutionChanged(int index, int width, int height);

    void onFrameLost(int index);

    void onPlayBegan(int index);

    void onRecordStop(int index, int code);

    void onReceiveData(int index, int bitRate);

    void onStreamCallback(int index, byte[] buffer, int dataLength);

    void onPlayFinished(int index);

    void onFileTime(int index, long curTime, long nextTime);

    void onPlayerTime(int index, long curTime);

    void onNetworkDisconnected(int index);

    void onBadFile(int index);

    void onIVSInfo(int index, String xml, long channelNum, long width, long height);

    void onProgressStatus(int index, String initBufferTime);
}
