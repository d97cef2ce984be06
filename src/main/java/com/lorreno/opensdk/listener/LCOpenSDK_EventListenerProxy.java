/*
 * Routes each player callback of one play window. onPlayerResult first asks the window whether the
 * code calls for a replay, and if so it queues a replay task instead of telling the app. Every
 * other callback goes straight to the app listener when one is set. The window is held weakly, so
 * once it has been collected, results no longer trigger replays and go to the listener.
 */
package com.lorreno.opensdk.listener;

import com.lorreno.opensdk.media.IPlayerListener;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.opensdk.runnable.PlayAddressRunnable;
import com.lorreno.opensdk.runnable.RePlayEasy4ipRunnable;

import java.lang.ref.WeakReference;

/**
 * Stands between a window's player and the app's listener. Every callback is forwarded, except a
 * player result the window wants replayed: the easy4ip family replays over the device SDK
 * (RePlayEasy4ipRunnable), the other platforms fetch a new platform address (PlayAddressRunnable).
 * The replay is queued like a play, under the window's key.
 */
public class LCOpenSDK_EventListenerProxy implements IPlayerListener {

    /**
     * Weak, so this proxy alone does not keep the window from being collected.
     */
    private final WeakReference<LCOpenSDK_PlayWindow> windowRef;
    /**
     * May be null; every forward checks it, so callbacks arriving with no listener are dropped.
     */
    private final LCOpenSDK_EventListener listener;

    public LCOpenSDK_EventListenerProxy(LCOpenSDK_PlayWindow window, LCOpenSDK_EventListener listener) {
        this.windowRef = new WeakReference<>(window);
        this.listener = listener;
    }

    @Override
    public void onPlayerResult(int index, String code, int type) {
        LCOpenSDK_PlayWindow window = windowRef.get();
        // The easy4ip check runs first, so a code that both checks accept is replayed over the
        // device SDK.
        if (window != null && window.isReplayWithEasy4ip(code)) {
            // The key is the player handle followed by PlayWindow, e.g. handle 5 gives
            // 5PlayWindow, matching the key the window's plays are queued under.
            RunnableRest.addTask(new RePlayEasy4ipRunnable(window),
                    window.getPlayWindow().getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
        } else if (window != null && window.isReplayWithLorreno(code)) {
            // Same key, strategy and delay as the easy4ip branch; only the task differs.
            RunnableRest.addTask(new PlayAddressRunnable(window),
                    window.getPlayWindow().getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
        } else if (listener != null) {
            listener.onPlayerResult(index, code, type);
        }
    }

    @Override
    public void onResolutionChanged(int index, int width, int height) {
        if (listener != null) {
            listener.onResolutionChanged(index, width, height);
        }
    }

    @Override
    public void onFrameLost(int index) {
        if (listener != null) {
            listener.onFrameLost(index);
        }
    }

    @Override
    public void onPlayBegan(int index) {
        if (listener != null) {
            listener.onPlayBegan(index);
        }
    }

    @Override
    public void onRecordStop(int index, int code) {
        if (listener != null) {
            listener.onRecordStop(index, code);
        }
    }

    @Override
    public void onReceiveData(int index, int bitRate) {
        if (listener != null) {
            listener.onReceiveData(index, bitRate);
        }
    }

    @Override
    public void onStreamCallback(int index, byte[] buffer, int dataLength) {
        // The array reference is passed on as received, so the listener sees the same buffer.
        if (listener != null) {
            listener.onStreamCallback(index, buffer, dataLength);
        }
    }

    @Override
    public void onPlayFinished(int index) {
        if (listener != null) {
            listener.onPlayFinished(index);
        }
    }

    @Override
    public void onFileTime(int index, long curTime, long nextTime) {
        if (listener != null) {
            listener.onFileTime(index, curTime, nextTime);
        }
    }

    @Override
    public void onPlayerTime(int index, long curTime) {
        if (listener != null) {
            listener.onPlayerTime(index, curTime);
        }
    }

    @Override
    public void onNetworkDisconnected(int index) {
        if (listener != null) {
            listener.onNetworkDisconnected(index);
        }
    }

    @Override
    public void onBadFile(int index) {
        if (listener != null) {
            listener.onBadFile(index);
        }
    }

    @Override
    public void onIVSInfo(int index, String xml, long channelNum, long width, long height) {
        if (listener != null) {
            listener.onIVSInfo(index, xml, channelNum, width, height);
        }
    }

    @Override
    public void onProgressStatus(int index, String initBufferTime) {
        if (listener != null) {
            listener.onProgressStatus(index, initBufferTime);
        }
    }
}
