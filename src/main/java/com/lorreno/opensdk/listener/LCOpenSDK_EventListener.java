/*
 * An app overrides only the callbacks it needs. For a window's player callbacks,
 * LCOpenSDK_EventListenerProxy calls these methods, but for some player results it queues a replay
 * instead of calling onPlayerResult.
 */
package com.lorreno.opensdk.listener;

/**
 * What an app subclasses to hear a play window: the player's callbacks, each with the window's
 * index first, and the gestures on the video once openTouchListener is on. Each does nothing
 * unless overridden.
 */
public abstract class LCOpenSDK_EventListener {

    /**
     * Not called for codes the window decides to replay, because the proxy restarts the play
     * instead.
     */
    public void onPlayerResult(int index, String code, int resultSource) {
    }

    public void onResolutionChanged(int index, int width, int height) {
    }

    public void onFrameLost(int index) {
    }

    public void onPlayBegan(int index) {
    }

    public void onRecordStop(int index, int code) {
    }

    public void onReceiveData(int index, int bitRate) {
    }

    public void onStreamCallback(int index, byte[] buffer, int dataLength) {
    }

    public void onPlayFinished(int index) {
    }

    public void onFileTime(int index, long curTime, long nextTime) {
    }

    public void onPlayerTime(int index, long curTime) {
    }

    public void onNetworkDisconnected(int index) {
    }

    public void onBadFile(int index) {
    }

    public void onIVSInfo(int index, String xml, long channelNum, long width, long height) {
    }

    public void onProgressStatus(int index, String initBufferTime) {
    }

    /**
     * Two fingers went down on the video.
     */
    public void onZoomBegin(int index) {
    }

    /**
     * @param dScale the finger distance divided by the last one: above 1 spreads, below 1 pinches
     */
    public void onZooming(int index, float dScale) {
    }

    public void onZoomEnd(int index) {
    }

    /**
     * One finger started dragging the video.
     */
    public void onTranslateBegin(int index) {
    }

    /**
     * @param dx pixels moved right since the last step
     * @param dy pixels moved down since the last step
     */
    public void onTranslating(int index, float dx, float dy) {
    }

    /**
     * Ends a drag; the dx values since onTranslateBegin add up to the total move, e.g. steps of 5
     * and 3 pixels right give 8.
     */
    public void onTranslateEnd(int index) {
    }
}
