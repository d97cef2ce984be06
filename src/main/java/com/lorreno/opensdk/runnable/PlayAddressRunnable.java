/*
 * Resolves a play address for one window and starts playback with it. It fetches the device
 * status, builds a path from the play type with suffixes for encryption and device abilities, asks
 * for the address, and hands a JSON PlayerParam to the window's player. After each remote call it
 * returns at once if getBreakPoint(id) is true, and errors go to the window listener with
 * mErrorCode. Once past the address request it clears the window's video parameter, whether or not
 * an address came back.
 */
package com.lorreno.opensdk.runnable;

import com.lorreno.common.play.PlayerParam;
import com.lorreno.opensdk.media.Device;
import com.lorreno.opensdk.media.LCOpenSDK_PlayWindow;
import com.lorreno.opensdk.media.RunnableRest;
import com.lorreno.opensdk.media.VideoPlayParameter;

import java.lang.ref.WeakReference;

/**
 * 获取播放地址
 */
public class PlayAddressRunnable extends RunnableRest {
    /**
     * Weak, so a queued task does not keep the window alive; if the window is gone when run
     * starts, nothing happens.
     */
    private WeakReference<LCOpenSDK_PlayWindow> windowRef;

    public PlayAddressRunnable(LCOpenSDK_PlayWindow playWindow) {
        windowRef = new WeakReference<>(playWindow);
    }

    @Override
    public void run(long id) {
        LCOpenSDK_PlayWindow playWindow = windowRef.get();
        if (playWindow == null) {
            return;
        }

        Device device = getDeviceStatus(playWindow.getVideoParameter().getAccessToken(), playWindow.getVideoParameter().getDeviceSerial(), "");
        if (getBreakPoint(id)) return;

        // getDeviceStatus leaves its outcome in mErrorCode. Any value but "0" is reported and ends
        // the run before the returned device is used.
        if (!mErrorCode.equals("0")) {
            playWindow.getWindowListener().onPlayerResult(playWindow.getIndex(), mErrorCode, 99);
            return;
        }

        //获取播放地址方式获取href
        String url = "";
        if (playWindow.getVideoParameter().getPlayType() == VideoPlayParameter.RTSP_REAL) {
            // Example: channel 0, stream 1, and an encrypted device whose abilities include RTSV2
            // and TCM give "/real/0/1/encrypt/RTSV1/TCM"; RTSV2 also maps to the RTSV1 suffix.
            url = "/real/" + playWindow.getVideoParameter().getChannelNo() + "/" + playWindow.getVideoParameter().getStreamType();
            if (device.isEncrypt()){
                url += "/encrypt";
            }
            if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                url += "/RTSV1";
            }
            if (device.getAbility().contains("TCM")) {
                url += "/TCM";
            }
        }else if (playWindow.getVideoParameter().getPlayType() == VideoPlayParameter.RTSP_PLAYBACK_UTCTIME) {
            // Example: a start of 1700000000000 ms and an end of 1700003600000 ms give
            // "1700000000-1700003600".
            String timestamp = (playWindow.getVideoParameter().getStartTime() / 1000L) + "-" + (playWindow.getVideoParameter().getEndTime() / 1000L);
            url = "/playback/" + playWindow.getVideoParameter().getChannelNo() + "/" + timestamp;
            if (device.isEncrypt()){
                url += "/encrypt";
            }
            if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                url += "/PBSV1";
            }
            if (device.getAbility().contains("TCM")) {
                url += "/TCM";
            }
        } else {
            // Reached for every play type other than live and time playback.
            url = "/playback/" + playWindow.getVideoParameter().getFileName();
            if (device.isEncrypt()){
                url += "/encrypt";
            }
            if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                url += "/PBSV1";
            }
            if (device.getAbility().contains("TCM")) {
                url += "/TCM";
            }
        }

        String playUrl = getPlayAddress(url, playWindow.getVideoParameter().getAccessToken(), playWindow.getVideoParameter().getDeviceSerial(), false, "first");

        if (getBreakPoint(id)) return;

        if (playUrl != null) {
            // Security is 0 for plain, 1 for encrypted and 3 when TCM is reported. TCM is checked
            // last, so an encrypted TCM device yields 3.
            int security = 0;
            if (device.isEncrypt()) {
                security = 1;
            }
            if (device.getAbility().contains("TCM")) {
                security = 3;
            }
            PlayerParam playParam;

            // The first argument is true for every type but live. The longer constructor is used
            // when any of the four stream abilities is present.
            if (device.getAbility().contains("PBSV1") || device.getAbility().contains("RTSV1") || device.getAbility().contains("PBSV2") || device.getAbility().contains("RTSV2")) {
                playParam = new PlayerParam(playWindow.getVideoParameter().getPlayType() != VideoPlayParameter.RTSP_REAL, playUrl, "", "", security, playWindow.getVideoParameter().getDeviceSerial(), 0.0, playWindow.getVideoParameter().getDeviceSerial(), "", 0, "", false);
            } else {
                playParam = new PlayerParam(playWindow.getVideoParameter().getPlayType() != VideoPlayParameter.RTSP_REAL, playUrl, security, playWindow.getVideoParameter().getDeviceSerial(), 0.0);
            }
            playParam.setContext(playWindow.getCustomContext());
            playWindow.getPlayWindow().play(playParam.toJsonString());
        }else {
            playWindow.getWindowListener().onPlayerResult(playWindow.getIndex(), mErrorCode, 99);
        }
        //播放完赋值null
        playWindow.setVideoParameter(null);

    }
}
