/*
 * Wraps one native play window for live video, device playback, cloud playback and local files.
 * Each play method stores its request in videoParameter, gives the window a new customContext,
 * shows the render and queues a runnable on RunnableRest under the key "<player
 * handle>PlayWindow". The runnable resolves device info from a play token or getDeviceStatus,
 * picks an encryption mode, tries a P2P address, falls back to stream info or a platform play
 * address, then starts PlayWindow with a JSON PlayerParam. Failures are written into the shared
 * realPlayData, deviceRecordData or cloudRecordData record and reported through onPlayerResult
 * with source 99. Key errors go through onPlayerResultForKeyError, a worker thread and MyHandler,
 * which replays from videoParameter.
 */
package com.lorreno.opensdk.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.lorreno.common.crypt.Encrypter;
import com.lorreno.common.log.Logger;
import com.lorreno.common.login.LoginManager;
import com.lorreno.common.play.PlayWindow;
import com.lorreno.common.play.PlayerParam;
import com.lorreno.opensdk.OpenSdkLoader;
import com.lorreno.opensdk.api.client.AppContextHolder;
import com.lorreno.opensdk.api.client.ServerParam;
import com.lorreno.opensdk.api.utils.RandomStringUtils;
import com.lorreno.opensdk.data.Call;
import com.lorreno.opensdk.data.ClientInfoHolder;
import com.lorreno.opensdk.data.CloudRecordData;
import com.lorreno.opensdk.data.DeviceRecordData;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.data.RealPlayData;
import com.lorreno.opensdk.data.UserEnvironmentData;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListener;
import com.lorreno.opensdk.listener.LCOpenSDK_EventListenerProxy;
import com.lorreno.opensdk.runnable.CloseWindowRunnable;
import com.lorreno.opensdk.runnable.PauseRunnable;
import com.lorreno.opensdk.runnable.StopAudioRunnable;
import com.lorreno.opensdk.runnable.StopPlayRunnable;
import com.lorreno.opensdk.utils.LCOpenSDK_DeviceInfo_Util;
import com.lorreno.opensdk.utils.MD5Utils;

import java.lang.ref.WeakReference;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The state below is shared by the caller's thread, the queued runnables (which reach it through
 * weak references) and MyHandler. Fields are plain, with no synchronization, so visibility between
 * these threads rests on RunnableRest and Handler.
 */
public class LCOpenSDK_PlayWindow {
    private static final String TAG = "LCOpenSDK_PlayWindow";

    /**
     * Window number given in initPlayWindow and passed back as the first argument of every
     * windowListener.onPlayerResult call made here, so the listener can tell windows apart.
     */
    private int index;
    /**
     * The live runnables set this to false at the start of run(). Nothing in this class sets it to
     * true.
     */
    private boolean playing;
    /**
     * Replaced by generateContextId on every play, stopRtspReal, stopRtspPlayback and stopCloud,
     * but not by stopFilePlay. The runnables read it when they build PlayerParam, and
     * onPlayerResult passes the current value to the listener adapter.
     */
    private String customContext = null;
    /**
     * Written by the file, time and live-Ex runnables as encryptMode == 4, so it describes the
     * last play those runnables set up.
     */
    private boolean ah;
    /**
     * Null until initPlayWindow. Most methods use it directly, so they need initPlayWindow first;
     * only the view and gesture wrappers further down check for null and log instead.
     */
    private PlayWindow playWindow;
    /**
     * The raw listener. onPlayerResultForKeyError, MyHandler and GestureListener call it directly,
     * while the adapter gets a proxy around it.
     */
    private LCOpenSDK_EventListener windowListener;
    /**
     * Created in initPlayWindow and given the window index. setWindowListener and onPlayerResult
     * reach the listener through it.
     */
    private PlayerListenerAdapter playerListener;
    /**
     * Built with Handler's no-argument constructor, which binds to the Looper of the thread that
     * creates this object. An instance therefore has to be constructed on a thread with a Looper,
     * usually the main thread, and MyHandler's work runs there.
     */
    private Handler handler = new MyHandler(this);
    /**
     * seek() and resume() set these flags. While either is true, onPlayerResultSuccessForReport
     * skips the device-record and cloud-record reports, then clears them.
     */
    private boolean seeking = false;
    private boolean resuming = false;
    /**
     * Touch point of the last doTranslate event, in view pixels. Only doTranslate reads and writes
     * these two fields.
     */
    private float lastX;
    private float lastY;
    /**
     * doTranslate uses this to tell a new drag from a continuing one. Every event of a drag
     * updates it.
     */
    private long lastTranslateTime = 0;

    private static final int ONE_SECOND_MS = 1 * 1000;
    /**
     * Set by callers. stopRtspReal and stopRtspPlayback unregister it from LoginListener and clear
     * it; stopCloud leaves it in place.
     */
    private LoginListener.ILoginObserver loginObserver;
    
    /**
     * The last play request. onPlayerResultForKeyError and MyHandler rebuild a runnable from it on
     * key errors, and the runnables write the platform and play type into it. The live and
     * playback runnables set it to null when they fall back to a platform play address.
     */
    private VideoPlayParameter videoParameter;
    /**
     * Set to true by the live and time runnables when an easy4ip P2P address comes back. Nothing
     * here resets it to false.
     */
    private boolean hasGetP2pPort = false;

    /**
     * Reports whether the last file, time or live-Ex runnable chose encryption mode 4.
     */
    public boolean isAH() {
        return ah;
    }

    public void setAH(boolean ah) {
        this.ah = ah;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getCustomContext() {
        return customContext;
    }

    public int getIndex() {
        return index;
    }

    public LoginListener.ILoginObserver getLoginObserver() {
        return loginObserver;
    }

    public void setLoginObserver(LoginListener.ILoginObserver loginObserver) {
        this.loginObserver = loginObserver;
    }

    /**
     * One statistics record per kind of play. The runnable constructors create them on the
     * caller's thread, stamping the begin time. The failure paths and the two report methods fill
     * in end time, code and consume, then save them. Saved records stay in these fields, so a
     * later report saves the same object again with new values.
     */
    private RealPlayData realPlayData;
    private DeviceRecordData deviceRecordData;
    private CloudRecordData cloudRecordData;


    static {
        // Runs once, when the class is first loaded, before any window exists.
        OpenSdkLoader.prepare();

        if (AppContextHolder.getContext() != null) {
            // The log file is set only when AppContextHolder already holds a context at class-load
            // time. The size argument is 10 * 1024 * 1024 = 10485760, and 1 is passed as the last
            // argument.
            Logger.setLogFile(AppContextHolder.getContext().getExternalCacheDir().getPath() + "/Logs/LCOpenSDK.log",
                    10 * 1024 * 1024, 1);
        }
    }

    /**
     * 初始化播放窗口
     *
     * @param context 播放控件包含的context
     * @param layout  使用播放控件的布局
     */
    public void initPlayWindow(Context context, ViewGroup layout, final int index, boolean surfaceViewFlag) {
        // Marks the start of the interface-statistics session; uninitPlayWindow stamps its end.
        InterfaceStatisticsData.getInstance().setBeginTime(String.valueOf(System.currentTimeMillis()));
        this.index = index;

        // The window and the listener adapter are created here, so setWindowListener,
        // openTouchListener and every play method must come after this call. setWindowListener
        // dereferences playerListener, which is still null before it.
        playWindow = new PlayWindow(context, layout, surfaceViewFlag);
        playerListener = new PlayerListenerAdapter(this);
        playerListener.setIndex(index);
        playWindow.setPlayListener(playerListener);
        LoginManager.getInstance().init();
        // Queues the user-environment record for reporting only when ClientInfoHolder says it is
        // needed.
        if (ClientInfoHolder.getInstance().needReportEnvironment()) {
            RunnableRest.ReportDataList.getInstance().saveData(UserEnvironmentData.getInstance());
        }

    }

    public PlayWindow getPlayWindow() {
        return playWindow;
    }

    public void setVideoParameter(VideoPlayParameter vp) {
        videoParameter = vp;
    }

    public VideoPlayParameter getVideoParameter() {
        return videoParameter;
    }

    /**
     * Written by the runnables, not by callers of this class.
     */
    public void setHasGetP2PPortSuccess(boolean success) {
        hasGetP2pPort = success;
    }

    public boolean hasGetP2pPortSuccess() {
        return hasGetP2pPort;
    }

    /**
     * 设置事件监听
     *
     * @param windowListener 事件监听类
     */
    public void setWindowListener(LCOpenSDK_EventListener windowListener) {
        // The raw listener is kept for the direct calls, and the adapter gets an
        // LCOpenSDK_EventListenerProxy that holds both this window and the listener. A later call
        // replaces both.
        this.windowListener = windowListener;
        playerListener.setEventListener(new LCOpenSDK_EventListenerProxy(this, windowListener));
    }

    public LCOpenSDK_EventListener getWindowListener() {
        return this.windowListener;
    }

    /**
     * 根据平台类型和返回码判断是否重新回放
     *
     * @param result 接口返回码
     * @return true需要重新回放
     */
    public boolean isReplayWithLorreno(Object result) {

        // Replays only when the platform is 2, 3 or 4 and result equals "3" or "99". Because result
        // is compared with String literals via equals, only a String can match. For example,
        // platform 3 with "99" gives true, and platform 1 with "99" gives false. result is not
        // touched when videoParameter is null or the platform does not match.
        return (videoParameter != null &&
                (videoParameter.getPlatform() == 2 || videoParameter.getPlatform() == 3 || videoParameter.getPlatform() == 4) &&
                (result.equals("3") || result.equals("99")));

    }

    /**
     * 根据平台类型和返回码判断是否重新回放，云录像不重新回放
     *
     * @param result 接口返回码
     * @return true需要重新回放
     */
    public boolean isReplayWithEasy4ip(Object result) {

        // This check runs before the platform test, so cloud playback gives false even on platform
        // 0 or 1, and result is not read at all.
        if (null != videoParameter && videoParameter.getPlayType() == VideoPlayParameter.CLOUD_PLAYBACK) {
            return false;
        }
        // Platform 0 or 1 with any result other than "4" gives true. result must be non-null
        // whenever the platform is 0 or 1, because equals is called on it.
        return (videoParameter != null && (videoParameter.getPlatform() == 0 || videoParameter.getPlatform() == 1) && (!result.equals("4")));
    }

    /**
     * 设置码流回调类型
     *
     * @param type 码流回调类型
     */
    public void setStreamCallback(int type) {
        // Passes the type to PlayWindow unchanged; the meaning of each type is PlayWindow's.
        playWindow.setStreamCallback(type);
    }

    /**
     * 设置触摸事件监听，包括放大缩小，移动等
     */
    public void openTouchListener() {
        // GestureListener gets the listener and index held at this moment. Calling this before
        // setWindowListener, or changing the listener later, leaves gestures reporting to the old
        // value.
        playWindow.setVideoTouchListener(new GestureListener(windowListener, getIndex()));
    }


    /**
     * 初始化AH加密服务
     *
     * @param context Application的上下文
     */
    private static void initAhEncryptService(Context context) {
        // Called from the runnables' worker threads when LCOpenSDK_Strore says the service is not
        // yet initialized. The terminal id is stored once per install, and every call passes the
        // stored id, the fixed host string and the app files directory to LoginManager.
        Logger.d(TAG, " --------------method InitAHEncryptService was called----------------");
        //Check if the application is first initializing the encrypt service.
        if (isFirstInit(context)) {
            //If it's true, just generate the new terminalID and save it.
            String terminalId = RandomStringUtils.randomString(32) + System.currentTimeMillis();
            // The id is randomString(32) with the current millisecond time appended. isFirstInit
            // has already committed its flag, so this id is written only on that first pass and
            // reused by every later call.
            saveTerminalId(context, terminalId);
        }

        // The id is read back from preferences rather than taken from the local variable, so a
        // first call and a later call pass the same stored value.
        boolean result = LoginManager.getInstance().initAhEncryptService(getTerminalId(context), "encrypt-service.example", context.getFilesDir().getAbsolutePath());
        Logger.d(TAG, "InitAHEncryptService result = " + result);

        // The runnables read this flag right after calling here. When it is false they set
        // device_encrypt_mode to -1 and play without mode 4.
        LCOpenSDK_Strore.getInstance().setInitAhServiceSuccess(result);
    }

    /**
     * @param context Application的上下文
     * @return 如果是第一次初始化加密服务就会返回true, 否则返回false
     */
    private static boolean isFirstInit(Context context) {
        // Reads and clears the flag in one step. The default true makes the first read on a fresh
        // install return true, and the synchronous commit makes every later call return false
        // until app data is cleared.
        SharedPreferences sp = context.getSharedPreferences("SHARED_InitInfo", Context.MODE_PRIVATE);
        boolean result = sp.getBoolean("FirstInitAH", true);
        //如果是第一次调用,则需要保存一个标识符
        if (result) {
            sp.edit().putBoolean("FirstInitAH", false).commit();
            return true;
        }
        return false;
    }

    private static void saveTerminalId(Context context, String terminalId) {
        // Uses the same preferences file as isFirstInit. commit writes synchronously before
        // returning, so getTerminalId sees the value at once.
        SharedPreferences sp = context.getSharedPreferences("SHARED_InitInfo", Context.MODE_PRIVATE);
        sp.edit().putString("terminalId", terminalId).commit();
    }

    /**
     * Returns the stored id, or the default when saveTerminalId has not run.
     */
    private static String getTerminalId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("SHARED_InitInfo", Context.MODE_PRIVATE);
        return sp.getString("terminalId", "");
    }

