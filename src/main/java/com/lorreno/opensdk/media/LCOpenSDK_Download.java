/*
 * Starts, retries and stops device and cloud record downloads by queuing tasks on RunnableRest
 * under the key index + "Download". Each startDownload logs a statistics call, saves its
 * parameters per index and queues a runnable that looks up the device, obtains an address and
 * hands it to DownloadManager. State events from DownloadManager are posted through
 * MainThreadScheduler. There, type 1 code 11 gets one cloud retry, and type 0 code 7 starts a
 * password check on a worker thread whose answer comes back through the static handler. Everything
 * else goes to the listener. setListener belongs before any start, since every failure path
 * reports through the static listener.
 */
package com.lorreno.opensdk.media;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lorreno.common.crypt.Encrypter;
import com.lorreno.common.download.DownloadManager;
import com.lorreno.common.log.Logger;
import com.lorreno.opensdk.OpenSdkLoader;
import com.lorreno.opensdk.data.Call;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.listener.LCOpenSDK_DownloadListener;
import com.lorreno.opensdk.utils.MD5Utils;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static entry point for device (local) and cloud record downloads. The listener is one static
 * value shared by every index; the parameters that the retry paths rebuild from are kept per
 * index, so each startDownload overwrites only those of its own index.
 */
public class LCOpenSDK_Download {

