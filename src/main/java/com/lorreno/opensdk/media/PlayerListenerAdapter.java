/*
 * Routes device-keyed events of the common player to the index-keyed listener of one play window.
 * Each callback does nothing unless a listener is set, the window is still alive and its custom
 * context equals the event's deviceId; it then forwards with mIndex instead of the deviceId.
 * onPlayerResult also filters codes and posts through MainThreadScheduler, where key-error codes
 * go to the window and the rest to the listener. onPlayBegan marks the window playing, which later
 * lets onPlayerResult drop code 1000 of type 5.
 */
package com.lorreno.opensdk.media;

import com.lorreno.common.play.IPlayListener;

import java.lang.ref.WeakReference;

public class PlayerListenerAdapter implements IPlayListener {

    /**
     * Weak, so the adapter does not keep the window alive; once it is collected every callback
     * returns without forwarding.
     */
    private WeakReference<LCOpenSDK_PlayWindow> weakPlayWindow;
    /**
     * 0 until setIndex is called; every forwarded event carries this value.
     */
    private int mIndex;

    /**
     * Only the window is fixed here; until setEventListener is called every callback does nothing.
     */
    public PlayerListenerAdapter(LCOpenSDK_PlayWindow playWindow){
        weakPlayWindow = new WeakReference<>(playWindow);
    }

    private IPlayerListener mEventListener;

    public IPlayerListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(final IPlayerListener eventListener) {
        mEventListener = eventListener;
    }

    public void setIndex(final int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    @Override
    public void onPlayerResult(String deviceId, final String code, final int type) {

        // Taken once per call into a strong local, so the window cannot be collected between the
        // checks and its use.
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            // Events for a deviceId other than this window's custom context are dropped, as in
            // every callback below.
            if (!playWindow.getCustomContext().equals(deviceId)) {
                return;
            }
            // These four codes go on only for a window where isAH() is true; for example, "602019"
            // of type 0 is dropped here for any other window, and for an isAH window it reaches
            // onPlayerResultForKeyError in the runnable.
            if(!playWindow.isAH() && (code.equals("130000") || code.equals("120000") || code.equals("602017") || code.equals("602019"))){
                return ;
            }
            if (playWindow.isPlaying() && code.equals("1000") && type == 5){
                return;
            }
            //获取主线程
            MainThreadScheduler.post(new PlayerResultRunnable(playWindow, mIndex, code, type));
        }

    }



    /**
     * Inner class, so mEventListener is read when run executes, not when the task is posted; a
     * listener taken away in between hears nothing. Only onPlayerResult is moved to the main
     * thread; the other callbacks run on the caller's thread.
     */
    public class PlayerResultRunnable implements Runnable{
        public int index;
        public int type;
        public String code;
        WeakReference<LCOpenSDK_PlayWindow> weakWindow;

        public PlayerResultRunnable(LCOpenSDK_PlayWindow window, int index, String code, int type) {
            this.index = index;
            this.code = code;
            this.type = type;
            weakWindow = new WeakReference<>(window);
        }

        @Override
        public void run() {
            LCOpenSDK_PlayWindow window = weakWindow.get();
            if (window == null)
                return;
            // Every posted result is reported to the window first, whichever branch follows.
            window.onPlayerResultFailedForReport(code, type);
            // Code and type must both match: "11" of type 1 goes to the window, while "11" of type
            // 0 reaches the listener. && binds tighter than ||, so each line is one pair.
            if (code.equals("7") && type == 0 ||
                    code.equals("1000005") && type == 5 ||
                    code.equals("11") && type == 1 ||
                    (code.equals("120000") || code.equals("602019")) && type == 0 ||
                    (code.equals("130000") || code.equals("602017")) && type == 5
                    ){
                window.onPlayerResultForKeyError(code, type);
            }else if (mEventListener != null) {
                mEventListener.onPlayerResult(index, code, type);
            }
        }
    }

    @Override
    public void onResolutionChanged(String deviceId, final int width, final int height) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onResolutionChanged(mIndex, width, height);
        }
    }

    @Override
    public void onFrameLost(String deviceId) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onFrameLost(mIndex);
        }
    }

    @Override
    public void onConnectInfoConfig(String deviceId, String stunServer, String turnServer, final int stunPort, final int turnPort) {

    }

    @Override
    public void onPlayBegan(String deviceId) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            // Success is reported and the window marked playing before the listener runs.
            playWindow.onPlayerResultSuccessForReport();
            playWindow.setPlaying(true);
            mEventListener.onPlayBegan(mIndex);
        }
    }

    @Override
    public void onRecordStop(String deviceId, final int code) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onRecordStop(mIndex, code);
        }
    }

    @Override
    public void onReceiveData(String deviceId, final int bitRate) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onReceiveData(mIndex, bitRate);
        }
    }

    @Override
    public void onStreamCallback(String deviceId, byte[] buffer, int dataLength) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            // buffer is handed on as received, not copied.
            mEventListener.onStreamCallback(mIndex, buffer, dataLength);
        }
    }

    @Override
    public void onPlayFinished(String deviceId) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onPlayFinished(mIndex);
        }
    }

    @Override
    public void onFileTime(String deviceId, final long curTime, final long nextTime) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onFileTime(mIndex, curTime, nextTime);
        }
    }

    @Override
    public void onPlayerTime(String deviceId, long curTime) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onPlayerTime(mIndex, curTime);
        }
    }

    @Override
    public void onNetworkDisconnected(String deviceId) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onNetworkDisconnected(mIndex);
        }
    }

    @Override
    public void onBadFile(String deviceId) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onBadFile(mIndex);
        }
    }

    @Override
    public void onIVSInfo(String deviceId, String xml, final long channelNum, final long width, final long height) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onIVSInfo(mIndex, xml, channelNum, width, height);
        }
    }

    @Override
    public void onProgressStatus(String deviceId, String initBufferTime) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onProgressStatus(mIndex, initBufferTime);
        }
    }

    @Override
    public void onStreamLogInfo(String deviceId, String streamLogInfo) {
        LCOpenSDK_PlayWindow playWindow = weakPlayWindow.get();
        if (mEventListener != null && playWindow != null) {
            if(!playWindow.getCustomContext().equals(deviceId)){ return ;}
            mEventListener.onProgressStatus(mIndex, streamLogInfo);
        }
    }

}