    /**
     * 播放实时视频
     *
     * @param accessToken   获取的access token
     * @param deviceID      设备ID
     * @param psk           设备秘钥
     * @param channelId     通道ID
     * @param bateMode      码流类型
     * @param isOpt         获取设备信息时是否携带请求路径
     */
    public void playRtspReal(String accessToken, String deviceID, String psk, int channelId, int bateMode, boolean isOpt) {
        // Each public entry point records its call name for the statistics that uninitPlayWindow
        // saves.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playRtspReal"));

        // Stored so that a key error can rebuild the play in MyHandler. This older entry sets no
        // play token, so a replay goes through getDeviceStatus.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_REAL)
                .setAccessToken(accessToken).setDeviceSerial(deviceID).setDeviceSecret(psk).setChannelNo(channelId).setStreamType(bateMode).setOpt(isOpt).setPlayToken(null);

        // The new context must be set before queuing, because the runnable copies
        // window.customContext into PlayerParam when it runs.
        customContext = generateContextId();

        // The render is shown on the caller's thread before the runnable starts resolving the
        // device.
        playWindow.showRender();
        // Every task of this window is queued under the player handle followed by "PlayWindow",
        // with a strategy constant such as STRAGET_START, STRAGET_STOP or STRAGET_SEEK. The
        // runnable checks getBreakPoint(id) after each network step and stops early when it is
        // true.
        RunnableRest.addTask(new PlayRealRunnable(this, accessToken, deviceID, psk, channelId, bateMode, isOpt), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 接口3.10.0
     * 播放实时视频
     *
     * @param param  参数集合
     */
    public void playRtspReal(LCOpenSDK_ParamReal param) {
        // Unlike the older overload, this one keeps the play token and the audio flag, so a replay
        // from MyHandler can decode the token again and reopen audio.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playRtspReal_V3.10.0"));

        // ahReplay starts false for a user request. MyHandler sets it to true when it replays
        // after an AH-related error.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_REAL)
                .setAccessToken(param.getAccessToken()).setDeviceSerial(param.getDeviceID()).setDeviceSecret(param.getPsk())
                .setChannelNo(param.getChannelId())
                .setStreamType(param.getBateMode())
                .setOpt(param.isOpt())
                .setPlayToken(param.getPlayToken())
                .setAhReplay(false)
                .setOpenAudio(param.isOpenAudio());

        // As in the older overload, a new context and a shown render come before the task is
        // queued.
        customContext = generateContextId();
        playWindow.showRender();
        // PlayRealRunnableEx receives param.isOpt() as its useRealPath flag, which decides whether
        // getDeviceStatus is sent the "/real/<channel>/<stream>" path.
        RunnableRest.addTask(
                new PlayRealRunnableEx(this, param.getAccessToken(), param.getDeviceID(), param.getPsk(), param.getChannelId(), param.getBateMode(), param.isOpt(), param.getPlayToken(), param.isOpenAudio()),
                playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 停止播放实时视频
     *
     * @param isSynchro 是否渲染窗口同步。true：同步，false：异步。
     */
    public void stopRtspReal(boolean isSynchro) {
        // The context is replaced first, so the value now differs from the one the stopped play
        // used.
        customContext = generateContextId();
        // The login observer is unregistered before the stop task is queued. It is cleared only
        // when one was set.
        if (loginObserver != null) {
            LoginListener.getInstance().removeObserver(loginObserver);
            loginObserver = null;
        }
        // Queued under the same key as the play task, with the STOP strategy, and isSynchro is
        // passed on to the runnable.
        RunnableRest.addTask(new StopPlayRunnable(playWindow, isSynchro), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_STOP, 0);
        // In asynchronous mode the render is hidden here at once; in synchronous mode this method
        // leaves it visible.
        if (!isSynchro) {
            playWindow.hideRender();
        }
    }

    /**
     * 播放本地sd卡视频
     *
     * @param path 视频文件路径
     */
    public void playFile(String path) {
        // Local files skip the task queue: play is called on the caller's thread. videoParameter
        // is left as it was.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playFile"));

        customContext = generateContextId();
        playWindow.showRender();
        // The context must be attached before the JSON is built, because toJsonString snapshots
        // the param.
        PlayerParam param = new PlayerParam(path);
        param.setContext(customContext);
        playWindow.play(param.toJsonString());
    }

    /**
     * 停止播放本地sd卡视频
     *
     * @param isSynchro 是否渲染窗口同步。true：同步，false：异步。
     */
    public void stopFilePlay(boolean isSynchro) {
        // Neither branch touches customContext. The synchronous branch calls stopAsyncEx(true) and
        // leaves the render shown, while the other stops and hides directly.
        if (isSynchro) {
            playWindow.stopAsyncEx(isSynchro);
        } else {
            playWindow.stop();
            playWindow.hideRender();
        }
    }

    /**
     * 按文件ID播放录像
     *
     * @param accessToken               获取的access token
     * @param deviceID                  设备ID
     * @param psk                       设备秘钥
     * @param fileId                    文件ID
     * @param offsetTime                偏移时间
     */
    public void playRtspPlaybackByFileName(String accessToken, String deviceID, String psk, String fileId, double offsetTime) {
        // The double offset is cut to a whole number twice: 12.7 gives a start time of 12 and an
        // offset of 12. Nothing here creates deviceRecordData, so PlayBackByFileRunnable reuses
        // the existing record or creates an empty one.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_PLAYBACK_FILENAME)
                .setAccessToken(accessToken).setDeviceSerial(deviceID).setFileName(fileId)
                .setStartTime((long) offsetTime).setOffsetTime((int) offsetTime)
                .setDeviceSecret(psk);

        customContext = generateContextId();
        playWindow.showRender();
        // Channel -1 is passed. offsetTime goes into the runnable's seventh parameter, which it
        // later passes to PlayerParam in the speed position. usePlaybackPath is false and there is
        // no token.
        RunnableRest.addTask(new PlayBackByFileRunnable(this, accessToken, deviceID, psk, -1, fileId, offsetTime, false, null), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 按开始/结束时间播放录像
     *
     * @param accessToken               获取的access token
     * @param deviceID                  设备ID
     * @param psk                       设备秘钥
     * @param channelId                 通道ID
     * @param startTime                 开始时间的UTC时间戳，精确到毫秒
     * @param endTime                   结束时间的UTC时间戳，精确到毫秒
     * @param bateMode                  码流类型
     * @param isOpt                     获取设备信息时是否携带请求路径
     * @param playToken                 播放凭证
     */
    public void playRtspPlaybackByUtcTime(String accessToken, String deviceID, String psk, int channelId, long startTime, long endTime, int bateMode, boolean isOpt, String playToken) {
        // The stream mode, isOpt and playToken go only to the runnable, not into videoParameter,
        // and no platform is set until the runnable sets it.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_PLAYBACK_UTCTIME)
                .setAccessToken(accessToken).setDeviceSerial(deviceID).setDeviceSecret(psk).setChannelNo(channelId)
                .setStartTime(startTime).setEndTime(endTime);

        // As with the other plays, the context and render are updated before the task is queued.
        customContext = generateContextId();

        playWindow.showRender();
        RunnableRest.addTask(new PlayBackByTimeRunnable(this, accessToken, deviceID, psk, channelId, startTime, endTime, bateMode, isOpt, playToken), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 播放设备录像视频
     *
     * @param accessToken 获取的access token
     * @param deviceID    设备ID
     * @param channelId   通道ID
     * @param psk         设备秘钥
     * @param fileId      文件ID
     * @param startTime   开始时间的UTC时间戳，精确到毫秒
     * @param endTime     结束时间的UTC时间戳，精确到毫秒
     * @param offsetTime  偏移时间
     * @param bateMode    码流类型
     * @param isOpt       获取设备信息时是否携带请求路径
     */
    public void playRtspPlayback(String accessToken, String deviceID, int channelId, String psk, String fileId, long startTime, long endTime, int offsetTime, int bateMode, boolean isOpt) {
        // Logged at error level so the request times show in logs even when debug output is
        // filtered.
        Logger.e(TAG, " playRtspPlayback, startTime=" + startTime + ", endTime=" + endTime + ", offsetTime = " + offsetTime + ", deviceID = " + deviceID);
        InterfaceStatisticsData.getInstance().setCalls(new Call("playRtspPlayback"));

        // Stored as a file play with every field MyHandler needs to rebuild a PlayBackRunnableEx,
        // even though PlayBackRunnable may later switch the type to a time play.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_PLAYBACK_FILENAME)
                .setAccessToken(accessToken).setDeviceSerial(deviceID).setDeviceSecret(psk).setChannelNo(channelId).setFileName(fileId)
                .setStartTime(startTime).setEndTime(endTime)
                .setOffsetTime(offsetTime)
                .setDefinitionMode(bateMode)
                .setOpt(isOpt)
                .setPlayToken(null);

        customContext = generateContextId();
        playWindow.showRender();
        // PlayBackRunnable only decides, from device info, whether to continue as a file play or a
        // time play, and queues that runnable.
        RunnableRest.addTask(new PlayBackRunnable(this, accessToken, deviceID, channelId, psk, fileId, startTime, endTime, offsetTime, bateMode, isOpt), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 接口3.10.0
     * 播放设备回放视频
     *
     * @param param  参数集合
     */
    public void playRtspPlayback(LCOpenSDK_ParamDeviceRecord param) {
        // The parameter-object form keeps the play token, and ahReplay is reset to false so a new
        // request may fetch the encryption detail again.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playRtspPlayback_V3.10.0"));

        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.RTSP_PLAYBACK_FILENAME)
                .setAccessToken(param.getAccessToken()).setDeviceSerial(param.getDeviceID()).setDeviceSecret(param.getPsk()).setChannelNo(param.getChannelId()).setFileName(param.getFileId())
                .setStartTime(param.getStartTime()).setEndTime(param.getEndTime())
                .setOffsetTime(param.getOffsetTime())
                .setDefinitionMode(param.getDefinitionMode())
                .setOpt(param.isOpt())
                .setPlayToken(param.getPlayToken())
                .setAhReplay(false);

        customContext = generateContextId();
        playWindow.showRender();
        // PlayBackRunnableEx may decode the token instead of calling getDeviceStatus. It then
        // forwards the token to the file or time runnable.
        RunnableRest.addTask(
                new PlayBackRunnableEx(this, param.getAccessToken(), param.getDeviceID(), param.getChannelId(), param.getPsk(), param.getFileId(), param.getStartTime(),
                        param.getEndTime(), param.getOffsetTime(), param.getDefinitionMode(), param.isOpt(), param.getPlayToken()),
                playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 停止播放设备录像视频
     *
     * @param isSynchro 是否渲染窗口同步，true：同步，false：异步
     */
    public void stopRtspPlayback(boolean isSynchro) {
        // Same sequence as stopRtspReal: new context, unregister and clear the observer, queue the
        // stop, and hide the render only in asynchronous mode.
        customContext = generateContextId();
        if (loginObserver != null) {
            LoginListener.getInstance().removeObserver(loginObserver);
            loginObserver = null;
        }
        RunnableRest.addTask(new StopPlayRunnable(playWindow, isSynchro), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_STOP, 0);
        if (!isSynchro) {
            playWindow.hideRender();
        }
    }


    /**
     * 播放云存录像
     *
     * @param accessToken  获取的access token
     * @param deviceID     设备ID
     * @param channelId    通道ID
     * @param psk          设备秘钥
     * @param recordRegion 云存ID
     * @param recordType   录像类型
     * @param offsetTime   偏移时间
     * @param timeout      超时时间
     */
    public void playCloud(String accessToken, String deviceID, String channelId, String psk, String recordRegion, int recordType, int offsetTime, int timeout) {
        // channelId arrives as text and is parsed here. Non-numeric text throws
        // NumberFormatException before anything is queued. recordType is kept in the port field,
        // timeout in mediaType and the offset in startTime, and onPlayerResultForKeyError reads
        // them back from those fields for its retry.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playCloud"));

        // useP2p false marks that the one cloud retry in onPlayerResultForKeyError has not been
        // used yet.
        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.CLOUD_PLAYBACK)
                .setAccessToken(accessToken).setDeviceSerial(deviceID).setChannelNo(Integer.parseInt(channelId)).setDeviceSecret(psk).setRecordRegionId(recordRegion).setPort(recordType)
                .setStartTime((long) offsetTime).setMediaType(timeout)
                .setUseP2p(false)
                .setPlayToken(null);

        customContext = generateContextId();
        playWindow.showRender();
        // The legacy cloud runnable takes the channel as text and parses it again when it asks for
        // the address.
        RunnableRest.addTask(new PlayCloudRunnable(this, accessToken, deviceID, channelId, psk, recordRegion, recordType, offsetTime, timeout), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 接口3.10.0
     * 播放云存录像
     *
     * @param param  参数集合
     */
    public void playCloud(LCOpenSDK_ParamCloudRecord param) {
        // The parameter-object form already has an int channel and a play token, and it queues the
        // Ex runnable.
        InterfaceStatisticsData.getInstance().setCalls(new Call("playCloud_V3.10.0"));

        videoParameter = new VideoPlayParameter().setPlayType(VideoPlayParameter.CLOUD_PLAYBACK)
                .setAccessToken(param.getAccessToken()).setDeviceSerial(param.getDeviceID()).setChannelNo(param.getChannelId())
                .setDeviceSecret(param.getPsk()).setRecordRegionId(param.getRecordRegionId()).setPort(param.getRecordType())
                .setStartTime((long) param.getOffsetTime()).setMediaType(param.getTimeout())
                .setUseP2p(false)
                .setPlayToken(param.getPlayToken());

        customContext = generateContextId();
        playWindow.showRender();
        RunnableRest.addTask(new PlayCloudRunnableEx(this, param.getAccessToken(), param.getDeviceID(), param.getChannelId(), param.getPsk(), param.getRecordRegionId(), param.getRecordType(), param.getOffsetTime(), param.getTimeout(), param.getPlayToken()), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 停止播放云存录像
     *
     * @param isSynchro 是否渲染窗口同步，true：同步，false：异步
     */
    public void stopCloud(boolean isSynchro) {
        // Replaces the context like the other stops, but leaves loginObserver untouched.
        customContext = generateContextId();

        RunnableRest.addTask(new StopPlayRunnable(playWindow, isSynchro), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_STOP, 0);
        if (!isSynchro) {
            playWindow.hideRender();
        }
    }

    /**
     * 播放音频
     *
     * @return PlayWindow 返回值
     */
    public int playAudio() {
        // Runs on the caller's thread and returns PlayWindow's code unchanged.
        return playWindow.playAudio();
    }

    /**
     * 停止播放音频
     *
     * @return PlayWindow 返回值
     */
    public int stopAudio() {
        return playWindow.stopAudio();
    }

    public void stopAudioEx() {
        // Unlike stopAudio, this goes through the window's task queue with the START strategy, and
        // returns nothing.
        RunnableRest.addTask(new StopAudioRunnable(playWindow), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
    }

    /**
     * 按文件回放录像中调整快进快退
     *
     * @param offsetTime 偏移时间
     */
    public void seek(final long offsetTime) {
        InterfaceStatisticsData.getInstance().setCalls(new Call("seek"));

        // Stays true until the next success report, which it keeps out of the record reports.
        seeking = true;
        // The seek runs on the task queue with the SEEK strategy, and offsetTime is captured as a
        // final local for the anonymous task.
        RunnableRest.addTask(new RunnableRest() {

            @Override
            public void run(long id) {
                playWindow.seek(offsetTime);
            }
        }, playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_SEEK, 0);
    }

    /**
     * 异步接口
     * 按文件回放录像中调整快进快退
     *
     * @param offsetTime 偏移时间
     */
    public void seekAsync(final long offsetTime) {
        InterfaceStatisticsData.getInstance().setCalls(new Call("seekAsync"));

        // Same flag as seek, so the success that follows an async seek is also kept out of the
        // record reports.
        seeking = true;
        RunnableRest.addTask(new RunnableRest() {

            @Override
            public void run(long id) {
                playWindow.seekAsync(offsetTime);
            }
        }, playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_SEEK, 0);
    }

    /**
     * 暂停播放
     */
    public void pause() {
        InterfaceStatisticsData.getInstance().setCalls(new Call("pause"));

        // false is the synchronous mode flag passed to PauseRunnable; pauseAsync passes true.
        // Pause touches neither seeking nor resuming.
        boolean isAsync = false;
        RunnableRest.addTask(new PauseRunnable(playWindow, isAsync), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_PAUSE, 0);

    }

    /**
     * 异步接口
     * 暂停播放
     */
    public void pauseAsync() {
        InterfaceStatisticsData.getInstance().setCalls(new Call("pauseAsync"));

        boolean isAsync = true;
        RunnableRest.addTask(new PauseRunnable(playWindow, isAsync), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_PAUSE, 0);
    }

    /**
     * 恢复播放
     */
    public void resume() {
        InterfaceStatisticsData.getInstance().setCalls(new Call("resume"));

        // Marks the next success report as a resume so the record reports are skipped once.
        resuming = true;
        RunnableRest.addTask(new RunnableRest() {
            @Override
            public void run(long id) {
                playWindow.resume();
            }
        }, playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_RESUME, 0);
    }

    /**
     * 异步接口
     * 恢复播放
     */
    public void resumeAsync() {
        InterfaceStatisticsData.getInstance().setCalls(new Call("resumeAsync"));

        // Same flag as resume, for the asynchronous variant.
        resuming = true;
        RunnableRest.addTask(new RunnableRest() {
            @Override
            public void run(long id) {
                playWindow.resumeAsync();
            }
        }, playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_RESUME, 0);
    }

    /**
     * 视频截图
     *
     * @param filePath 截图文件路径
     * @return PlayWindow的返回码
     */
    public int snapShot(String filePath) {
        InterfaceStatisticsData.getInstance().setCalls(new Call("snapShot"));

        // Only null is rejected here; -1 then comes from this method and every other result from
        // PlayWindow.
        if (filePath == null) {
            Logger.d(TAG, "filePath param is null!");
            return -1;
        }
        return playWindow.snapPicture(filePath);
    }

    /**
     * 视频录制接口
     *
     * @param filePath 文件保存路径
     * @param type     文件保存格式
     * @param interval 视频录制切分时间
     * @return PlayWindow的返回码
     */
    public int startRecord(String filePath, int type, long interval) {
        InterfaceStatisticsData.getInstance().setCalls(new Call("startRecord"));

        // The arguments go to PlayWindow unchanged; the format codes and the interval unit are
        // PlayWindow's.
        return playWindow.startRecord(filePath, type, interval);
    }

    /**
     * 视频录制接口
     *
     * @return PlayWindow的返回码
     */
    public int stopRecord() {
        return playWindow.stopRecord();
    }

    /**
     * 销毁播放窗口
     */
    public void uninitPlayWindow() {

        // The close task is queued first, and the statistics end time is stamped right after
        // without waiting for it. The interface statistics are saved only when at least one Call
        // was recorded in their map.
        RunnableRest.addTask(new CloseWindowRunnable(playWindow), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_DEFAULT, 0);

        InterfaceStatisticsData.getInstance().setEndTime(String.valueOf(System.currentTimeMillis()));
        if (!InterfaceStatisticsData.getInstance().getMap().isEmpty()) {
            RunnableRest.ReportDataList.getInstance().saveData(InterfaceStatisticsData.getInstance());
        }
    }

    /**
     * 回收播放窗口的view
     */
    public void releaseSubView() {
        // Acts on the view at once, not through the task queue.
        playWindow.releaseSubView();
    }

    /**
     * 缩放显示图像
     */
    public void doScale(float scale) {
        // Compares the zoom that would result with 1. With a current scale of 1.5, a factor of 0.6
        // gives 0.9 and the transform is reset; a factor of 0.8 gives 1.2, so eZoom(0.8) runs and
        // the translate is ended.
        if (scale * playWindow.getScale() <= 1) {
            playWindow.resetTransform();
        } else {
            playWindow.eZoom(scale);
            playWindow.endTranslate();
        }

    }

    /**
     * 获取图像缩放大小
     *
     * @return 当前的缩放大小
     */
    public float getScale() {
        return playWindow.getScale();
    }

    /**
     * 在图像缩放的基础上移动图像
     */
    public void doTranslate(float x, float y) {
        long time = System.currentTimeMillis();
        // More than 300 ms since the last event starts a new drag: the point is stored and
        // nothing moves.
        if (time > lastTranslateTime + 300) {//这个时间作用待验证
            // Any pause of over 300 ms restarts the drag, so the first move after a pause is used
            // only as the new starting point.
            lastX = x;
            lastY = y;
            lastTranslateTime = time;
            return;
        }

        // Pixel motion becomes view units, where the full width spans 2. On a 1000-pixel-wide
        // video a 50-pixel move gives 0.1. The y term is negated so that a downward drag, with
        // growing screen y, gives a negative distance.
        float xDistance = 2 * (x - lastX) / playWindow.getVideoWidth();
        float yDistance = 2 * -(y - lastY) / playWindow.getVideoHeight();

        // Reads the zoom and the current offset so the move can be clamped against them.
        float scale = playWindow.getScale();
        float originOffsetX = playWindow.getTranslateX();
        float originOffsetY = playWindow.getTranslateY();

        // Keeps the offset within plus or minus (scale - 1). At scale 2 with offset 0.9, a move of
        // 0.3 would reach 1.2, so it becomes 0.1 and the offset stops at 1.0. With offset -0.8, a
        // move of -0.5 becomes -0.2. At scale 1 every move is pulled back to offset 0.
        if (Math.abs(originOffsetX + xDistance) > scale - 1) {
            if (originOffsetX + xDistance > 0) {
                xDistance = scale - 1 - originOffsetX;
            } else {
                xDistance = 1 - scale - originOffsetX;
            }
        }

        // Same clamp for the vertical axis, using the negated y distance.
        if (Math.abs(originOffsetY + yDistance) > scale - 1) {
            if (originOffsetY + yDistance > 0) {
                yDistance = scale - 1 - originOffsetY;
            } else {
                yDistance = 1 - scale - originOffsetY;
            }
        }
        // The clamped distance is a relative move added to the window's current offset.
        playWindow.dragTranslate(xDistance, yDistance);

        // The point and the time are updated only after a move, so each event measures from the
        // previous one.
        lastX = x;
        lastY = y;
        lastTranslateTime = time;
    }

    /**
     * 生成上下文ID
     *
     * @return 上下文ID
     */
    private String generateContextId() {
        // Millisecond time as text. Two calls within the same millisecond, such as a play and a
        // stop, give equal contexts.
        return String.valueOf(System.currentTimeMillis());
    }

    /**
     * 返回信息预处理
     */
    protected void onPlayerResultForKeyError(String code, final int resultSource) {
        // Called for key-related errors. Live and device-file plays go through password
        // verification and MyHandler, cloud plays get one retry here, and any other play type gets
        // no action.
        Logger.d(TAG, "LCOpenSDK_PlayWindow onPlayerResult: code = " + code + ", resultSource = " + resultSource);

        // With no play parameters to replay from (a platform-address play clears them), the
        // result goes to the listener like any other.
        if (videoParameter == null) {
            // The listener may be absent, in which case the result is dropped.
            if (windowListener != null) {
                windowListener.onPlayerResult(index, code, resultSource);
            }
            return;
        }
        // Live (type 1) and device playback (type 2) check the device password on a new thread,
        // then continue in MyHandler.
        if (videoParameter.getPlayType() == VideoPlayParameter.RTSP_REAL ||
                videoParameter.getPlayType() == VideoPlayParameter.RTSP_PLAYBACK_FILENAME) {
            // The worker thread below does the check, so this method returns before it completes.
            Logger.e(TAG, " onPlayerResultForKeyError::mVideoParameter.getPlayType() == VideoPlayParameter.RTSP_REAL");
            // A one-element array lets the anonymous Runnable store its result, because Java only
            // lets inner classes use captured locals that are never reassigned.
            final String[] isModified = {""};
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Message msg = new Message();
                    Bundle data = new Bundle();

                    // For these four codes the password check is skipped and "1" is sent, which
                    // MyHandler treats as a replay with ahReplay set.
                    if (code.equals("120000") ||
                            code.equals("130000") ||
                            code.equals("602017") ||
                            code.equals("602019")) {
                        //If AH relative error, skip check, reconnect just using AH replay.
                        isModified[0] = "1";
                    } else {
                        // Any other code gets the string returned by verifyDevicePassword.
                        // MyHandler replays on "0" or "1" and otherwise reports to the listener.
                        isModified[0] = PlayRealRunnable.verifyDevicePassword(videoParameter.getAccessToken(), videoParameter.getDeviceSerial(), videoParameter.getDeviceSecret());
                    }
                    data.putString("isModified", isModified[0]);
                    data.putString("code", code);
                    data.putInt("resultSource", resultSource);
                    msg.setData(data);
                    // The message goes to handler, so MyHandler runs on the thread this window was
                    // created on, not on this worker thread.
                    handler.sendMessage(msg);
                }
            }, "openSDK_verifyDevicePassword").start();
        } else if (videoParameter.getPlayType() == VideoPlayParameter.CLOUD_PLAYBACK) {
            Logger.e(TAG, " onPlayerResultForKeyError::mVideoParameter.getPlayType() == VideoPlayParameter.CLOUD_PLAYBACK");
            // Cloud gets one retry per playCloud call: useP2p is flipped before the retry, so a
            // second error reaches the listener with the window index. windowListener must be set
            // for that path.
            if (videoParameter.isUseP2p()) {
                // Reached on the second cloud error of the same request.
                Logger.d(TAG, "cloud replay again, callback out!!!");
                windowListener.onPlayerResult(index, code, resultSource);
            } else {
                // The flag is set before the retry is queued, so an error from the retry takes the
                // branch above.
                videoParameter.setUseP2p(true);
                Logger.d(TAG, "cloud replay routing new[PlayCloudRunnableEx] when pwd error!");
                // The retry is rebuilt from the stored fields: port gives recordType, startTime
                // (cast to int) gives the offset and mediaType gives the timeout.
                // PlayCloudRunnableEx's constructor replaces cloudRecordData with a new record.
                RunnableRest.addTask(new PlayCloudRunnableEx(this, videoParameter.getAccessToken(), videoParameter.getDeviceSerial(), videoParameter.getChannelNo(), videoParameter.getDeviceSecret(), videoParameter.getRecordRegionId(), videoParameter.getPort(), (int) videoParameter.getStartTime(), videoParameter.getMediaType(), videoParameter.getPlayToken()), playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
            }
        }

    }

    /**
     * 返回信息预处理
     *
     * @param code       返回码
     * @param resultSource 来源
     */
    protected void onPlayerResultFailedForReport(String code, int resultSource) {
        // Turns a failure code into a completed statistics record, unless the code is one of the
        // listed no-report pairs.
        Logger.d("logitem", "========>onPlayerResultFailedForReport, code=" + code + ", type=" + resultSource);
        // Codes are excluded only in combination with a source: source 5 with "1000" saves
        // nothing, while source 0 with "1000" is reported.
        boolean noReportCode1 = (resultSource == 0) && (code.equals("4"));
        boolean noReportCode2 = (resultSource == 5) && (code.equals("0") || code.equals("1000") || code.equals("4000"));
        boolean noReportCode3 = (resultSource == 1) && (code.equals("1") || code.equals("3"));
        if (noReportCode1 || noReportCode2 || noReportCode3) {
            return;
        }

        // Sources 0 and 5 close both the live and the device-playback record, whichever exist. A
        // window that ran both kinds of play can save both.
        if ((resultSource == 0) || (resultSource == 5)) {
            if (realPlayData != null) {
                realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
                realPlayData.setCode(code);
                // consume is end minus begin in milliseconds: a begin of 1000 and an end of 3500
                // give 2500. A missing begin time would make parseLong throw.
                long consume = Long.parseLong(realPlayData.getEndTime()) - Long.parseLong(realPlayData.getBeginTime());
                realPlayData.setConsume(String.valueOf(consume));
                RunnableRest.ReportDataList.getInstance().saveData(realPlayData);
            }

            if (deviceRecordData != null) {
                deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                deviceRecordData.setCode(code);
                long consume = Long.parseLong(deviceRecordData.getEndTime()) - Long.parseLong(deviceRecordData.getBeginTime());
                deviceRecordData.setConsume(String.valueOf(consume));
                RunnableRest.ReportDataList.getInstance().saveData(deviceRecordData);
            }
        }

        // Source 1 closes only the cloud record. Any other source saves nothing.
        if (resultSource == 1) {
            if (cloudRecordData != null) {
                cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                cloudRecordData.setCode(code);
                long consume = Long.parseLong(cloudRecordData.getEndTime()) - Long.parseLong(cloudRecordData.getBeginTime());
                cloudRecordData.setConsume(String.valueOf(consume));
                RunnableRest.ReportDataList.getInstance().saveData(cloudRecordData);
            }
        }
    }

    /**
     * realPlayData is reported on every success. Device and cloud records are reported only while
     * neither seeking nor resuming is set: the success that follows a seek or resume is not a new
     * play. The flags are cleared after each success.
     */
    protected void onPlayerResultSuccessForReport() {
        Logger.d("logitem", "========>onPlayerResultSuccessForReport");
        // The record keeps the begin time set when its runnable was built. A success after a seek
        // or resume is therefore measured from that original request.
        if (realPlayData != null) {
            realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
            realPlayData.setCode("Success");
            long consume = Long.parseLong(realPlayData.getEndTime()) - Long.parseLong(realPlayData.getBeginTime());
            realPlayData.setConsume(String.valueOf(consume));
            RunnableRest.ReportDataList.getInstance().saveData(realPlayData);
        }

        if (deviceRecordData != null && !seeking && !resuming) {
            deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
            deviceRecordData.setCode("Success");
            long consume = Long.parseLong(deviceRecordData.getEndTime()) - Long.parseLong(deviceRecordData.getBeginTime());
            deviceRecordData.setConsume(String.valueOf(consume));
            RunnableRest.ReportDataList.getInstance().saveData(deviceRecordData);
        }

        if (cloudRecordData != null && !seeking && !resuming) {
            cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
            cloudRecordData.setCode("Success");
            long consume = Long.parseLong(cloudRecordData.getEndTime()) - Long.parseLong(cloudRecordData.getBeginTime());
            cloudRecordData.setConsume(String.valueOf(consume));
            RunnableRest.ReportDataList.getInstance().saveData(cloudRecordData);
        }
        seeking = false;
        resuming = false;
    }

    /**
     * The runnables call this for their own failures, with source 99. The current customContext is
     * attached, which may already belong to a newer play or stop.
     */
    public void onPlayerResult(String code, final int resultSource) {
        if (playerListener != null) {
            playerListener.onPlayerResult(customContext, code, resultSource);
        }
    }

    /**
     * Parses the stream entry address into a ServerParam. Empty input gives null.
     */
    private ServerParam createServerParam(String streamEntryAddr) {
        if (TextUtils.isEmpty(streamEntryAddr)) {
            return null;
        }
        String[] vals = streamEntryAddr.split(":");
        ServerParam server = new ServerParam();
        if (vals.length == 1) {
            server.setHost(vals[0]);
            server.setPort(80);
            server.setProtocol("http");
            Logger.d(TAG, "createServerParam length == 1, parameter: " + server.getDescription());
        } else if (vals.length == 2) {
            // Two parts starting with "http" mean a scheme with no port. The "//" left after the
            // colon is stripped from the host.
            if (vals[0].startsWith("http")) {
                if (vals[1].startsWith("//")) {
                    vals[1] = vals[1].substring(2);
                }
                server.setHost(vals[1]);
                server.setProtocol(vals[0]);
                if (vals[0].equalsIgnoreCase("http")) {
                    server.setPort(80);
                } else {
                    // A scheme that starts with "http" but is neither http nor https, such as
                    // "httpx", is rejected with null.
                    if (vals[0].equalsIgnoreCase("https")) {
                        server.setPort(443);
                    } else {
                        Logger.e(TAG, "invalid proto type");
                        return null;
                    }
                }
            } else {
                // The port is parsed from the text. A non-numeric port throws
                // NumberFormatException. The https choice looks only at the last three characters,
                // so port 1443 also picks https.
                server.setHost(vals[0]);
                server.setPort(Integer.valueOf(vals[1]));
                server.setProtocol(streamEntryAddr.endsWith("443") ? "https" : "http");
            }
            Logger.d(TAG, "createServerParam length == 2, parameter: " + server.getDescription());
        } else if (vals.length == 3) {
            // In the three-part form the scheme is taken as given, without the http and https
            // check that the two-part form applies.
            if (vals[1].startsWith("//")) {
                vals[1] = vals[1].substring(2);
            }
            server.setHost(vals[1]);
            server.setPort(Integer.valueOf(vals[2]));
            server.setProtocol(vals[0]);
            Logger.d(TAG, "createServerParam length == 3, parameter: " + server.getDescription());
        } else {
            Logger.e(TAG, "the format of streamEntryAddr returned by pass-server is invalid");
            return null;
        }

        return server;
    }

    /**
     * 设置清屏颜色 <br>
     *
     * @param r 红色
     * @param g 绿色
     * @param b 蓝色
     * @param a 透明度
     */
    public void setCleanScreenColor(int r, int g, int b, int a) {
        // The player handle is passed alongside the color, and the render is shown so the new
        // clear color becomes visible.
        if (null != playWindow) {
            playWindow.setCleanScreenColor(r, g, b, a, playWindow.getPlayerHandle());
            playWindow.showRender();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }

    }

    /**
     * 判断录像录制的状态 <br>
     *
     * @return 是否在录制过程中
     */
    public boolean isRecording() {
        // Returns false both when nothing is recording and when the window was never created.
        if (null != playWindow) {
            return playWindow.isRecording();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }

        return false;

    }

    /**
     * 图像发大开始
     */
    public void doEZoomBegin() {
        // These wrappers check for a missing window and only log, while most methods above would
        // throw.
        if (null != playWindow) {
            playWindow.beginEZoom();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
    }

    /**
     * 图像放大中
     */
    public void doEZooming(float multiple) {
        if (null != playWindow) {
            // The factor goes straight to eZoom, without the reset below 1 that doScale applies.
            playWindow.eZoom(multiple);
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
    }

    /**
     * 图像放大结束
     */
    public void doEZoomEnd() {
        if (null != playWindow) {
            playWindow.endEZoom();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }

    }

    /**
     * 图像移动开始
     */
    public boolean doTranslateBegin() {
        if (null != playWindow) {
            // Returns PlayWindow's result, or false when there is no window.
            return playWindow.beginTranslate();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }

        return false;
    }

    /**
     * 图像移动中
     */
    public void doTranslating(float x, float y) {
        if (null != playWindow) {
            // Passes x and y straight through, without the 300 ms restart or the edge clamping
            // that doTranslate applies.
            playWindow.dragTranslate(x, y);
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
    }

    /**
     * 图像移动结束
     */
    public boolean doTranslateEnd() {
        // Returns false when there is no window.
        if (null != playWindow) {
            return playWindow.endTranslate();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
        return false;
    }

    /**
     * 视频渲染显示
     */
    public void showPlayRander() {
        // The same show call the play methods make, exposed for callers.
        if (null != playWindow) {
            playWindow.showRender();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
    }

    /**
     * 视频渲染隐藏
     */
    public void hidePlayRander() {
        if (null != playWindow) {
            playWindow.hideRender();
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }
    }

    /**
     * 设置视频播放速度 <br>
     *
     * @param speed 播放速度
     */
    public void setPlaySpeed(int speed) {
        InterfaceStatisticsData.getInstance().setCalls(new Call("setPlaySpeed"));

        if (null != playWindow) {
            // The int is widened to float, so this method cannot request a fractional speed such
            // as 0.5.
            playWindow.setPlaySpeed((float) speed);
        } else {
            Logger.e(TAG, "PlayWindow 对象为null");
        }

    }

    /**
     * First stage of the legacy device playback. It resolves the device and hands over to the file
     * runnable or the time runnable.
     */
    private static class PlayBackRunnable extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final long startTime;
        final long endTime;
        final int offsetTime;
        final int definitionMode;
        final boolean isOpt;
        final String fileId;
        /**
         * Not final, unlike the other fields, but only passed on here.
         */
        String psk;

        /**
         * A weak reference, so a queued task does not keep a discarded window alive. run() ends
         * quietly once the window is gone.
         */
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayBackRunnable(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, int channelId, String psk, String fileId,
                                long startTime, long endTime, int offsetTime, int bateMode, boolean isOpt) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.fileId = fileId;
            this.channelId = channelId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.offsetTime = offsetTime;
            this.definitionMode = bateMode;
            this.isOpt = isOpt;
            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            // The record is created on the caller's thread when the task is built, which replaces
            // any earlier device record. The begin time is therefore the request time, and the
            // next-stage runnable reuses this record.
            window.deviceRecordData = new DeviceRecordData();
            window.deviceRecordData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.deviceRecordData.setDid(deviceId);
            window.deviceRecordData.setCid(String.valueOf(channelId));
            window.deviceRecordData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.deviceRecordData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            // Every runnable starts by checking that the window is still reachable.
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            // The empty path asks for plain device status. The result is used only after the
            // break-point and error checks.
            Device device = getDeviceStatus(accessToken, deviceId, "");
            // When getBreakPoint(id) is true the task ends without reporting or calling the
            // listener.
            if (getBreakPoint(id)) {
                return;
            }
            // Only "0" counts as success. Any other code closes the device record, saves it and
            // reports to the listener through onPlayerResult with source 99.
            if (!mErrorCode.equals("0")) {
                Logger.e(TAG, "playRtspPlayback get DeviceInfo failed");
                window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                window.deviceRecordData.setCode(mErrorCode);
                long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                window.deviceRecordData.setConsume(String.valueOf(consume));
                ReportDataList.getInstance().saveData(window.deviceRecordData);
                window.onPlayerResult(mErrorCode, 99);
                return;
            }
            // The platform is written into videoParameter before the handover, so the replay
            // checks and the key-error handling see it.
            window.videoParameter.setPlatform(device.getPlatForm());
            // easy4ip devices continue as a time play over startTime and endTime; the others
            // continue as a file play. In the file case offsetTime fills the speed position, and
            // isOpt becomes usePlaybackPath. The legacy path passes no token.
            if (device.isEasy4ipDevice()) {
                window.videoParameter.setPlayType(VideoPlayParameter.RTSP_PLAYBACK_UTCTIME);
                RunnableRest.addTask(new PlayBackByTimeRunnable(window, accessToken, deviceId, psk, channelId, startTime, endTime, definitionMode, isOpt, null), window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
            } else {
                window.videoParameter.setPlayType(VideoPlayParameter.RTSP_PLAYBACK_FILENAME);
                RunnableRest.addTask(new PlayBackByFileRunnable(window, accessToken, deviceId, psk, channelId, fileId, offsetTime, isOpt, null), window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
            }
        }

    }

    /**
     * Parameter-object form of PlayBackRunnable. It can take the device from the play token
     * instead of calling getDeviceStatus.
     */
    private static class PlayBackRunnableEx extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final long startTime;
        final long endTime;
        final int offsetTime;
        final int definitionMode;
        final boolean isOpt;
        final String fileId;
        final String playToken;
        String psk;

        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayBackRunnableEx(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, int channelId, String psk, String fileId,
                                  long startTime, long endTime, int offsetTime, int bateMode, boolean isOpt, String playToken) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.fileId = fileId;
            this.channelId = channelId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.offsetTime = offsetTime;
            this.definitionMode = bateMode;
            this.isOpt = isOpt;
            this.playToken = playToken;
            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            // As in PlayBackRunnable, a new record is created at construction, including when
            // MyHandler rebuilds this runnable for a replay.
            window.deviceRecordData = new DeviceRecordData();
            window.deviceRecordData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.deviceRecordData.setDid(deviceId);
            window.deviceRecordData.setCid(String.valueOf(channelId));
            window.deviceRecordData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.deviceRecordData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }

            Device device = null;
            // The token is decoded only when both the token and the stored key are non-empty. If
            // decoding yields null, the code falls back to getDeviceStatus below.
            if (!(null == playToken || playToken.length() <= 0)) {
                String key = LCOpenSDK_Strore.getInstance().getKey();
                if (null != key && key.length() > 0) {
                    device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                }
            }
            if (null != device) {
                Logger.d(TAG, "PlayBack routing new optimize...");
                // A token-decoded device's stream info is filled in from the request: channel,
                // stream mode and the two times as text.
                device.getStreamInfo().channelId = channelId + "";
                device.getStreamInfo().streamId = definitionMode + "";
                device.getStreamInfo().startTime = startTime + "";
                device.getStreamInfo().endTime = endTime + "";
            } else {
                device = getDeviceStatus(accessToken, deviceId, "");
                if (getBreakPoint(id)) {
                    return;
                }

                // The error check applies only to the getDeviceStatus path; a decoded token skips
                // it.
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayBackRunnableEx get DeviceInfo failed");
                    window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.deviceRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                    window.deviceRecordData.setConsume(String.valueOf(consume));
                    ReportDataList.getInstance().saveData(window.deviceRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }
            window.videoParameter.setPlatform(device.getPlatForm());
            // The token is passed on, so the next runnable decodes it again to build its own
            // stream info.
            if (device.isEasy4ipDevice()) {
                window.videoParameter.setPlayType(VideoPlayParameter.RTSP_PLAYBACK_UTCTIME);
                RunnableRest.addTask(new PlayBackByTimeRunnable(window, accessToken, deviceId, psk, channelId, startTime, endTime, definitionMode, isOpt, playToken), window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
            } else {
                window.videoParameter.setPlayType(VideoPlayParameter.RTSP_PLAYBACK_FILENAME);
                RunnableRest.addTask(new PlayBackByFileRunnable(window, accessToken, deviceId, psk, channelId, fileId, offsetTime, isOpt, playToken), window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
            }
        }

    }

    /**
     * Plays one recorded file. It gets device info, picks an encryption mode, tries a P2P address,
     * falls back to stream info or a platform playback address, derives the key from psk and
     * starts the player asynchronously.
     */
    private static class PlayBackByFileRunnable extends RunnableRest {
        final String accessToken;
        final String deviceId;
        String psk;
        final String fileId;
        int channelId;
        /**
         * Sent to PlayerParam in the speed position. The two file-play callers above fill it with
         * their offset.
         */
        double speed;
        final boolean usePlaybackPath;
        String playToken;
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayBackByFileRunnable(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, String psk, int channelId, String fileId,
                                      double speed, boolean usePlaybackPath, String playToken) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.channelId = channelId;
            this.fileId = fileId;
            this.speed = speed;
            this.usePlaybackPath = usePlaybackPath;
            this.playToken = playToken;

            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
        }

        @Override
        public void run(long id) {
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            // Creates a record only when none exists, as after playRtspPlaybackByFileName. Such a
            // record has no begin time.
            if (window.deviceRecordData == null) {
                window.deviceRecordData = new DeviceRecordData();
            }

            // The record type and id are set here, not in the constructor, so a reused record is
            // relabelled for this file.
            window.deviceRecordData.setRecordType("file");
            window.deviceRecordData.setRecordId(fileId);

            Device device = null;
            if (!(null == playToken || playToken.length() <= 0)) {
                String key = LCOpenSDK_Strore.getInstance().getKey();
                if (null != key && key.length() > 0) {
                    device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                }
            }
            if (null != device) {
                Logger.d(TAG, "PlayBackByFile routing new optimize...");
                device.getStreamInfo().requestType = "playbackByRecordId";
                device.getStreamInfo().recordId = fileId;
                device.getStreamInfo().channelId = channelId + "";
                // Later checks override earlier ones. A device listing both HSEncrypt and TCM ends
                // with encrypt "3", and a PBSV device that is also TCM ends with type "PBSV1" and
                // encrypt "3".
                if (device.getAbility().contains("HSEncrypt")) {
                    device.getStreamInfo().encrypt = "1";
                    device.setEncrypt(true);
                } else {
                    device.setEncrypt(false);
                }

                if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                    device.getStreamInfo().type = "PBSV1";
                    device.getStreamInfo().encrypt = "2";
                }
                if (device.getAbility().contains("TCM")) {
                    device.getStreamInfo().encrypt = "3";
                }
            } else {
                // The playback path is sent only when usePlaybackPath is set; PlayBackRunnable
                // passes isOpt here.
                device = getDeviceStatus(accessToken, deviceId, (usePlaybackPath ? "/playback/" + fileId : ""));
                if (getBreakPoint(id)) {
                    return;
                }

                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayBackByFileRunnable get DeviceInfo failed");
                    window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.deviceRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                    window.deviceRecordData.setConsume(String.valueOf(consume));
                    ReportDataList.getInstance().saveData(window.deviceRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }

            // 0 unless the device lists "AH" and this is not a replay. Only a detail value of 1
            // selects mode 4 later, and a failed service init turns it into -1. A replay with
            // ahReplay set therefore never fetches the detail and never uses mode 4.
            int device_encrypt_mode = 0;
            if (device.getAbility().contains("AH") && !window.videoParameter.isAhReplay()) {
                device_encrypt_mode = getEncryptDetail(accessToken, deviceId, String.valueOf(channelId));
                if (device_encrypt_mode == 1) {
                    boolean isInitAh = LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess();
                    if (!isInitAh) {
                        LCOpenSDK_PlayWindow.initAhEncryptService(AppContextHolder.getContext());
                        if (!LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess()) { //if init AH decrypt Service failed, use no encrypt.
                            device_encrypt_mode = -1;
                        }
                    }
                }
            }

            // Later rules win: 0, then 1 if the device is encrypted or easy4ip, then 3 for TCM,
            // then 4 when the detail above is 1. An encrypted TCM device with detail 1 ends at 4,
            // and each step also updates the record.
            int encryptMode = 0;
            window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            if (device.isEncrypt() || device.isEasy4ipDevice()) {
                encryptMode = 1;
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }
            if (device.getAbility().contains("TCM")) {
                encryptMode = 3;
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }

            if (device_encrypt_mode == 1) {
                encryptMode = 4;
                if (null != device.getStreamInfo()) {
                    device.getStreamInfo().encrypt = "4";
                }
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }
            // Records whether mode 4 was chosen, which isAH() later reports.
            window.setAH(encryptMode == 4);

            boolean usingP2P = true;
            window.videoParameter.setPlatform(device.getPlatForm());
            // The enum ordinal is the protocol value sent: RTSP is 0 and DHHTTP is 1. PBSV1 or
            // PBSV2 devices use DHHTTP.
            int type = 0;
            if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                type = ProtoType.DHHTTP.ordinal();
            } else {
                type = ProtoType.RTSP.ordinal();
            }

            // to get p2p playback address
            String playAddress = getP2PPlayAddress(accessToken, deviceId, encryptMode, fileId, type, device);
            // This break-point check runs whether or not a P2P address was found.
            if (getBreakPoint(id)) {
                return;
            }
            // No P2P address: if the device has stream info, its entry address is parsed by
            // createServerParam and used to build the RTSP URL. Otherwise a platform playback path
            // is requested.
            if (playAddress == null) {
                usingP2P = false;
                if (device.getStreamInfo() != null) {
                    window.deviceRecordData.setOptimize(true);
                    playAddress = getRtspUrl(device.getStreamInfo(), accessToken, deviceId, window.createServerParam(device.getStreamInfo().streamEntryAddr), "first");
                } else {
                    window.deviceRecordData.setOptimize(false);
                    // Nulling videoParameter makes this play's later key errors go straight to the
                    // listener. The next play call sets it again.
                    window.videoParameter = null;
                    // The path grows by device flags. An encrypted PBSV1 device with file id "f1"
                    // asks for "/playback/f1/encrypt/PBSV1", and TCM appends "/TCM". The last
                    // argument is true only when the detail above was 1.
                    String requestUrl = "/playback/" + fileId;
                    if (device.isEncrypt()) {
                        requestUrl += "/encrypt";
                    }
                    if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                        requestUrl += "/PBSV1";
                    }
                    if (device.getAbility().contains("TCM")) {
                        requestUrl += "/TCM";
                    }
                    playAddress = getPlayAddress(requestUrl, accessToken, deviceId, (device_encrypt_mode == 1), "first");
                }
                if (getBreakPoint(id)) {
                    return;
                }
                // The error code is checked only after a fallback, so a P2P address skips this
                // check.
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayBackByFileRunnable get playBack address failed");
                    window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.deviceRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                    window.deviceRecordData.setConsume(String.valueOf(consume));
                    window.deviceRecordData.setPrivate(device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2"));
                    window.deviceRecordData.setStreamType("MTS");
                    ReportDataList.getInstance().saveData(window.deviceRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }
            // 播放RTSP播放地址
            if (playAddress != null) {
                // psk is rewritten according to the platform the device reported. Platforms other
                // than 2, 3 and 4 keep the caller's psk.
                if (device.platForm == 2) {
                    // 由psk计算播放密钥
                    try {
                        String md5Psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        // keyLength holds the buffer capacity (1024) going in and the bytes
                        // written coming out. Only that many bytes are copied. If computeSecretKey
                        // fails, the listener hears "-1" with type 99.
                        byte[] keyBuffer = new byte[1024];
                        int[] keyLength = new int[1];
                        keyLength[0] = 1024;
                        if (!encrypter.computeSecretKey(md5Psk, keyBuffer, keyLength)) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            window.onPlayerResult("-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] secretKey = new byte[keyLength[0]];
                        System.arraycopy(keyBuffer, 0, secretKey, 0, keyLength[0]);
                        // The bytes become text in the platform's default charset. If MD5 is
                        // unavailable, the exception is printed and psk is left unchanged.
                        psk = new String(secretKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else if (device.platForm == 3 || device.platForm == 4) {
                    // On platforms 3 and 4 an encryption mode of 1 uses the lowercase MD5 hex of
                    // psk. Any other mode uses the device id itself as the key.
                    if (device.getEncryptMode() == 1) {
                        try {
                            psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        psk = deviceId;
                    }
                }

                PlayerParam playerParam;
                // PBSV devices use the long constructor with the device id, whatever the route.
                // The P2P and MTS branches differ only in the stream type recorded. Playback
                // passes true as the first argument, while the live runnables pass false.
                if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                    window.deviceRecordData.setPrivate(true);
                    if (usingP2P) {
                        window.deviceRecordData.setStreamType("P2P");
                        playerParam = new PlayerParam(true, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, speed, deviceId, "", 0, "", false);
                    } else {
                        window.deviceRecordData.setStreamType("MTS");
                        playerParam = new PlayerParam(true, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, speed, deviceId, "", 0, "", false);
                    }
                } else {
                    window.deviceRecordData.setPrivate(false);
                    if (usingP2P) {
                        window.deviceRecordData.setStreamType("P2P");
                        playerParam = new PlayerParam(true, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, speed);
                    } else {
                        window.deviceRecordData.setStreamType("MTS");
                        // Plain devices on the platform route use the short constructor, without
                        // device login name and password.
                        playerParam = new PlayerParam(true, playAddress, encryptMode, psk, speed);
                    }
                }

                // The context is read now, so a stop issued while this task ran is reflected in
                // the value sent.
                playerParam.setContext(window.customContext);
                Logger.d(TAG, "playerparam.toJsonString: " + playerParam.toJsonString());
                // File playback starts asynchronously, while the time runnable uses the blocking
                // play call.
                window.playWindow.playAsync(playerParam.toJsonString());
            } else {
                // Reached when neither route produced an address. The listener gets whatever
                // mErrorCode holds, with source 99.
                window.onPlayerResult(mErrorCode, 99);
            }
        }

    }

    /**
     * Plays a recorded time range. It follows the same steps as the file runnable, with the time
     * range in the stream info and the playback path, and starts the player with the blocking play
     * call.
     */
    private static class PlayBackByTimeRunnable extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final long beginTime;
        final long endTime;
        final int streamId;
        final boolean usePlaybackPath;
        final String playToken;
        String psk;

        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayBackByTimeRunnable(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, String psk, int channelId, long beginTime, long endTime, int streamId, boolean usePlaybackPath, String playToken) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.channelId = channelId;
            this.beginTime = beginTime;
            this.endTime = endTime;
            this.streamId = streamId;
            this.usePlaybackPath = usePlaybackPath;
            this.playToken = playToken;

            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
        }

        @Override
        public void run(long id) {
            // Both ends are formatted with the pattern yyyy_MM_dd_HH_mm_ss, in the default locale
            // and time zone. This runs before the window check, so a dropped window still costs
            // two formats.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
            String startTimeStr = sdf.format(new Date(beginTime));
            String endTimeStr = sdf.format(new Date(endTime));

            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            if (window.deviceRecordData == null) {
                window.deviceRecordData = new DeviceRecordData();
            }

            window.deviceRecordData.setRecordType("time");
            // The record id is the two formatted times joined by "-".
            window.deviceRecordData.setRecordId(startTimeStr + "-" + endTimeStr);

            Device device = null;
            if (!(null == playToken || playToken.length() <= 0)) {
                String key = LCOpenSDK_Strore.getInstance().getKey();
                if (null != key && key.length() > 0) {
                    device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                }
            }
            if (null != device) {
                Logger.d(TAG, "PlayBackByTime routing new optimize...");
                // Token-decoded stream info gets the request type, the formatted range and the
                // stream mode. The HSEncrypt, PBSV and TCM rules then override one another as in
                // the file runnable.
                device.getStreamInfo().requestType = "playbackByTime";
                device.getStreamInfo().startTime = startTimeStr;
                device.getStreamInfo().endTime = endTimeStr;
                device.getStreamInfo().streamId = streamId + "";
                if (device.getAbility().contains("HSEncrypt")) {
                    device.getStreamInfo().encrypt = "1";
                    device.setEncrypt(true);
                } else {
                    device.setEncrypt(false);
                }

                if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                    device.getStreamInfo().type = "PBSV1";
                    device.getStreamInfo().encrypt = "2";
                }
                if (device.getAbility().contains("TCM")) {
                    device.getStreamInfo().encrypt = "3";
                }
            } else {
                // With usePlaybackPath the status request carries
                // "/playback/<channel>/<start>-<end>", using the same formatted times.
                device = getDeviceStatus(accessToken, deviceId,
                        (usePlaybackPath ? "/playback/" + channelId + "/" + startTimeStr + '-' + endTimeStr : ""));
                if (getBreakPoint(id)) {
                    return;
                }

                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayBackByTimeRunnable get DeviceInfo failed");
                    window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.deviceRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                    window.deviceRecordData.setConsume(String.valueOf(consume));
                    ReportDataList.getInstance().saveData(window.deviceRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }

            // Same rule as the file runnable: the encryption detail is fetched only for "AH"
            // devices outside a replay, and -1 marks a failed service init.
            int device_encrypt_mode = 0;
            if (device.getAbility().contains("AH") && !window.videoParameter.isAhReplay()) {
                device_encrypt_mode = getEncryptDetail(accessToken, deviceId, String.valueOf(channelId));
                if (device_encrypt_mode == 1) {
                    boolean isInitAh = LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess();
                    if (!isInitAh) {
                        LCOpenSDK_PlayWindow.initAhEncryptService(AppContextHolder.getContext());
                        if (!LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess()) {//if init AH decrypt Service failed, use no encrypt.
                            device_encrypt_mode = -1;
                        }
                    }
                }
            }

            // Same precedence as the file runnable: 0, 1, 3, then 4 for a detail of 1, with the
            // record updated at each step.
            int encryptMode = 0;
            window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            if (device.isEncrypt() || device.isEasy4ipDevice()) {
                encryptMode = 1;
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }
            if (device.getAbility().contains("TCM")) {
                encryptMode = 3;
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }

            if (device_encrypt_mode == 1) {//AH 优先级最高
                encryptMode = 4;
                if (null != device.getStreamInfo()) {
                    device.getStreamInfo().encrypt = "4";
                }
                window.deviceRecordData.setEncryptMode(String.valueOf(encryptMode));
            }
            window.setAH(encryptMode == 4);

            boolean usingP2P = true;
            // to get p2p playback address
            String playAddress;
            // The platform is stored before the address work so later replay checks see it.
            // videoParameter may still be nulled below.
            window.videoParameter.setPlatform(device.getPlatForm());
            // For easy4ip devices the P2P lookup only sets hasGetP2pPort. The address is then
            // forced to null and the fallback below skips these devices, so this runnable ends in
            // the final else branch without calling play.
            if (device.isEasy4ipDevice()) {
                if (getEasy4ipP2PPlayAddress(accessToken, deviceId, channelId, startTimeStr, endTimeStr, device) != null) {
                    window.setHasGetP2PPortSuccess(true);
                }
                playAddress = null;
            } else {
                int type = 0;
                if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                    type = ProtoType.DHHTTP.ordinal();
                } else {
                    type = ProtoType.RTSP.ordinal();
                }
                // Unlike the file runnable, this overload receives the encrypted flag and the AH
                // choice as booleans, plus the stream mode and the formatted range.
                playAddress = getP2PPlayAddress(accessToken, deviceId, channelId,
                        device.isEncrypt(), (device_encrypt_mode == 1), streamId, startTimeStr, endTimeStr, type, device);
            }
            if (getBreakPoint(id)) {
                return;
            }
            // No P2P address on a device that is not easy4ip: the code falls back to the stream
            // info or a platform playback path, as in the file runnable.
            if (playAddress == null && !device.isEasy4ipDevice()) {
                usingP2P = false;
                if (device.getStreamInfo() != null) {
                    window.deviceRecordData.setOptimize(true);
                    playAddress = getRtspUrl(device.streamInfo, accessToken, deviceId,
                            window.createServerParam(device.getStreamInfo().streamEntryAddr), "first");
                } else {
                    window.deviceRecordData.setOptimize(false);
                    window.videoParameter = null;

                    // The path carries the channel and the range, then grows by flags. An
                    // encrypted TCM device on channel 0 asks for
                    // "/playback/0/<start>-<end>/encrypt/TCM".
                    String requestUrl = "/playback/" + channelId + "/" + startTimeStr + '-' + endTimeStr;
                    if (device.isEncrypt()) {
                        requestUrl += "/encrypt";
                    }

                    if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                        requestUrl += "/PBSV1";
                    }
                    if (device.getAbility().contains("TCM")) {
                        requestUrl += "/TCM";
                    }
                    playAddress = getPlayAddress(requestUrl, accessToken, deviceId, (device_encrypt_mode == 1), "first");
                }
                if (getBreakPoint(id)) {
                    return;
                }
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayBackByTimeRunnable get play address failed");
                    window.deviceRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.deviceRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.deviceRecordData.getEndTime()) - Long.parseLong(window.deviceRecordData.getBeginTime());
                    window.deviceRecordData.setConsume(String.valueOf(consume));
                    window.deviceRecordData.setPrivate(device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2"));
                    window.deviceRecordData.setStreamType("MTS");
                    ReportDataList.getInstance().saveData(window.deviceRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }
            // 播放RTSP播放地址
            if (playAddress != null) {
                // Key derivation matches the file runnable: the platform-2 secret is built from
                // the MD5 of psk, and platforms 3 and 4 use the MD5 of psk or the device id.
                if (device.platForm == 2) {
                    // 由psk计算播放密钥
                    try {
                        String md5Psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        byte[] keyBuffer = new byte[1024];
                        int[] keyLength = new int[1];
                        keyLength[0] = 1024;
                        if (!encrypter.computeSecretKey(md5Psk, keyBuffer, keyLength)) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            window.onPlayerResult("-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] secretKey = new byte[keyLength[0]];
                        System.arraycopy(keyBuffer, 0, secretKey, 0, keyLength[0]);
                        psk = new String(secretKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else if (device.platForm == 3 || device.platForm == 4) {

                    if (device.getEncryptMode() == 1) {
                        try {
                            psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        psk = deviceId;
                    }
                }

                // Speed is fixed at 0.0 here. Unlike the file runnable, the PBSV MTS branch passes
                // null for login name and password.
                PlayerParam playerParam;
                if (device.getAbility().contains("PBSV1") || device.getAbility().contains("PBSV2")) {
                    window.deviceRecordData.setPrivate(true);
                    if (usingP2P) {
                        window.deviceRecordData.setStreamType("P2P");
                        playerParam = new PlayerParam(true, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                    } else {
                        window.deviceRecordData.setStreamType("MTS");
                        playerParam = new PlayerParam(true, playAddress, null, null, encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                    }
                } else {
                    window.deviceRecordData.setPrivate(false);
                    if (usingP2P) {
                        window.deviceRecordData.setStreamType("P2P");
                        playerParam = new PlayerParam(true, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, 0.0);
                    } else {
                        window.deviceRecordData.setStreamType("MTS");
                        playerParam = new PlayerParam(true, playAddress, encryptMode, psk, 0.0);
                    }
                }
                playerParam.setContext(window.customContext);
                // Uses play rather than playAsync, so this call may block the task thread for as
                // long as PlayWindow takes.
                window.playWindow.play(playerParam.toJsonString());
            } else {
                window.onPlayerResult(mErrorCode, 99);
            }
        }

    }

    /**
     * Cloud playback for an int channel. It builds a sliced-stream URL prefix from the cloud
     * domain and plays it. It is a non-static inner class, created only inside instance methods of
     * this window.
     */
    class PlayCloudRunnableEx extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final String recordRegionId;
        final int recordType;
        int offsetTime;
        final int timeout;
        String psk;
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;
        final String playToken;

        public PlayCloudRunnableEx(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, int channelId, String psk, String recordRegionId, int recordType, int offsetTime, int timeout, String playToken) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.psk = psk;
            this.recordRegionId = recordRegionId;
            this.recordType = recordType;
            this.timeout = timeout;
            this.offsetTime = offsetTime;
            this.playToken = playToken;
            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            // A new cloud record is made on construction, so the retry from
            // onPlayerResultForKeyError starts a fresh record with a new begin time.
            window.cloudRecordData = new CloudRecordData();
            window.cloudRecordData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.cloudRecordData.setDid(deviceId);
            window.cloudRecordData.setCid(String.valueOf(channelId));
            window.cloudRecordData.setRecordId(recordRegionId);
            window.cloudRecordData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.cloudRecordData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }

            Device device = null;
            // The token is decoded only when the token and the stored key are both non-empty.
            if (!(null == playToken || playToken.length() <= 0)) {
                String key = LCOpenSDK_Strore.getInstance().getKey();
                if (null != key && key.length() > 0) {
                    device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                }
            }
            if (null != device) {
                Logger.d(TAG, "PlayCloud routing new optimize...");
                // From a token, only the encrypted flag is derived. It is true exactly when the
                // abilities contain HSEncrypt.
                device.setEncrypt(device.getAbility().contains("HSEncrypt"));
            } else {
                device = getDeviceStatus(accessToken, deviceId, "");
                if (getBreakPoint(id)) {
                    return;
                }
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayCloudRunnableEx get DeviceInfo failed");
                    window.cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.cloudRecordData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.cloudRecordData.getEndTime()) - Long.parseLong(window.cloudRecordData.getBeginTime());
                    window.cloudRecordData.setConsume(String.valueOf(consume));
                    ReportDataList.getInstance().saveData(window.cloudRecordData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }

            // The address request runs on both the token path and the status path, and its error
            // check applies to both.
            String cloudPlayAddress = getCloudPlayAddress(accessToken, deviceId, channelId, recordRegionId, recordType);
            if (getBreakPoint(id)) {
                return;
            }
            if (!mErrorCode.equals("0")) {
                Logger.e(TAG, "PlayCloudRunnableEx get cloud play address failed");
                window.cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                window.cloudRecordData.setCode(mErrorCode);
                long consume = Long.parseLong(window.cloudRecordData.getEndTime()) - Long.parseLong(window.cloudRecordData.getBeginTime());
                window.cloudRecordData.setConsume(String.valueOf(consume));
                ReportDataList.getInstance().saveData(window.cloudRecordData);

                window.onPlayerResult(mErrorCode, 99);
                return;
            }
            // 播放云存录像播放地址
            if (cloudPlayAddress != null) {

                // An https address uses the encrypted cloud domain lookup; any other address uses
                // the plain one.
                String cloudRecordDomain = null;
                if (cloudPlayAddress.startsWith("https")) {
                    cloudRecordDomain = getCloudRecordEncryptDomain(accessToken);
                } else {
                    cloudRecordDomain = getCloudRecordDomain(accessToken);
                }
                // The token is appended after the log line, so the logged prefix shows device and
                // channel but not the access token.
                String slicePrefix = cloudRecordDomain + "/openapi/generateDavUrlByPath?deviceId=" + deviceId + "&channelId=" + channelId;
                Logger.e(TAG, " slicePrefix :: " + slicePrefix);
                slicePrefix = slicePrefix + "&token=" + accessToken;

                // Cloud mode is 0, 1 for encrypted or easy4ip devices, or 3 for TCM. Mode 4 is
                // never used here, and the record's mode is written only when it is not 0.
                int encryptMode = 0;
                if (device.isEncrypt() || device.isEasy4ipDevice()) {
                    encryptMode = 1;
                    window.cloudRecordData.setEncryptMode(String.valueOf(encryptMode));
                }
                if (device.getAbility().contains("TCM")) {
                    encryptMode = 3;
                    window.cloudRecordData.setEncryptMode(String.valueOf(encryptMode));
                }
                // The offset, the timeout and a fixed 0 follow the key. The device login and id
                // are passed for the player.
                PlayerParam playerParam = new PlayerParam(cloudPlayAddress, slicePrefix, psk, encryptMode,
                        offsetTime, timeout, 0, device.getDevLoginName(), device.getDevLoginPassword(), deviceId);
                playerParam.setContext(window.customContext);
                window.playWindow.play(playerParam.toJsonString());
            } else {
                Logger.e(TAG, " cloudPlayAddress is null...");
                window.onPlayerResult(mErrorCode, 99);
            }
        }
    }

    /**
     * Legacy cloud runnable with a text channel. Its flow matches PlayCloudRunnableEx without
     * token handling.
     */
    class PlayCloudRunnable extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final String channelId;
        final String recordRegionId;
        final int recordType;
        int offsetTime;
        final int timeout;
        String psk;
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayCloudRunnable(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, String channelId, String psk,
                                 String recordRegionId, int recordType, int offsetTime, int timeout) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.psk = psk;
            this.recordRegionId = recordRegionId;
            this.recordType = recordType;
            this.timeout = timeout;
            this.offsetTime = offsetTime;
            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            window.cloudRecordData = new CloudRecordData();
            window.cloudRecordData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.cloudRecordData.setDid(deviceId);
            // The channel is already text, so it is stored as given.
            window.cloudRecordData.setCid(String.valueOf(channelId));
            window.cloudRecordData.setRecordId(recordRegionId);
            window.cloudRecordData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.cloudRecordData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            Device device = getDeviceStatus(accessToken, deviceId, "");
            if (getBreakPoint(id)) {
                return;
            }
            if (!mErrorCode.equals("0")) {
                Logger.e(TAG, "PlayCloudRunnable get DeviceInfo failed");
                window.cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                window.cloudRecordData.setCode(mErrorCode);
                long consume = Long.parseLong(window.cloudRecordData.getEndTime()) - Long.parseLong(window.cloudRecordData.getBeginTime());
                window.cloudRecordData.setConsume(String.valueOf(consume));
                ReportDataList.getInstance().saveData(window.cloudRecordData);

                window.onPlayerResult(mErrorCode, 99);
                return;
            }
            // The text channel is parsed again for the address request. playCloud has already
            // parsed it once, so a bad value never gets this far.
            String cloudPlayAddress = getCloudPlayAddress(accessToken, deviceId, Integer.parseInt(channelId), recordRegionId, recordType);
            if (getBreakPoint(id)) {
                return;
            }
            if (!mErrorCode.equals("0")) {
                Logger.e(TAG, "PlayCloudRunnable get cloud play address failed");
                window.cloudRecordData.setEndTime(String.valueOf(System.currentTimeMillis()));
                window.cloudRecordData.setCode(mErrorCode);
                long consume = Long.parseLong(window.cloudRecordData.getEndTime()) - Long.parseLong(window.cloudRecordData.getBeginTime());
                window.cloudRecordData.setConsume(String.valueOf(consume));
                ReportDataList.getInstance().saveData(window.cloudRecordData);

                window.onPlayerResult(mErrorCode, 99);
                return;
            }
            // 播放云存录像播放地址
            if (cloudPlayAddress != null) {
                String cloudRecordDomain = null;
                if (cloudPlayAddress.startsWith("https")) {
                    cloudRecordDomain = getCloudRecordEncryptDomain(accessToken);
                } else {
                    cloudRecordDomain = getCloudRecordDomain(accessToken);
                }
                // The text channel goes straight into the URL. As in the Ex runnable, the token is
                // appended after logging.
                String slicePrefix = cloudRecordDomain + "/openapi/generateDavUrlByPath?deviceId=" + deviceId + "&channelId=" + channelId;
                Logger.e(TAG, " slicePrefix :: " + slicePrefix);
                slicePrefix = slicePrefix + "&token=" + accessToken;
                // Unlike the Ex runnable, easy4ip devices are not given mode 1, and the record's
                // encryption mode is not set.
                int encryptMode = 0;
                if (device.isEncrypt()) {
                    encryptMode = 1;
                }
                if (device.getAbility().contains("TCM")) {
                    encryptMode = 3;
                }
                PlayerParam playerParam = new PlayerParam(cloudPlayAddress, slicePrefix, psk, encryptMode,
                        offsetTime, timeout, 0, device.getDevLoginName(), device.getDevLoginPassword(), deviceId);
                playerParam.setContext(window.customContext);
                window.playWindow.play(playerParam.toJsonString());
            } else {
                Logger.e(TAG, " cloudPlayAddress is null...");
                window.onPlayerResult(mErrorCode, 99);
            }
        }

    }

    /**
     * Live play from a parameter object. It can take the device from a play token, supports mode 4
     * and an assist stream path, and can open audio after the asynchronous start.
     */
    private static class PlayRealRunnableEx extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final int streamId;
        final boolean useRealPath;
        final String playToken;
        final boolean autoStartAudio;
        String psk;
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayRealRunnableEx(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, String psk, int channelId, int streamId, boolean useRealPath, String playToken, boolean autoStartAudio) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.channelId = channelId;
            this.streamId = streamId;
            this.useRealPath = useRealPath;
            this.playToken = playToken;
            this.autoStartAudio = autoStartAudio;

            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            // A new live record is created for each construction, including MyHandler's replays.
            window.realPlayData = new RealPlayData();
            window.realPlayData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.realPlayData.setCid(channelId);
            window.realPlayData.setDid(deviceId);
            window.realPlayData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.realPlayData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            Logger.d(TAG, "==== optimaze getStream begain time====");
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            // Marks the window as not playing before any lookup.
            window.setPlaying(false);

            Device device = null;
            if (!(null == playToken || playToken.length() <= 0)) {
                String key = LCOpenSDK_Strore.getInstance().getKey();
                if (null != key && key.length() > 0) {
                    device = LCOpenSDK_DeviceInfo_Util.PlayTokenToObject(playToken, deviceId, key);
                }
            }
            if (null != device) {
                Logger.d(TAG, "playReal routing new optimize...");
                // Token-decoded stream info is set up for a live request. RTSV1 or RTSV2 sets type
                // "RTSV1" and encrypt "2", and TCM then overrides encrypt with "3".
                device.getStreamInfo().channelId = channelId + "";
                device.getStreamInfo().requestType = "real";
                device.getStreamInfo().streamId = streamId + "";
                if (device.getAbility().contains("HSEncrypt")) {
                    device.getStreamInfo().encrypt = "1";
                    device.setEncrypt(true);
                } else {
                    device.setEncrypt(false);
                }

                if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                    device.getStreamInfo().type = "RTSV1";
                    device.getStreamInfo().encrypt = "2";
                }
                if (device.getAbility().contains("TCM")) {
                    device.getStreamInfo().encrypt = "3";
                }
            } else {
                // The live path is sent to getDeviceStatus only when useRealPath is set, as
                // "/real/<channel>/<stream>".
                String requestUrl = "";
                if (useRealPath) {
                    requestUrl = "/real/" + channelId + "/" + streamId;
                }

                device = getDeviceStatus(accessToken, deviceId, requestUrl);
                if (getBreakPoint(id)) {
                    return;
                }

                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "playRtspReal get DeviceInfo failed ");
                    window.realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.realPlayData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.realPlayData.getEndTime()) - Long.parseLong(window.realPlayData.getBeginTime());
                    window.realPlayData.setConsume(String.valueOf(consume));
                    ReportDataList.getInstance().saveData(window.realPlayData);

                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }
            Logger.d(TAG, "device.ability: " + device.getAbility());

            // As in the playback runnables, the encryption detail is fetched only for "AH" devices
            // outside a replay, and a failed service init sets -1.
            int device_encrypt_mode = 0;
            if (device.getAbility().contains("AH") && !window.videoParameter.isAhReplay()) {
                Logger.d(TAG, "===== mVideoParameter.isAhReplay() = " + window.videoParameter.isAhReplay());
                device_encrypt_mode = getEncryptDetail(accessToken, deviceId, String.valueOf(channelId));
                if (device_encrypt_mode == 1) {
                    boolean isInitAh = LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess();
                    if (!isInitAh) {
                        LCOpenSDK_PlayWindow.initAhEncryptService(AppContextHolder.getContext());
                        if (!LCOpenSDK_Strore.getInstance().isInitAhServiceSuccess()) {//if init AH decrypt Service failed, use no encrypt.
                            device_encrypt_mode = -1;
                        }
                    }
                }
            }

            // The same 0, 1, 3, 4 precedence, written into the live record at each step.
            int encryptMode = 0;
            window.realPlayData.setEncryptMode(encryptMode);
            if (device.isEncrypt() || device.isEasy4ipDevice()) {
                encryptMode = 1;
                window.realPlayData.setEncryptMode(encryptMode);
            }

            if (device.getAbility().contains("TCM")) {
                encryptMode = 3;
                window.realPlayData.setEncryptMode(encryptMode);
            }

            if (device_encrypt_mode == 1) {//AH 优先级最高
                encryptMode = 4;
                if (null != device.getStreamInfo()) {
                    device.getStreamInfo().encrypt = "4";
                }
                window.realPlayData.setEncryptMode(encryptMode);
            }
            window.setAH(encryptMode == 4);

            boolean usingP2P = true;
            int type = 0;
            // "second" is chosen only for a TSVS device whose catalog is not "NVR". A TSVS device
            // with catalog "IPC" gets "second", and an NVR stays on "first".
            String streamType = "first";
            if (device.getAbility().contains("TSVS")) {
                if (!device.getDeviceCatalog().equals("NVR")) {
                    streamType = "second";
                }
            }
            window.videoParameter.setPlatform(device.platForm);

            String playAddress;

            // easy4ip live play sets hasGetP2pPort when a P2P address returns, then drops the
            // address. The fallback below skips these devices, so the runnable ends in the final
            // else branch without calling play.
            if (device.isEasy4ipDevice()) {
                playAddress = getEasy4ipP2PPlayAddress(accessToken, deviceId, channelId, streamId, device);
                if (playAddress != null) {
                    window.setHasGetP2PPortSuccess(true);
                    playAddress = null;
                }
            } else {
                // RTSV1 or RTSV2 devices ask for DHHTTP (ordinal 1); the rest ask for RTSP
                // (ordinal 0).
                if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                    type = ProtoType.DHHTTP.ordinal();
                } else {
                    type = ProtoType.RTSP.ordinal();
                }
                playAddress = getP2PPlayAddress(accessToken, deviceId, channelId, encryptMode, streamId, type, device, streamType);
            }

            if (getBreakPoint(id)) {
                return;
            }
            // No P2P address on a device that is not easy4ip falls back to the stream info, with
            // the chosen stream mode, or to a platform address.
            if (playAddress == null && !device.isEasy4ipDevice()) {
                usingP2P = false;
                if (device.getStreamInfo() != null) {
                    window.realPlayData.setOptimize(true);
                    Logger.d(TAG, "streamInfo = " + device.getStreamInfo().toString());
                    Logger.d(TAG, "getDeviceStatus, streamEntryAddr: " + device.getStreamInfo().streamEntryAddr + ", platform: " + device.platForm + ", channelId: " + device.getStreamInfo().channelId);
                    playAddress = getRtspUrl(device.getStreamInfo(), accessToken, deviceId, window.createServerParam(device.getStreamInfo().streamEntryAddr), streamType);

                } else {
                    window.realPlayData.setOptimize(false);
                    window.videoParameter = null;
                    // The path is channel and stream plus the flags, for example
                    // "/real/1/0/encrypt/RTSV1", and "/assistStream" is added when requesting. The
                    // mode-4 flag is passed only in this Ex runnable.
                    String requestUrl = "/real/" + channelId + "/" + streamId;
                    if (device.isEncrypt()) {
                        requestUrl += "/encrypt";
                    }

                    if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                        requestUrl += "/RTSV1";
                    }
                    if (device.getAbility().contains("TCM")) {
                        requestUrl += "/TCM";
                    }
                    playAddress = getPlayAddress(requestUrl + "/assistStream", accessToken, deviceId, (device_encrypt_mode == 1), streamType);
                }

                if (getBreakPoint(id)) {
                    return;
                }
                // As in playback, the address error is checked only after a fallback.
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "playRtspReal get play address failed");
                    window.realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.realPlayData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.realPlayData.getEndTime()) - Long.parseLong(window.realPlayData.getBeginTime());
                    window.realPlayData.setConsume(String.valueOf(consume));
                    window.realPlayData.setStreamType("MTS");
                    window.realPlayData.setPrivate(device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2"));

                    ReportDataList.getInstance().saveData(window.realPlayData);
                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }

            // 播放RTSP实时视频播放地址
            if (playAddress != null) {

                // The key is derived as in playback: the platform-2 secret from the MD5 of psk,
                // and on platforms 3 and 4 the MD5 of psk or the device id.
                if (device.platForm == 2) {
                    // 由psk计算播放密钥
                    try {
                        String md5Psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        byte[] keyBuffer = new byte[1024];
                        int[] keyLength = new int[1];
                        keyLength[0] = 1024;
                        if (!encrypter.computeSecretKey(md5Psk, keyBuffer, keyLength)) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            window.onPlayerResult("-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] secretKey = new byte[keyLength[0]];
                        System.arraycopy(keyBuffer, 0, secretKey, 0, keyLength[0]);
                        psk = new String(secretKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else if (device.platForm == 3 || device.platForm == 4) {
                    if (device.getEncryptMode() == 1) {
                        try {
                            psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        psk = deviceId;
                    }
                }
                PlayerParam playerParam;
                if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                    window.realPlayData.setPrivate(true);
                    // A "second" stream passes 1 and "<deviceId>+<channelId>", for example "D1+0".
                    // A "first" stream passes 0 and an empty string. The route changes only the
                    // recorded stream type.
                    if (streamType.equals("second")) {
                        if (usingP2P) {
                            window.realPlayData.setStreamType("P2P");
                            playerParam = new PlayerParam(false, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                    encryptMode, psk, 0.0, deviceId, "", 1, deviceId + "+" + channelId, false);
                        } else {
                            window.realPlayData.setStreamType("MTS");
                            playerParam = new PlayerParam(false, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                    encryptMode, psk, 0.0, deviceId, "", 1, deviceId + "+" + channelId, false);
                        }
                    } else {
                        if (usingP2P) {
                            window.realPlayData.setStreamType("P2P");
                            playerParam = new PlayerParam(false, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                    encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                        } else {
                            window.realPlayData.setStreamType("MTS");
                            playerParam = new PlayerParam(false, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                    encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                        }
                    }
                } else {
                    window.realPlayData.setPrivate(false);
                    if (usingP2P) {
                        window.realPlayData.setStreamType("P2P");
                        playerParam = new PlayerParam(false, playAddress, device.getDevLoginName(), device.getDevLoginPassword(),
                                encryptMode, psk, 0.0);
                    } else {
                        window.realPlayData.setStreamType("MTS");
                        // Plain devices on the platform route use the short constructor without
                        // login name and password. Live play passes false as the first argument.
                        playerParam = new PlayerParam(false, playAddress, encryptMode, psk, 0.0);
                    }
                }
                playerParam.setContext(window.customContext);
                // The player starts asynchronously, and audio is opened right after only when the
                // request asked for it.
                window.playWindow.playAsync(playerParam.toJsonString());
                //是否自动开启声音
                if (autoStartAudio) {
                    // Called right after playAsync returns, without waiting for the stream to
                    // start.
                    window.playWindow.playAudio();
                }
            } else {
                window.onPlayerResult(mErrorCode, 99);
            }

        }

    }

    /**
     * Legacy live play. It has no token, no mode 4 and no assist stream, starts with the blocking
     * play call, and always opens audio after.
     */
    private static class PlayRealRunnable extends RunnableRest {
        final String accessToken;
        final String deviceId;
        final int channelId;
        final int streamId;
        final boolean useRealPath;
        String psk;
        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public PlayRealRunnable(LCOpenSDK_PlayWindow window, String accessToken, String deviceId, String psk, int channelId, int streamId, boolean useRealPath) {
            this.accessToken = accessToken;
            this.deviceId = deviceId;
            this.psk = psk;
            this.channelId = channelId;
            this.streamId = streamId;
            this.useRealPath = useRealPath;

            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
            window.realPlayData = new RealPlayData();
            window.realPlayData.setBeginTime(String.valueOf(System.currentTimeMillis()));
            window.realPlayData.setCid(channelId);
            window.realPlayData.setDid(deviceId);
            window.realPlayData.setClientNetworkType(ClientInfoHolder.getInstance().getNetworkType());
            window.realPlayData.setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());
        }

        @Override
        public void run(long id) {
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            // Marks the window as not playing before any lookup.
            window.setPlaying(false);

            String requestUrl = "";
            if (useRealPath) {
                requestUrl = "/real/" + channelId + "/" + streamId;
            }

            // The ability is logged before the break-point and error checks below.
            Device device = getDeviceStatus(accessToken, deviceId, requestUrl);
            Logger.d(TAG, "device.ability: " + device.getAbility());
            if (getBreakPoint(id)) {
                return;
            }
            if (!mErrorCode.equals("0")) {
                Logger.e(TAG, "PlayRealRunnable get DeviceInfo failed");
                window.realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
                window.realPlayData.setCode(mErrorCode);
                long consume = Long.parseLong(window.realPlayData.getEndTime()) - Long.parseLong(window.realPlayData.getBeginTime());
                window.realPlayData.setConsume(String.valueOf(consume));
                ReportDataList.getInstance().saveData(window.realPlayData);

                window.onPlayerResult(mErrorCode, 99);
                return;
            }

            // Modes here are only 0, 1 for encrypted devices, and 3 for TCM; the AH detail is
            // never fetched.
            int encryptMode = 0;
            if (device.isEncrypt()) {
                encryptMode = 1;
            }
            if (device.getAbility().contains("TCM")) {
                encryptMode = 3;
            }

            // The login is read once so every PlayerParam branch below uses the same values.
            String userName = device.getDevLoginName();
            String password = device.getDevLoginPassword();

            // Same rule as the Ex runnable: "second" only for TSVS devices outside the "NVR"
            // catalog.
            String streamType = "first";
            if (device.getAbility().contains("TSVS")) {
                if (!device.getDeviceCatalog().equals("NVR")) {
                    streamType = "second";
                }
            }

            boolean usingP2P = true;
            int type = 0;
            window.videoParameter.setPlatform(device.platForm);
            String playAddress;

            // easy4ip devices only set hasGetP2pPort here and then end in the final else branch.
            if (device.isEasy4ipDevice()) {
                playAddress = getEasy4ipP2PPlayAddress(accessToken, deviceId, channelId, streamId, device);
                if (playAddress != null) {
                    window.setHasGetP2PPortSuccess(true);
                    playAddress = null;
                }
            } else {
                if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                    type = ProtoType.DHHTTP.ordinal();
                } else {
                    type = ProtoType.RTSP.ordinal();
                }
                playAddress = getP2PPlayAddress(accessToken, deviceId, channelId, encryptMode, streamId, type, device, streamType);
            }
            if (getBreakPoint(id)) {
                return;
            }
            // Fallback matches the Ex runnable, except that the platform path has no
            // "/assistStream" and the mode-4 flag is always false.
            if (playAddress == null && !device.isEasy4ipDevice()) {
                usingP2P = false;
                if (device.getStreamInfo() != null) {
                    window.realPlayData.setOptimize(true);
                    Logger.d(TAG, "getDeviceStatus, streamEntryAddr: " + device.getStreamInfo().streamEntryAddr + ", platform: " + device.platForm + ", channelId: " + device.getStreamInfo().channelId);
                    playAddress = getRtspUrl(device.getStreamInfo(), accessToken, deviceId, window.createServerParam(device.getStreamInfo().streamEntryAddr), streamType);

                } else {
                    window.realPlayData.setOptimize(false);
                    window.videoParameter = null;

                    // For example "/real/1/0/encrypt/RTSV1/TCM" for an encrypted RTSV1 TCM device
                    // on channel 1, stream 0.
                    String realUrl = "/real/" + channelId + "/" + streamId;
                    if (device.isEncrypt()) {
                        realUrl += "/encrypt";
                    }

                    if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                        realUrl += "/RTSV1";
                    }
                    if (device.getAbility().contains("TCM")) {
                        realUrl += "/TCM";
                    }
                    playAddress = getPlayAddress(realUrl, accessToken, deviceId, false, streamType);
                }

                if (getBreakPoint(id)) {
                    return;
                }
                if (!mErrorCode.equals("0")) {
                    Logger.e(TAG, "PlayRealRunnable get play adress failed");
                    window.realPlayData.setEndTime(String.valueOf(System.currentTimeMillis()));
                    window.realPlayData.setCode(mErrorCode);
                    long consume = Long.parseLong(window.realPlayData.getEndTime()) - Long.parseLong(window.realPlayData.getBeginTime());
                    window.realPlayData.setConsume(String.valueOf(consume));
                    window.realPlayData.setStreamType("MTS");
                    window.realPlayData.setPrivate(device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2"));
                    ReportDataList.getInstance().saveData(window.realPlayData);
                    window.onPlayerResult(mErrorCode, 99);
                    return;
                }
            }

            // 播放RTSP实时视频播放地址
            if (playAddress != null) {

                // The key is derived the same way as in the other runnables.
                if (device.platForm == 2) {
                    // 由psk计算播放密钥
                    try {
                        String md5Psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        byte[] keyBuffer = new byte[1024];
                        int[] keyLength = new int[1];
                        keyLength[0] = 1024;
                        if (!encrypter.computeSecretKey(md5Psk, keyBuffer, keyLength)) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            window.onPlayerResult("-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] secretKey = new byte[keyLength[0]];
                        System.arraycopy(keyBuffer, 0, secretKey, 0, keyLength[0]);
                        psk = new String(secretKey);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                } else if (device.platForm == 3 || device.platForm == 4) {
                    if (device.getEncryptMode() == 1) {
                        try {
                            psk = MD5Utils.getMD5(psk).toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        psk = deviceId;
                    }
                }


                PlayerParam playerParam;
                // Argument choice matches PlayRealRunnableEx, using the login read earlier.
                if (device.getAbility().contains("RTSV1") || device.getAbility().contains("RTSV2")) {
                    window.realPlayData.setPrivate(true);
                    if (streamType.equals("second")) {
                        if (usingP2P) {
                            window.realPlayData.setStreamType("P2P");
                            playerParam = new PlayerParam(false, playAddress, userName, password,
                                    encryptMode, psk, 0.0, deviceId, "", 1, deviceId + "+" + channelId, false);
                        } else {
                            window.realPlayData.setStreamType("MTS");
                            playerParam = new PlayerParam(false, playAddress, userName, password,
                                    encryptMode, psk, 0.0, deviceId, "", 1, deviceId + "+" + channelId, false);
                        }
                    } else {
                        if (usingP2P) {
                            window.realPlayData.setStreamType("P2P");
                            playerParam = new PlayerParam(false, playAddress, userName, password,
                                    encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                        } else {
                            window.realPlayData.setStreamType("MTS");
                            playerParam = new PlayerParam(false, playAddress, userName, password,
                                    encryptMode, psk, 0.0, deviceId, "", 0, "", false);
                        }
                    }

                } else {
                    window.realPlayData.setPrivate(false);
                    if (usingP2P) {
                        window.realPlayData.setStreamType("P2P");
                        playerParam = new PlayerParam(false, playAddress, userName, password, encryptMode, psk, 0.0);
                    } else {
                        window.realPlayData.setStreamType("MTS");
                        playerParam = new PlayerParam(false, playAddress, encryptMode, psk, 0.0);
                    }
                }
                playerParam.setContext(window.customContext);
                // The blocking play runs before audio is opened, and audio is opened for every
                // successful start of this legacy path.
                window.playWindow.play(playerParam.toJsonString());
                window.playWindow.playAudio();
            } else {
                window.onPlayerResult(mErrorCode, 99);
            }

        }

    }

    /**
     * Static, with a weak reference, so queued messages do not keep a discarded window reachable.
     * It receives the verification result from onPlayerResultForKeyError's thread.
     */
    private static class MyHandler extends Handler {

        private WeakReference<LCOpenSDK_PlayWindow> windowRef;

        public MyHandler(LCOpenSDK_PlayWindow window) {
            windowRef = new WeakReference<LCOpenSDK_PlayWindow>(window);
        }

        @Override
        public void handleMessage(Message msg) {
            // The Bundle carries "isModified", "code" and "resultSource".
            super.handleMessage(msg);
            Bundle data = msg.getData();
            String isModified = data.getString("isModified");

            // A window that was collected meanwhile drops the message.
            LCOpenSDK_PlayWindow window = windowRef.get();
            if (window == null) {
                return;
            }
            // For "0" or "1", the current play is stopped asynchronously and the request is queued
            // again from videoParameter under the same task key.
            if (isModified.equals("0") || isModified.equals("1")) {
                //设备密码被修改重新执行重新连接
                RunnableRest.addTask(new StopPlayRunnable(window.playWindow, false), window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_STOP, 0);

                // Live plays are rebuilt as PlayRealRunnableEx, with the stored token and audio
                // flag, even when the first play came from the legacy overload.
                if (window.videoParameter.getPlayType() == VideoPlayParameter.RTSP_REAL) {
                    if (isModified.equals("1")) {
                        // ahReplay true marks this as the replay after an AH-related error.
                        window.videoParameter.setAhReplay(true);
                        // Other results leave ahReplay unchanged, so a password-error replay may
                        // still fetch the encryption detail.
                        Logger.d(TAG, "real replay routing new[PlayRealRunnableEx] when AH Decrypt error!");
                    } else {
                        Logger.d(TAG, "real replay routing new[PlayRealRunnableEx] when pwd error!");
                    }
                    RunnableRest.addTask(
                            new PlayRealRunnableEx(window, window.videoParameter.getAccessToken(), window.videoParameter.getDeviceSerial(),
                                    window.videoParameter.getDeviceSecret(), window.videoParameter.getChannelNo(),
                                    window.videoParameter.getStreamType(), window.videoParameter.isOpt(),
                                    window.videoParameter.getPlayToken(), window.videoParameter.isOpenAudio()),
                            window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);

                } else if (window.videoParameter.getPlayType() == VideoPlayParameter.RTSP_PLAYBACK_FILENAME) {
                    if (isModified.equals("1")) {
                        // With ahReplay set, the rebuilt chain skips the encryption-detail request
                        // and so does not choose mode 4.
                        window.videoParameter.setAhReplay(true);
                        Logger.d(TAG, "playBack replay routing new[PlayBackRunnableEx] when AH Decrypt error!");
                    } else {
                        Logger.d(TAG, "playBack replay routing new[PlayBackRunnableEx] when pwd error!");
                    }
                    RunnableRest.addTask(
                            new PlayBackRunnableEx(window, window.videoParameter.getAccessToken(), window.videoParameter.getDeviceSerial(),
                                    window.videoParameter.getChannelNo(), window.videoParameter.getDeviceSecret(),
                                    window.videoParameter.getFileName(),
                                    window.videoParameter.getStartTime(), window.videoParameter.getEndTime(),
                                    window.videoParameter.getOffsetTime(), window.videoParameter.getDefinitionMode(),
                                    window.videoParameter.isOpt(),
                                    window.videoParameter.getPlayToken()),
                            window.playWindow.getPlayerHandle() + "PlayWindow", RunnableRest.STRAGET_START, 0);
                }
            } else {
                // Any other verification result goes to the listener, if one is set.
                Logger.e(TAG, "onPlayerResultForKeyError: verifyDevicePassword failed");
                if (null != window.windowListener) {
                    // "DV1042" is reported itself, with source 99. Any other value forwards the
                    // original code and source.
                    if (isModified.equals("DV1042")) {
                        window.windowListener.onPlayerResult(window.index, isModified, 99);
                    } else {
                        window.windowListener.onPlayerResult(window.index, data.getString("code"), data.getInt("resultSource"));
                        return;
                    }
                }
            }
        }
    }

    /**
     * 拉流协议类型
     */
    public enum ProtoType {
        /**
         * The ordinal of each constant is the protocol number the runnables pass on: RTSP is 0 and
         * DHHTTP is 1. Reordering or inserting constants would change the values sent.
         */
        RTSP,
        DHHTTP
    }
}