    final private static String LOG_TAG = "LCOpenSDK_Download";
    private static final int POLL_INTERVAL = 1000;
    /**
     * Written by each startDownload and read from posted callbacks and the handler on other
     * threads, hence the concurrent map; nothing in this class removes entries, so each index
     * keeps its last parameters.
     */
    private static final Map<Integer, VideoPlayParameter> playParameters = new ConcurrentHashMap<>();
    private static LCOpenSDK_DownloadListener listener;
    /**
     * new Handler() binds to the Looper of the thread running the static initializer, so messages
     * are handled on that thread and the class must first load on a thread that has a Looper.
     */
    private static Handler handler;
    static {
        // Runs once on first class load, ahead of the handler and every static method.
        OpenSdkLoader.prepare();
        // Receives the result of the device password check and restarts the local download if it passed
        handler = new Handler() {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                Bundle bundle = msg.getData();
                String isModified = bundle.getString("isModified");
                // Both keys, along with code and type, are put by the worker thread started in
                // setListener's callback for type 0 code 7.
                int index = bundle.getInt("index");
                // "0" means the password check passed. The retry rebuilds the task from the
                // parameters of the last device startDownload of that index.
                if(isModified.equals("0")){
                    VideoPlayParameter playParameter = playParameters.get(index);
                    Logger.e(LOG_TAG, "onDownloadState: verifyDevicePassword success, start reDownload!");
                    // The retry reuses the index + "Download" key and start strategy of
                    // startDownload; the cast narrows startTime back to the int type the runnable
                    // takes.
                    RunnableRest.addTask(new DownloadLocalRunnable(playParameter.getSplitMode(), playParameter.getAccessToken(),
                            playParameter.getDeviceSerial(), playParameter.getServerUrl(),playParameter.getFileName(),
                            playParameter.getDeviceSecret(), (int) playParameter.getStartTime(), playParameter.getPort(), playParameter.getPlaySpeed()), index + "Download"
                            , RunnableRest.STRAGET_START, 1);
                }else {
                    Logger.e(LOG_TAG, "onDownloadState: verifyDevicePassword failed");
                    if (listener != null) {
                        // DV1042 is reported with type 99. Any other result
                        // is reported with the original code and type.
                        if (isModified.equals("DV1042")) {
                            LCOpenSDK_Download.listener.onDownloadState(index, isModified,99);
                        } else
                            LCOpenSDK_Download.listener.onDownloadState(index, bundle.getString("code"), bundle.getInt("type"));
                    }
                }
            }
        };
    }

    /**
     * Device record download: fileName becomes the record name in the playback path, filePath goes
     * to DownloadManager unchanged (saved as serverUrl), and every argument is also saved for the
     * password-check retry.
     */
    public static void startDownload(final int index, final String token, final String deviceId, final String filePath, final String fileName, final String devicePassword, final int startTime, final int port, final float speed){
        InterfaceStatisticsData.getInstance().setCalls(new Call("startDownloadDeviceRecord"));
        RunnableRest.ReportDataList.getInstance().saveData(InterfaceStatisticsData.getInstance());
        playParameters.put(index, new VideoPlayParameter().setSplitMode(index).setAccessToken(token)
                .setDeviceSerial(deviceId).setServerUrl(filePath).setFileName(fileName).setDeviceSecret(devicePassword)
                .setStartTime(startTime).setPort(port).setPlaySpeed(speed));
        RunnableRest.addTask(new DownloadLocalRunnable(index, token, deviceId, filePath,fileName, devicePassword, startTime, port, speed), index + "Download"
                , RunnableRest.STRAGET_START, 1);
    }

    /**
     * Cloud record download; unlike the device overload, filePath comes before token. The saved
     * parameters let the code 11 handler rebuild the same task once.
     */
    public static void startDownload(final int index, final String filePath, final String token, final String recordId, final String deviceId, final String channelId, final String encryptKey, final int recordType, final int mediaType){
        InterfaceStatisticsData.getInstance().setCalls(new Call("startDownloadCloudRecord"));
        RunnableRest.ReportDataList.getInstance().saveData(InterfaceStatisticsData.getInstance());
        // Cloud downloads reuse VideoPlayParameter fields: deviceId is stored as deviceSerial and
        // recordType as port. useP2p false marks that no retry has happened yet. Integer.parseInt throws NumberFormatException if channelId is
        // not numeric.
        playParameters.put(index, new VideoPlayParameter().setSplitMode(index).setServerUrl(filePath).setAccessToken(token)
                .setRecordRegionId(recordId).setDeviceSerial(deviceId).setChannelNo(Integer.parseInt(channelId))
                .setDeviceSecret(encryptKey).setPort(recordType).setMediaType(mediaType).setUseP2p(false));
        RunnableRest.addTask(new DownloadCloudRunnable(index, filePath, token, recordId, deviceId, channelId,
                encryptKey, recordType, mediaType),index + "Download"
                , RunnableRest.STRAGET_START, 1);
    }

    /**
     * Device record task: checks the device, builds the playback path and encryption mode, gets an
     * address, derives the psk, then starts the local download; failed lookups are reported to the
     * listener with type 99.
     */
    static class DownloadLocalRunnable extends RunnableRest {
        final int index;
        final String token;
        final String deviceId;
        final String filePath;
        final String recordName;
        final int startTime;
        final String devicePassword;
        final int port;
        final float speed;

        public DownloadLocalRunnable(int index, String token, String deviceId, final String filePath,
                                     final String fileName, String devicePassword, final int startTime, final int port, final float speed) {
            this.index = index;
            this.token = token;
            this.deviceId = deviceId;
            this.filePath = filePath;
            this.recordName = fileName;
            this.devicePassword = devicePassword;
            this.startTime = startTime;
            this.port = port;
            this.speed = speed;
        }

        @Override
        public void run(long id) {
            Device device = getDeviceStatus(token, deviceId, "");
            // When getBreakPoint(id) is true the task ends quietly, with no listener call; it is
            // checked after each remote step.
            if (getBreakPoint(id)) {
                return;
            }
            // mErrorCode is read right after getDeviceStatus; anything but "0" is reported with
            // type 99 and device is not used.
            if (!mErrorCode.equals("0")) {
                LCOpenSDK_Download.listener.onDownloadState(index, mErrorCode,99);
                return;
            }
            // encrypt is 0 for a plain device, 1 when isEncrypt is true, and 3 whenever the
            // ability string contains "TCM", which overrides 1.
            int encrypt = 0;
            if (device.isEncrypt()) {
                encrypt = 1;
            }

            if (device.getAbility().contains("TCM")) {
                encrypt = 3;
            }

            // Example: record name "r1" on an encrypted device with TCM ability gives
            // "/playback/r1/encrypt/TCM" and encrypt 3; a plain device gives "/playback/r1" and 0.
            String record = "/playback/" + recordName;
            if (device.isEncrypt()) {
                record += "/encrypt";
            }
            if (device.getAbility().contains("TCM")) {
                encrypt = 3;
                record += "/TCM";
            }

            // A null address sends the task to the else branch, which reports mErrorCode with type
            // 99.
            String rtspURL = getPlayAddress(record, token, deviceId, false,"first");
            if (getBreakPoint(id)) {
                return;
            }

            if (rtspURL != null) {

                // The psk depends on platForm. For 2, it is the lowercase MD5 of the password
                // passed through Encrypter. For 3 or 4, it is the lowercase MD5 when encryptMode
                // is 1 and deviceId otherwise. Any other platForm keeps the initial value.
                String psk = "";
                if (device.platForm == 2) {
                    try {
                        //md5加密
                        String password = MD5Utils.getMD5(devicePassword).toLowerCase(Locale.getDefault());
                        Encrypter encrypter = new Encrypter();
                        encrypter.initEncrypter(0);
                        // The length array is in and out: it passes the 1024-byte capacity and
                        // comes back holding the key length, so only that many bytes are copied
                        // into passwordData.
                        byte[] secretKeyBuffer = new byte[1024];
                        int[] secretKeyBufferLength = {secretKeyBuffer.length};
                        // On failure the listener hears "-1" with type 99.
                        if (!encrypter.computeSecretKey(password, secretKeyBuffer, secretKeyBufferLength)) {
                            Logger.e("key", "computeSecretKey failed");
                            encrypter.destroyEncrypter();
                            LCOpenSDK_Download.listener.onDownloadState(index, "-1", 99);
                            return;
                        }
                        encrypter.destroyEncrypter();
                        byte[] passwordData = new byte[secretKeyBufferLength[0]];
                        System.arraycopy(secretKeyBuffer, 0, passwordData, 0, secretKeyBufferLength[0]);
                        // new String uses the platform default charset. If getMD5 throws, psk
                        // stays empty and the download still starts.
                        psk = new String(passwordData);
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }

                } else if (device.platForm == 3 || device.platForm == 4) {
                    if (device.getEncryptMode() == 1) {
                        try {
                            psk = MD5Utils.getMD5(devicePassword).toLowerCase(Locale.getDefault());
                        } catch (NoSuchAlgorithmException e) {
                            e.printStackTrace();
                        }
                    } else {
                        psk = deviceId;
                    }
                }

                Logger.d(LOG_TAG, "startDownloadLocal encryptMode: " + encrypt + ", rtspAddress: " + rtspURL);
                // Login name and password come from the device lookup, not from the devicePassword
                // argument, which only feeds the psk.
                DownloadManager.startDownloadLocal(index, filePath, rtspURL,
                        device.getDevLoginName(), device.getDevLoginPassword(), deviceId, encrypt, psk, startTime, 1,false, speed);
            } else {
                LCOpenSDK_Download.listener.onDownloadState(index, mErrorCode,99);
            }
        }
    }

    /**
     * Cloud record task: same device check as the local task, then a cloud address from
     * getCloudPlayAddress and a dav URL for DownloadManager.startDownload; recordType goes only to
     * getCloudPlayAddress.
     */
    static class DownloadCloudRunnable extends RunnableRest {
        final int index;
        final String filePath;
        final String token;
        final String recordId;
        final String deviceId;
        final String channelId;
        final String encryptKey;
        final int recordType;
        final int mediaType;

        public DownloadCloudRunnable(int index, String filePath, String token, String recordId, String deviceId,
                                     String channelId, String encryptKey, int recordType, int mediaType) {
            this.index = index;
            this.filePath = filePath;
            this.token = token;
            this.recordId = recordId;
            this.deviceId = deviceId;
            this.channelId = channelId;
            this.encryptKey = encryptKey;
            this.recordType = recordType;
            this.mediaType = mediaType;
        }

        @Override
        public void run(long id) {
            Device device = getDeviceStatus(token, deviceId, "");
            if (getBreakPoint(id)) {
                return;
            }
            if (!mErrorCode.equals("0")) {
                LCOpenSDK_Download.listener.onDownloadState(index, mErrorCode,99);
                return;
            }

            // channelId must be numeric here as well; the retry passes String.valueOf of the saved
            // int, which parses back to the same value.
            String cloudrecordRtspURL = getCloudPlayAddress(token, deviceId, Integer.parseInt(channelId), recordId, recordType);
            if (getBreakPoint(id)) {
                return;
            }
            if (cloudrecordRtspURL != null) {
                // The dav domain follows the scheme of the cloud address: https uses
                // getCloudRecordEncryptDomain, anything else getCloudRecordDomain, and deviceId,
                // channelId and token are appended as they are.
                String davUrl = "";
                if (cloudrecordRtspURL.startsWith("https"))
                    davUrl = getCloudRecordEncryptDomain(token) + "/openapi/generateDavUrlByPath?deviceId=" + deviceId
                            + "&channelId=" + channelId
                            + "&token=" + token;
                else
                    davUrl = getCloudRecordDomain(token) + "/openapi/generateDavUrlByPath?deviceId=" + deviceId
                            + "&channelId=" + channelId
                            + "&token=" + token;
                String devicePassword = device.getDevLoginPassword();
                // encrypt is 1 when isEncrypt or isEasy4ipDevice is true, and 3 whenever TCM is in
                // the ability string.
                int encrypt = 0;
                if (device.isEncrypt()) {
                    encrypt = 1;
                }

                if (device.isEasy4ipDevice()) {
                    encrypt = 1;
                }

                if(device.getAbility().contains("TCM")) {
                    encrypt = 3;
                    // useP2p is the retried flag, set before the retry is queued, so on the second
                    // run a TCM device uses encryptKey as the device password instead of the login
                    // password.
                    if (playParameters.get(index).isUseP2p()){
                        Logger.e(LOG_TAG, "mDownloadParameter.isReplay() == true");
                        devicePassword = encryptKey;
                    }
                }
                Logger.d(LOG_TAG, "startDownload encryptMode: " + encrypt + ", m3u8url: " + cloudrecordRtspURL);
                // encryptKey is passed as the key argument whatever encrypt is.
                DownloadManager.startDownload(index, filePath, cloudrecordRtspURL, davUrl,
                        0, encrypt, encryptKey, 1,mediaType, "", "",
                        deviceId, device.getDevLoginName(), devicePassword);
            } else {
                LCOpenSDK_Download.listener.onDownloadState(index, mErrorCode,99);
            }
        }
    }

    /**
     * Each call replaces the stored listener and installs a fresh DownloadManager listener. State
     * events are posted; received-data counts go straight to the app listener on the calling
     * thread.
     */
    public static void setListener(final LCOpenSDK_DownloadListener listener) {
        LCOpenSDK_Download.listener = listener;
        DownloadManager.setListener(new com.lorreno.common.download.DownloadListener(){
            @Override
            public void onDownloadState(final int index, final String code, final int type) {
                //这里需要获取主线程
                MainThreadScheduler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d(LOG_TAG, " 111 index = " + index + ", code =" + code + ", type = " + type);
                        // Looked up at delivery, so it holds the parameters of the last
                        // startDownload for this index.
                        final VideoPlayParameter playParameter = playParameters.get(index);
                        // Cloud download failed: retry once, then report
                        if (1 == type && code.equals("11")) {
                            // useP2p doubles as the "already retried" flag. The first code 11 sets
                            // it and queues the cloud task again from that index's parameters, and a
                            // second code 11 is reported to the listener.
                            stopDownload(index);
                            if (playParameter.isUseP2p()){
                                Logger.d(LOG_TAG, "cloud reDownload,callback out!");
                                LCOpenSDK_Download.listener.onDownloadState(index, code, type);
                            }else {
                                Logger.d(LOG_TAG, "cloud reDownload first time");
                                // Set before queuing so the next code 11 for this index is
                                // reported, and the rerun's TCM branch sees the retry.
                                playParameter.setUseP2p(true);
                                RunnableRest.addTask(new DownloadCloudRunnable(playParameter.getSplitMode(), playParameter.getServerUrl()
                                        , playParameter.getAccessToken(), playParameter.getRecordRegionId(), playParameter.getDeviceSerial(),
                                        String.valueOf(playParameter.getChannelNo()), playParameter.getDeviceSecret(),
                                        playParameter.getPort(), playParameter.getMediaType()), index + "Download"
                                        , RunnableRest.STRAGET_START, 1);
                            }
                        // Local download failed: check the device password off the main thread
                        } else if(0 == type && code.equals("7")){
                            stopDownload(index);
                            // One-element array so the anonymous Runnable can assign it; it is
                            // only read inside that thread.
                            final String[] isModified = {""};
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.d(LOG_TAG, "Local reDownload first time");
                                    // Network call kept off the posting thread; the original code
                                    // and type ride along so the handler can report them if the
                                    // check fails.
                                    isModified[0] = DownloadLocalRunnable.verifyDevicePassword(playParameter.getAccessToken(), playParameter.getDeviceSerial(), playParameter.getDeviceSecret());
                                    Message msg=new Message();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("isModified", isModified[0]);
                                    bundle.putInt("index", index);
                                    bundle.putString("code", code);
                                    bundle.putInt("type", type);
                                    msg.setData(bundle);
                                    handler.sendMessage(msg);
                                }
                            }, "openSDK_verifyDevicePassword").start();
                        }else {
                            // All other events reach the listener unchanged.
                            LCOpenSDK_Download.listener.onDownloadState(index, code, type);
                        }
                    }
                });

            }

            @Override
            public void onDownloadReceiveData(final int index, int iTotalReceiving) {
                // Not posted: runs on whatever thread DownloadManager calls from.
                LCOpenSDK_Download.listener.onDownloadReceiveData(index, iTotalReceiving);
            }
        });
    }

    public static LCOpenSDK_DownloadListener getListener() {
        return listener;
    }

    /**
     * Queued with the stop strategy under index + "Download", so DownloadManager.stopDownload runs
     * later inside the task and this method returns at once; the saved parameters stay.
     */
    public static void stopDownload(int index) {
        RunnableRest.addTask(new RunnableRest() {
            @Override
            public void run(long id) {
                DownloadManager.stopDownload(index);
            }
        }, index+"Download", RunnableRest.STRAGET_STOP, 1);
    }
}
