/*
 * Declares the native player's callbacks, each passing back the context string given through
 * PlayerParam.setContext. A PlayerParam that never had setContext called carries no context key in
 * its JSON. Resolution, timing, bit-rate, raw stream bytes, IVS metadata and connection servers
 * are reported through separate methods, so a listener only implements the cases it needs.
 */
package com.lorreno.common.play;

/**
 * Callbacks of the native player. The first argument of each is the context string of the
 * PlayerParam that started the stream, so a listener can drop results of an older request.
 */
public interface IPlayListener {
    void onPlayerResult(String context, String code, int type);

    void onResolutionChanged(String context, int width, int height);

    void onFrameLost(String context);

    void onConnectInfoConfig(String context, String stunServer, String turnServer, int stunPort, int turnPort);

    void onPlayBegan(String context);

    void onRecordStop(String context, int code);

    void onReceiveData(String context, int bitRate);

    void onStreamCallback(String context, byte[] buffer, int dataLength);

    void onPlayFinished(String context);

    void onFileTime(String context, long curTime, long nextTime);

    void onPlayerTime(String context, long curTime);

    void onNetworkDisconnected(String context);

    void onBadFile(String context);

    void onIVSInfo(String context, String xml, long channelNum, long width, long height);

    void onProgressStatus(String context, String initBufferTime);

    void onStreamLogInfo(String context, String streamLogInfo);
}
