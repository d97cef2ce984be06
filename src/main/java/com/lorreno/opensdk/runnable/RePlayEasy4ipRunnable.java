/*
 * Re-establishes playback for a window over a P2P session, for live and time-range playback only.
 * It requires the window, its video parameter and a successful P2P port flag, then checks device
 * status, gets a session id from getNetsdk and plays a JSON PlayerParam built on that id. The port
 * flag is cleared right after each session request, so another replay needs the port again. After
 * starting play it stores a login observer on the window and registers it with LoginListener under
 * the device serial, so a later disconnect reports "4" to the window.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.log.Logger;
import com.lorreno.common.play.PlayerParam;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.LoginListener;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.opensdk.media.VideoPlayParameter;

import java.lang.ref.WeakReference;

public class RePlayEasy4ipRunnable extends RunnableRest {

    private static final String TAG = "RePlayEasy4ipRunnable";
    private WeakReference<LCOpenSDK_PlayWindow> windowRef;

    public RePlayEasy4ipRunnable(LCOpenSDK_PlayWindow playWindow) {
        windowRef = new WeakReference<>(playWindow);
    }

    @Override
    public void run(long id) {
        LCOpenSDK_PlayWindow playWindow = windowRef.get();
        if (playWindow == null) {
            return;
        }

        // The parameter can be null here, for instance once PlayAddressRunnable has cleared it
        // after starting a play; the run then reports "4" and stops.
        if (playWindow.getVideoParameter() == null) {
            Logger.e(TAG, " RePlayEasy4ipRunnable, Replay failed:[The videoParameter is null]");
            playWindow.onPlayerResult("4", 99);
            return;
        }

        //获取p2p端口失败
        if (!playWindow.hasGetP2pPortSuccess()) {
            Logger.e(TAG, " RePlayEasy4ipRunnable, Replay failed:[Get p2p Port failed]");
            playWindow.onPlayerResult("4", 99);
            return;
        }

        // Only mErrorCode is used afterwards; the returned device is discarded.
        getDeviceStatus(playWindow.getVideoParameter().getAccessToken(), playWindow.getVideoParameter().getDeviceSerial(), "");
        if (getBreakPoint(id)) return;

        if (!mErrorCode.equals("0")) {
            playWindow.getWindowListener().onPlayerResult(playWindow.getIndex(), mErrorCode, 99);
            return;
        }

        //直播做p2p
        if (playWindow.getVideoParameter().getPlayType() == VideoPlayParameter.RTSP_REAL) {
            long sessionId = getNetsdk(playWindow.getVideoParameter().getAccessToken(), playWindow.getVideoParameter().getDeviceSerial(), 0);
            // Cleared before the session id is checked, so it is cleared even when the request
            // fails.
            playWindow.setHasGetP2PPortSuccess(false);
            if (sessionId != 0) {
                PlayerParam playParam = new PlayerParam(playWindow.getVideoParameter().getChannelNo(), playWindow.getVideoParameter().getStreamType(), sessionId);
                playParam.setContext(playWindow.getCustomContext());
                // A nonzero return from play reports "4"; the observer below is registered in
                // either case.
                if (playWindow.getPlayWindow().play(playParam.toJsonString()) != 0) {
                    Logger.e(TAG, "RePlayEasy4ipRunnable, real rePlay failed");
                    playWindow.onPlayerResult("4", 99);
                }

                // The observer must be stored first, because the next call passes
                // getLoginObserver() rather than this instance.
                playWindow.setLoginObserver(new LoginListener.ILoginObserver() {
                    @Override
                    public void onLoginResult2(int errorCode, String deviceId, int status) {
                        //不用处理
                    }

                    @Override
                    public void onDisconnect(String deviceId) {
                        // The callback can arrive long after run ends, so the window is looked up
                        // through the weak reference again; the device id is not checked.
                        LCOpenSDK_PlayWindow playWindow = windowRef.get();
                        if (playWindow == null) {
                            return;
                        }
                        playWindow.onPlayerResult("4", 99);
                    }
                });
                LoginListener.getInstance().addObserver(playWindow.getLoginObserver(), playWindow.getVideoParameter().getDeviceSerial());
            } else {
                // A session id of 0 means no session was obtained, and it is reported as "3".
                playWindow.onPlayerResult("3", 99);
            }
        }
        //回放类型-时间字符串方式做p2p
        else if (playWindow.getVideoParameter().getPlayType() == VideoPlayParameter.RTSP_PLAYBACK_UTCTIME) {
            long sessionId = getNetsdk(playWindow.getVideoParameter().getAccessToken(), playWindow.getVideoParameter().getDeviceSerial(), 0);
            playWindow.setHasGetP2PPortSuccess(false);
            if (sessionId != 0) {
                // Stream type is fixed at 1 here, and the times go in as seconds, so 1700000000999
                // ms becomes 1700000000.
                PlayerParam param = new PlayerParam(playWindow.getVideoParameter().getChannelNo(), 1, sessionId, playWindow.getVideoParameter().getStartTime() / 1000L, playWindow.getVideoParameter().getEndTime() / 1000L, 0);
                param.setContext(playWindow.getCustomContext());
                // Failure is reported as "4", as in the live branch.
                if (playWindow.getPlayWindow().play(param.toJsonString()) != 0) {
                    Logger.e(TAG, "RePlayEasy4ipRunnable, playback rePlay failed");
                    playWindow.onPlayerResult("4", 99);
                }
                playWindow.setLoginObserver(new LoginListener.ILoginObserver() {
                    @Override
                    public void onLoginResult2(int errorCode, String deviceId, int status) {
                        // 不用处理
                    }

                    @Override
                    public void onDisconnect(String deviceId) {
                        LCOpenSDK_PlayWindow playWindow = windowRef.get();
                        if (playWindow == null) {
                            return;
                        }
                        playWindow.onPlayerResult("4", 99);
                    }
                });
                LoginListener.getInstance().addObserver(playWindow.getLoginObserver(), playWindow.getVideoParameter().getDeviceSerial());
            } else {
                playWindow.onPlayerResult("3", 99);
            }
        }
    }
}
