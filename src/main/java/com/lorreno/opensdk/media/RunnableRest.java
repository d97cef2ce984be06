/*
 * Runs media work for the SDK: addTask runs RunnableRest tasks one at a time per key on daemon
 * single-thread executors, and getBreakPoint lets a running task see that a newer start or stop
 * has replaced it. The P2P and NetSDK helpers first pass checkServerConfig, which fetches P2P
 * server settings for the token and caches the outcome for an hour. They then register the device
 * with LoginManager and ask it for a local P2P port or a NetSDK handle. Play helpers turn that
 * port into loopback RTSP or HTTP URLs, while the record, PTZ, alarm and password helpers drive
 * INetSDK over the handle. Failures come back as codes in built BaseResponse bodies, or as false,
 * -1 or null. Client event statistics are buffered in ReportDataList and uploaded in batches from
 * background threads.
 */
package com.lorreno.opensdk.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_RECORDFILE_INFO;
import com.company.NetSDK.NET_TIME;
import com.company.NetSDK.USER_INFO_NEW;
import com.lorreno.common.HttpWsseClient.ClientInterface;
import com.lorreno.common.log.Logger;
import com.lorreno.common.login.LoginManager;
import com.lorreno.opensdk.api.LCOpenSDK_Api;
import com.lorreno.opensdk.api.bean.ControlPTZ;
import com.lorreno.opensdk.api.bean.ModifyDeviceAlarmStatus;
import com.lorreno.opensdk.api.bean.ModifyDevicePwd;
import com.lorreno.opensdk.api.bean.QueryCloudPlanRecordNum;
import com.lorreno.opensdk.api.bean.QueryLocalRecordNum;
import com.lorreno.opensdk.api.bean.QueryLocalRecords;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.client.AppContextHolder;
import com.lorreno.opensdk.api.client.ServerParam;
import com.lorreno.opensdk.data.DBHelper;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.data.SdkInfo;
import com.lorreno.opensdk.utils.AlarmSubscriber;
import com.lorreno.opensdk.utils.ErrorMessages;
import com.lorreno.opensdk.utils.MD5Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for tasks handed to the addTask queue, whose run receives the task's id. It also
 * holds the REST and P2P helpers those tasks use. The static state (server config stamp, token,
 * cloud domains) is shared by all instances. mErrorCode belongs to the instance
 * and every helper that sets it overwrites it, so read it right after the call that set it.
 */
public abstract class RunnableRest {
    /**
     * Implementations receive the id addTask assigned and pass it to getBreakPoint to learn
     * whether a newer start or stop has superseded them. The id stays registered only until run
     * returns.
     */
    public abstract void run(long id);

    public static final int STRAGET_DEFAULT = 0;   //不阻断请求
    public static final int STRAGET_START = 1;    //请求即将开始
    public static final int STRAGET_STOP = 2;     //停止请求
    public static final int STRAGET_SEEK = 3;     //快进跳转到某个时间戳
    public static final int STRAGET_RESUME = 4;   //seek或者pause后恢复播放
    public static final int STRAGET_PAUSE = 5;   //暂停播放
    /**
     * Source of task ids. incrementAndGet yields 1, 2, 3 and so on, so ids stay unique without the
     * lock, and getBreakPoint compares them by size.
     */
    private static final AtomicLong TASK_IDS = new AtomicLong();
    /**
     * Holds one single-thread executor per key, created on first use. The map also serves as the
     * lock guarding TASK_KEYS and TASK_BREAKS. No entry is removed in this class, so each distinct
     * key keeps its executor.
     */
    private static final Map<String, ExecutorService> TASK_QUEUES = new HashMap<>();
    /**
     * Maps each queued or running task id to its key. An entry lives from addTask until that
     * task's run returns.
     */
    private static final Map<Long, String> TASK_KEYS = new HashMap<>();
    /**
     * Holds the latest start or stop id queued per key. A task under the same key with a smaller
     * id counts as broken.
     */
    private static final Map<String, Long> TASK_BREAKS = new HashMap<>();

    /**
     * Queues the task under key. Tasks of one key run one at a time, in the order queued,
     * on that key's own thread; keys run independently. Each task gets an id, handed to run. A
     * start or stop marks every task queued before it under the key as broken (getBreakPoint).
     * arg_int_1 is kept as given.
     */
    public static void addTask(final RunnableRest runnable, final String key, int type, int arg_int_1) {
        final long id = TASK_IDS.incrementAndGet();
        // Registration, break marking and the hand-off to the executor all happen under one lock.
        // The task's id and key are therefore in TASK_KEYS before its run can start and call
        // getBreakPoint.
        synchronized (TASK_QUEUES) {
            TASK_KEYS.put(id, key);
            // Only start and stop supersede earlier work; default, seek, resume and pause tasks
            // leave the break mark as it is. Example: start id 3 and then seek id 4 under one key
            // leave the mark at 3, so getBreakPoint(4) stays false.
            if (type == STRAGET_START || type == STRAGET_STOP) {
                TASK_BREAKS.put(key, id);
            }
            ExecutorService queue = TASK_QUEUES.get(key);
            if (queue == null) {
                // The threads are daemons, so they do not hold the process open, and each carries
                // its key in its name.
                queue = Executors.newSingleThreadExecutor(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "openSDK_" + key);
                        thread.setDaemon(true);
                        return thread;
                    }
                });
                TASK_QUEUES.put(key, queue);
            }
            queue.execute(new Runnable() {
                @Override
                public void run() {
                    // The finally clears the id even when run throws. After that, getBreakPoint
                    // for the id finds no key and returns false.
                    try {
                        runnable.run(id);
                    } finally {
                        synchronized (TASK_QUEUES) {
                            TASK_KEYS.remove(id);
                        }
                    }
                }
            });
        }
    }

    /**
     * True once a later start or stop has been queued under the task's key, so a task that is no
     * longer wanted returns after its blocking lookup.
     */
    public static boolean getBreakPoint(long id) {
        synchronized (TASK_QUEUES) {
            String key = TASK_KEYS.get(id);
            // An id that has finished or was never queued has no key and yields false. Example:
            // under key A, start id 5 and then stop id 9 set the mark to 9. getBreakPoint(5) is
            // true because 9 > 5, and getBreakPoint(9) is false.
            Long breakId = key == null ? null : TASK_BREAKS.get(key);
            return breakId != null && breakId > id;
        }
    }
    private static final String TAG = "LCOpenSDK-RunnableRest";
    /**
     * Timeout passed to LCOpenSDK_Api.request by the REST helpers; checkServerConfig passes its
     * own 10000 instead.
     */
    private static final int DMS_TIMEOUT = 60000;
    private static final String DEFAULT_CLOUD_RECORD_DOMAIN = "www.cloud-record.example";    // 默认控制域名
    /**
     * 31536000 is 365 × 86400. It is passed as subTime to AlarmSubscriber.subscribe.
     */
    private static final int DEVICE_ALARM_PERIOD = 31536000;    // 设备定制时效：一年
    /**
     * Created lazily by getDeviceStatus from the default field values of a new Device. No response
     * data is written into it in this class.
     */
    public Device m_deviceInfo;
    /**
     * Filled on the first successful domain lookup and then returned as is. Failed lookups leave
     * it empty, so the next call asks the server again.
     */
    private static String mCloudRecordDomain = "";    // 云端录像控制域名
    /**
     * Filled on the first successful lookup, either from openapiUrl or built from host and
     * encryptPort. While it is empty, every call issues a request.
     */
    private static String mCloudRecordEncryptDomain = "";    // 云端录像控制加密域名
    /**
     * Encodes the last checkServerConfig outcome. 0 means never fetched; a positive value is the
     * elapsedRealtime of a success; a negative value is minus the elapsedRealtime of an OP1012,
     * OP1013 or OP1014 rejection.
     */
    private static long mCurrentTimeStamp = 0;    // 初始化服务时的时间戳
    /**
     * Length of the file arrays handed to QueryRecordFile. The paging loops compare count with it
     * to decide whether another page follows.
     */
    private static final int MAX_RECORDFILE_NUM = 200;    // 本地录像一次查询最大录像文件条数
    private static final int BUFFER_LEN = 4 * 1024;
    /**
     * Milliseconds the BaseResponse form of controlPTZ sleeps between its start and stop commands
     * when the caller's duration is Integer.MAX_VALUE.
     */
    private static int MOTION_DETECT_WAITTIME=10000;
    public static int HTTP_OK = 200;
    public static String HTTP_DESC_SUCCESS = "success";
    public static String HTTP_DESC_FAIL = "fail";
    protected String mErrorCode;    // 接口错误代码
    /**
     * Token of the latest checkServerConfig call. It is also the token handed to LoginManager when
     * P2P servers are registered. A different token forces a fresh server-config request.
     */
    private static String mTmpToken="";
    static {
        // Runs once, when the class is initialized. The connectivity receiver therefore stays
        // registered on the application context for the life of the process and forwards each
        // connect or disconnect broadcast to LoginManager.
        AppContextHolder.getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Relies on the connectivity broadcast carrying this extra.
                NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                if (networkInfo.isConnected()) {
                    LoginManager.getInstance().onNetworkConnected();
                    Logger.d(TAG, "Network Connected" + intent.getAction());
                } else {
                    LoginManager.getInstance().onNetworkDisconnected();
                    Logger.d(TAG, "Network disConnected" + intent.getAction());
                }
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 判断获取mts配置，并登录到设备 问题:切换账号，mCurrentTimeStamp不能直接从初始化为0
     *
     * @param token
     * @return 配置成功返回true，结果在60分钟内有效
     */

    public static boolean checkServerConfig(String token) {
        // With the same token, a cached result is reused for one hour (60 × 60 × 1000 = 3600000 ms
        // of elapsedRealtime). A positive stamp returns true and a negative stamp returns false,
        // both without a request. Example: a rejection at elapsed 5000 stores -5000. A call at
        // elapsed 100000 compares 95000 with 3600000 and returns false.
        if (mTmpToken.equals(token)){
            // The empty branch falls through to a fresh request when nothing is cached or when the
            // stamp, taken as its absolute value, is more than an hour old.
            if (mCurrentTimeStamp == 0 || SystemClock.elapsedRealtime() - (mCurrentTimeStamp > 0 ? mCurrentTimeStamp : -mCurrentTimeStamp) > 60 * 60 * 1000) {
            } else {
                return mCurrentTimeStamp > 0;
            }
        }else{
            // A new token skips the cache entirely. The stamp keeps its old value until the
            // request below succeeds or hits one of the rejection codes.
            mTmpToken=token;
        }
        GetServerConfig rest = new GetServerConfig();
        rest.request.token = token;
        try {
            // The request blocks with a timeout of 10000, so a caller on a task thread waits for
            // it before any P2P work.
            GetServerConfig.Response response = (GetServerConfig.Response) LCOpenSDK_Api.request(rest, 10000);
            // HTTP errors, other business codes and exceptions return false without touching the
            // stamp. The next call with this token therefore retries, unless an earlier result is
            // still within its hour.
            if (response.getCode() != HTTP_OK) {
                Logger.d(TAG, "checkServerConfig http  request error rsp.getCode()  : " + response.getCode());
                return false;
            }
            if (!response.getApiRetCode().equals("0")) {
                if (response.getApiRetCode().equals("OP1012") ||
                        response.getApiRetCode().equals("OP1013") ||
                        response.getApiRetCode().equals("OP1014")) {
                    // Only these three codes cache a failure. The negative stamp makes calls with
                    // the same token return false for the next hour without asking the server.
                    mCurrentTimeStamp = -SystemClock.elapsedRealtime();
                    Logger.d(TAG, "checkServerConfig  rsp.getApiRetCode() : " + response.getApiRetCode() + " : " + ErrorMessages.getMessage(response.getApiRetCode()));
                    return false;
                }
                Logger.d(TAG, "checkServerConfig http  request error rsp.getCode()  : " + response.getCode());
                return false;
            }
            Logger.d(TAG, "init ServerConfig...");

            // LoginManager is reinitialized before any server is added. Each server of type p2p is
            // registered with its host and its port parsed as an int. The auth id is sdkopen, a
            // backslash and p2pAuthId. A non-numeric port throws, and the catch below turns that
            // into false.
            LoginManager.getInstance().init();
            for (GetServerConfig.ResponseData.ServersElement server : response.data.servers) {

                if (server.type.equals("p2p")) {
                    // The relay flag comes from the response and applies to every p2p server in
                    // it. The login listener is set for each p2p server, each time to the same
                    // LoginListener singleton.
                    boolean isRelay = response.data.p2pRelay;
                    Logger.d(TAG, "checkServerConfig  isRelay=: "+isRelay);

                    LoginManager.getInstance().addP2PServer(server.host, Integer.parseInt(server.port),
                            "sdkopen\\" + response.data.p2pAuthId, mTmpToken, isRelay);
                    LoginManager.getInstance().setLoginListener(LoginListener.getInstance());
                }
            }
            // The success stamp is written only after the whole server loop has finished. An
            // exception midway leaves the previous stamp in place.
            mCurrentTimeStamp = SystemClock.elapsedRealtime();
        } catch (Exception e) {
            Logger.d(TAG, "checkServerConfig  receive exception : " + e.toString());
            return false;
        }
        Logger.d(TAG, "checkServerConfig  result  : true");
        return true;
    }

    /**
     * 获取流媒体地址
     *
     * @param appendUrl 自适应地址
     * @param deviceId  设备ID
     * @return
     */
    protected String getPlayAddress(String appendUrl, String token, String deviceId, boolean ahEncrypt, String design) {
        Logger.d(TAG, "getPlayAddress appendUrl= " + appendUrl);
        // mErrorCode is reset first, so a null result can be explained by the field: a business
        // code, the HTTP status as a string, or -1000 for an exception. On success it stays 0 and
        // the URL from the response is returned.
        mErrorCode = "0";

        String mtsUrl = null;
        TransferStream rest = new TransferStream();
        rest.request.token = token;
        rest.request.appendUrl = appendUrl;
        rest.request.deviceId = deviceId;
        rest.request.ahEncrypt = ahEncrypt;
        rest.request.design = design;
        try {
            // Blocks for up to DMS_TIMEOUT on the TransferStream request. appendUrl, ahEncrypt and
            // design are forwarded unchanged.
            TransferStream.Response response = (TransferStream.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    Logger.d(TAG, "(PlayAddress)Request True : 0, Url ："
                            + response.data.url);
                    mtsUrl = response.data.url;
                } else {
                    Logger.w(TAG, "(PlayAddress)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg());
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(PlayAddress)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc());
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
            Logger.e(TAG, " mErrorCode : -1000  getPlayAddress  Exception  : " + e.toString());
        }
        Logger.d(TAG, " Normal MTS_Url :  :  " + mtsUrl);
        return mtsUrl;
    }

    /**
     * 设备登录凭证有效性检测
     *
     * @param token
     * @param deviceId
     * @param password
     * @return
     */
    protected static String verifyDevicePassword(String token, String deviceId, String password) {
        // Static, so it returns its status rather than writing mErrorCode. The result is 0 on
        // success, otherwise the business code, the HTTP status as a string, or -1000 on an
        // exception.
        Logger.d(TAG, "verifyDevicePassword: deviceID = "+deviceId);
        VerifyPasswordInner rest = new VerifyPasswordInner();
        rest.request.token = token;
        rest.request.deviceId = deviceId;
        rest.request.password = password;
        String errCode = "0";
        try {
            VerifyPasswordInner.Response response = (VerifyPasswordInner.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    Logger.d(TAG, "VerifyPasswordInner success");
                    errCode = "0";
                } else {
                    Logger.w(TAG, "(VerifyPasswordInner)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg());
                    errCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(VerifyPasswordInner)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc());
                errCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errCode = "-1000";
            Logger.e(TAG, " mErrorCode : -1000  verifyDevicePassword  Exception  : " + e.toString());
        }
        return errCode;
    }

    /**
     * APP端统计接口调用情况到平台
     */
    public static void clientEventLogReport(Object logData) {
        // addData returns true while the buffer still holds fewer than six entries, and nothing is
        // sent. An upload thread starts in two cases: the entry that brings the buffer to six, or
        // any entry offered when six are already held.
        if (ReportDataList.getInstance().addData(logData))
            return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mErrorCode = "0";
                // The request fields come from SdkInfo. The content is the buffer's List toString,
                // so the buffered strings are sent as one bracketed, comma-separated text.
                ClientEventLogReport rest = new ClientEventLogReport();
                rest.request.token = SdkInfo.getInstance().getAppId();
                rest.request.clientType = SdkInfo.getInstance().getPlatform();
                rest.request.clientMac = SdkInfo.getInstance().getAccessToken();
                rest.request.mobileType = SdkInfo.getInstance().getAppSecret();
                rest.request.sdkVersion = SdkInfo.getInstance().getVersion();
                // The buffer is read and emptied on the worker thread, after addData has already
                // returned to the caller; the list's lock keeps entries added meanwhile.
                synchronized (ReportDataList.getInstance()) {
                    rest.request.content = ReportDataList.getInstance().data.toString();
                    ReportDataList.getInstance().data.clear();
                }
                try {
                    // The upload result is only logged. Entries drained from the buffer are not
                    // put back when the request fails.
                    ClientEventLogReport.Response response = (ClientEventLogReport.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
                    if (response.getCode() == HTTP_OK) {
                        if (response.getApiRetCode().equals("0")) {
                            Logger.d(TAG, "(ClientEventLogReport)Success,  LogReport upload done! ");
                        } else {
                            Logger.w(TAG, "(ClientEventLogReport)Business Code : "
                                    + response.getApiRetCode() + ", Msg ："
                                    + response.getApiRetMsg());
                            mErrorCode = response.getApiRetCode();
                        }
                    } else {
                        Logger.w(TAG, "(ClientEventLogReport)HTTP Code : " + response.getCode()
                                + ", Msg ：" + response.getDesc());
                        mErrorCode = String.valueOf(response.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mErrorCode = "-1000";
                    Logger.d(TAG, " mErrorCode : -1000  ClientEventLogReport  Exception  : " + e.toString());
                }
            }
        }).start();
    }

    /**
     * Uploads a batch read from the database on a thread named openSDK_ClientEventLogReport.
     * setIsUpLoad and cleanLogData run only after a 0 business code. HTTP errors, other codes and
     * exceptions leave the stored rows for the next saveData that finds six or more.
     */
    private static void clientEventLogReportFromDB(final String data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String mErrorCode = "0";
                ClientEventLogReport rest = new ClientEventLogReport();
                rest.request.token = SdkInfo.getInstance().getAppId();
                rest.request.clientType = SdkInfo.getInstance().getPlatform();
                rest.request.clientMac = SdkInfo.getInstance().getAccessToken();
                rest.request.mobileType = SdkInfo.getInstance().getAppSecret();
                rest.request.sdkVersion = SdkInfo.getInstance().getVersion();
                rest.request.content = data;
                try {
                    ClientEventLogReport.Response response = (ClientEventLogReport.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
                    if (response.getCode() == HTTP_OK) {
                        if (response.getApiRetCode().equals("0")) {
                            Logger.d(TAG, "(ClientEventLogReport)Success,  LogReport upload done! ");
                            DBHelper.getInstance().setIsUpLoad();
                            DBHelper.getInstance().cleanLogData();
                        } else {
                            Logger.w(TAG, "(ClientEventLogReport)Business Code : "
                                    + response.getApiRetCode() + ", Msg ："
                                    + response.getApiRetMsg());
                            mErrorCode = response.getApiRetCode();
                        }
                    } else {
                        Logger.w(TAG, "(ClientEventLogReport)HTTP Code : " + response.getCode()
                                + ", Msg ：" + response.getDesc());
                        mErrorCode = String.valueOf(response.getCode());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mErrorCode = "-1000";
                    Logger.d(TAG, " mErrorCode : -1000  ClientEventLogReport  Exception  : " + e.toString());
                }
            }
        }, "openSDK_ClientEventLogReport").start();
    }

    /**
     * Process-wide buffer of client event strings. addData feeds the immediate upload path of
     * clientEventLogReport, while saveData moves full batches to the database and uploads from
     * there. Both mutators are synchronized on the instance, and the upload thread locks the same
     * instance before draining it.
     */
    public static class ReportDataList {
        /**
         * Pending event strings. The list's toString becomes the request content, or the text
         * saved as one database row.
         */
        private List<String> data = new ArrayList<>();
        private static volatile ReportDataList reportDataList;

        private ReportDataList() {
        }

        /**
         * Double-checked lazy singleton. The volatile field makes the finished instance visible to
         * threads that skip the lock.
         */
        public static ReportDataList getInstance() {
            if (reportDataList == null) {
                synchronized (ReportDataList.class) {
                    if (reportDataList == null) {
                        reportDataList = new ReportDataList();
                    }
                }
            }
            return reportDataList;
        }

        /**
         * A valid InterfaceStatisticsData is reset with clean after its string is taken, so the
         * caller's object is emptied. Any other object, including invalid statistics, is stored
         * through toString and left untouched. Example: with five entries held, the sixth add
         * returns false and triggers an upload.
         */
        public synchronized boolean addData(Object logData) {
            if (data.size() < 6) {
                if ((logData instanceof InterfaceStatisticsData) &&
                        ((InterfaceStatisticsData) logData).isValidity()) {
                    this.data.add(logData.toString());
                    ((InterfaceStatisticsData) logData).clean();
                } else {
                    this.data.add(logData.toString());
                }
                if (this.data.size() < 6) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }

        /**
         * Unlike addData, this stores valid statistics through convertToString rather than
         * toString. It takes no lock itself and is called only from the synchronized saveData.
         */
        private void saveDataToCache(Object logData) {
            Logger.d(TAG, "========> saveDataToCache =========");
            if ((logData instanceof InterfaceStatisticsData) && ((InterfaceStatisticsData) logData).isValidity()) {
                this.data.add(((InterfaceStatisticsData) logData).convertToString());
                ((InterfaceStatisticsData) logData).clean();
            } else {
                this.data.add(logData.toString());
            }
        }

        /**
         * Keeps at most five strings in memory. The call that finds five writes them to the
         * database as one string, clears the list and starts a new list with its own entry.
         * Example: calls one to five fill the list; call six stores a five-entry batch and leaves
         * one entry in memory.
         */
        public synchronized void saveData(Object logData) {
            String endPoint = SdkInfo.getInstance().getEndpoint();
            // For an endpoint containing the checked substring, the event is dropped. Nothing is
            // cached, stored or uploaded for it.
            if ((null != endPoint) && endPoint.contains("overseas.example")) {
                Logger.d(TAG, "oversea not support client event upload currently!!!");
                return;
            }

            if (this.data.size() < 5) {
                saveDataToCache(logData);
            } else {
                // A save that does not return 1 is tried once more. The second result is not
                // checked, and the list is cleared either way.
                if (1 != DBHelper.getInstance().saveDataToDB(this.data.toString())) {
                    DBHelper.getInstance().saveDataToDB(this.data.toString());
                }
                this.data.clear();
                saveDataToCache(logData);
            }
            // An upload starts when getDBCount reports six or more. All rows from getLogData go
            // out as one list string on a background thread. A JSONException leaves storedLogs
            // null, so nothing is sent this time.
            if (DBHelper.getInstance().getDBCount() >= 6) {
                Logger.d(TAG, "========> count in DB satisfied upload=========");
                List<String> storedLogs = null;
                try {
                    storedLogs = DBHelper.getInstance().getLogData();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "JSONException: " + Log.getStackTraceString(e));
                }
                if (storedLogs != null) {
                    Logger.d(TAG, "========> upload items count = " + storedLogs.size() + " =========");
                    clientEventLogReportFromDB(storedLogs.toString());
                }
            }
        }
    }

    protected String getRtspUrl(DeviceInfo.ResponseData.StreamInfo streamParam,
                                String token, String deviceId, ServerParam param, String design) {
        // Every field of the stream parameters is copied into the GetRtspUrl request, which is
        // sent with the caller's ServerParam through the three-argument request. The result
        // follows getPlayAddress: the URL with mErrorCode 0, or null with a business code, HTTP
        // status or -1000.
        mErrorCode = "0";
        String rtspUrl = null;
        GetRtspUrl rest = new GetRtspUrl();
        rest.request.token = token;
        // streamParam is read before the try block, so a null value throws here instead of setting
        // -1000.
        rest.request.rtspToken = streamParam.rtspToken;
        rest.request.deviceId = deviceId;
        rest.request.channelId = streamParam.channelId;
        rest.request.requestType = streamParam.requestType;
        rest.request.streamId = streamParam.streamId;
        rest.request.startTime = streamParam.startTime;
        rest.request.endTime = streamParam.endTime;
        rest.request.recordId = streamParam.recordId;
        rest.request.encrypt = streamParam.encrypt;
        rest.request.type = streamParam.type;
        rest.request.ownerType = streamParam.ownerType;
        rest.request.deviceType = streamParam.deviceType;
        rest.request.owner = streamParam.owner;
        rest.request.timeLimit = streamParam.timeLimit;
        rest.request.videoLimit = streamParam.videoLimit;
        rest.request.duration = streamParam.duration;
        rest.request.assistStream = streamParam.assistStream;
        rest.request.skipAuth = streamParam.skipAuth;
        rest.request.project = streamParam.project;
        rest.request.design = design;
        try {
            GetRtspUrl.Response response = (GetRtspUrl.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT, param);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    Logger.d(TAG, "(getRtspUrl)Request True : 0, url = " + response.data.url);
                    rtspUrl = response.data.url;
                } else {
                    Logger.w(TAG, "(getRtspUrl)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg());
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(PlayAddress)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc());
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
            Logger.d(TAG, " mErrorCode : -1000  getPlayAddress  Exception  : " + e.toString());
        }
        Logger.d(TAG, " Optimize_Url :  :  " + rtspUrl);
        return rtspUrl;
    }

    protected int getEncryptDetail(String token, String deviceId, String channelId) {
        // Returns the server's strategyStatus for the channel, or -1 whenever the request fails,
        // with mErrorCode giving the reason; on success mErrorCode stays 0. A server value of -1
        // can only be told apart from a failure through mErrorCode.
        mErrorCode = "0";
        int mEncrypt= -1;
        GetEncryptDetailInner rest = new GetEncryptDetailInner();
        rest.request.token = token;
        rest.request.deviceId = deviceId;
        rest.request.channelId = channelId;
        try {
            GetEncryptDetailInner.Response response = (GetEncryptDetailInner.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    Logger.d(TAG, "(GetEncryptDetailInner)Request True : 0, strategyStatus = " + response.data.strategyStatus);
                    mEncrypt = response.data.strategyStatus;
                } else {
                    Logger.w(TAG, "(GetEncryptDetailInner)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg());
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(GetEncryptDetailInner)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc());
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
            Logger.d(TAG, " mErrorCode : -1000  GetEncryptDetailInner  Exception  : " + e.toString());
        }
        return mEncrypt;
    }

    protected Device getDeviceStatus(String token, String deviceId, String appendUrl) {
        // Each call returns a new Device. After a failure it holds only the defaults of a new
        // Device, so callers must check mErrorCode before using it, as the BaseResponse helpers
        // do.
        mErrorCode = "0";
        Device deviceInfoOut = new Device();
        DeviceInfo deviceInfoInner = new DeviceInfo();
        deviceInfoInner.data.token = token;
        deviceInfoInner.data.deviceId = deviceId;
        deviceInfoInner.data.appendUrl = appendUrl;
        // m_deviceInfo receives the defaults of deviceInfoOut, which is still untouched at this
        // point, so the cached object does not reflect the response.
        if (m_deviceInfo == null) {
            m_deviceInfo = new Device();
            m_deviceInfo.isEncrypt = deviceInfoOut.isEncrypt;
            m_deviceInfo.platForm = deviceInfoOut.platForm;
            m_deviceInfo.port = deviceInfoOut.port;
            m_deviceInfo.rtspPort = deviceInfoOut.rtspPort;
            m_deviceInfo.httpPort = deviceInfoOut.httpPort;
        }

        try {
            DeviceInfo.Response response = (DeviceInfo.Response) LCOpenSDK_Api.request(deviceInfoInner, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    // Encryption is marked only when ability contains HSEncrypt. The other fields,
                    // encryptMode included, are copied as the server sent them.
                    if (response.data != null && response.data.ability.contains("HSEncrypt")) {
                        deviceInfoOut.setEncrypt(true);
                    }

                    deviceInfoOut.setEncryptMode(response.data.encryptMode);
                    deviceInfoOut.setPlatForm(response.data.platForm);
                    deviceInfoOut.setDevLoginName(response.data.devLoginName);
                    deviceInfoOut.setDevLoginPassword(response.data.devLoginPassword);
                    deviceInfoOut.setRtspPort(response.data.rtspPort);
                    deviceInfoOut.setHttpPort(response.data.httpPort);
                    deviceInfoOut.setPort(response.data.port);
                    deviceInfoOut.setAbility(response.data.ability);
                    deviceInfoOut.setStreamInfo(response.data.streamInfo);
                    deviceInfoOut.setDeviceCatalog(response.data.deviceCatalog);

                    Logger.d(TAG, "(DeviceEncrypt)Request True, Encrypt ："
                            + deviceInfoOut.isEncrypt() + ", Mode : "
                            + response.data.encryptMode);
                } else {
                    Logger.w(TAG, "(DeviceEncrypt)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg() + ", ！NO_Encrypt！");
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.e(TAG, "(DeviceEncrypt)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc() + ", ！NO_Encrypt！");
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
            Logger.e(TAG, " mErrorCode : -1000  getDeviceStatus  Exception  : " + e.toString());

        }
        return deviceInfoOut;
    }

    /**
     * 获取云端录像控制域名
     *
     * @param token
     * @return
     */
    protected String getCloudRecordDomain(String token) {
        // Lazy, process-wide cache of host:port. The outer check avoids the lock once a value
        // exists, and the inner check returns a value another thread set while this one waited.
        // Failures return DEFAULT_CLOUD_RECORD_DOMAIN without caching it, so the next call asks
        // again.
        if (mCloudRecordDomain.equals("")) {
            // The lock is the object mCloudRecordDomain refers to while it is empty: the interned
            // empty string literal. mCloudRecordEncryptDomain starts with the same literal, so the
            // two lookups wait on each other while both fields are empty.
            synchronized (mCloudRecordDomain) {
                if (!mCloudRecordDomain.equals(""))
                    return mCloudRecordDomain;
                QueryCloudRecordDomain rest = new QueryCloudRecordDomain();
                rest.request.token = token;
                try {
                    QueryCloudRecordDomain.Response response = (QueryCloudRecordDomain.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
                    if (response.getCode() == HTTP_OK) {
                        if (response.getApiRetCode().equals("0")) {
                            Logger.d(TAG, "(CloudRecordDomain)Request True : 0, Domain ："
                                    + response.data.host + ":" + response.data.port + ", encryptPort: " + response.data.encryptPort);
                            // Example: host h and port 8080 give h:8080. encryptPort is logged but
                            // is not part of this value.
                            mCloudRecordDomain = response.data.host + ":" + response.data.port;
                            return mCloudRecordDomain;
                        } else {
                            Logger.d(TAG, "(CloudRecordDomain)Business Code : "
                                    + response.getApiRetCode() + ", Msg ："
                                    + response.getApiRetMsg());
                            return DEFAULT_CLOUD_RECORD_DOMAIN;
                        }
                    } else {
                        Logger.d(TAG, "(CloudRecordDomain)HTTP Code : " + response.getCode()
                                + ", Msg ：" + response.getDesc());
                        return DEFAULT_CLOUD_RECORD_DOMAIN;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "getCloudRecordDomain  Exception  : " + e.toString());
                    return DEFAULT_CLOUD_RECORD_DOMAIN;
                }
            }
        } else
            return mCloudRecordDomain;
    }

    /**
     * 获取云端录像控制加密域名
     *
     * @param token
     * @return
     */
    protected String getCloudRecordEncryptDomain(String token) {
        // Uses the same cache and lock pattern as getCloudRecordDomain, but sends its own
        // QueryCloudRecordDomain request and keeps a separate value.
        if (mCloudRecordEncryptDomain.equals("")) {
            synchronized (mCloudRecordEncryptDomain) {
                if (!mCloudRecordEncryptDomain.equals(""))
                    return mCloudRecordEncryptDomain;
                QueryCloudRecordDomain rest = new QueryCloudRecordDomain();
                rest.request.token = token;
                try {
                    QueryCloudRecordDomain.Response response = (QueryCloudRecordDomain.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
                    if (response.getCode() == HTTP_OK) {
                        if (response.getApiRetCode().equals("0")) {
                            Logger.d(TAG, "(CloudRecordDomain)Request True : 0, Domain host："
                                    + response.data.host + ", port:" + response.data.port
                                    + ", encryptPort: " + response.data.encryptPort
                                    + ", openapiUrl:" + response.data.openapiUrl);
                            if (response.data.openapiUrl.startsWith("https://")) {
                                mCloudRecordEncryptDomain = response.data.openapiUrl;
                            } else {
                                mCloudRecordEncryptDomain = "https://" + response.data.host + ":" + response.data.encryptPort;
                            }
                            return mCloudRecordEncryptDomain;
                        } else {
                            Logger.d(TAG, "(CloudRecordDomain)Business Code : "
                                    + response.getApiRetCode() + ", Msg ："
                                    + response.getApiRetMsg());
                            return DEFAULT_CLOUD_RECORD_DOMAIN;
                        }
                    } else {
                        Logger.d(TAG, "(CloudRecordDomain)HTTP Code : " + response.getCode()
                                + ", Msg ：" + response.getDesc());
                        return DEFAULT_CLOUD_RECORD_DOMAIN;
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "getCloudRecordEncryptDomain  Exception  : " + e.toString());
                    return DEFAULT_CLOUD_RECORD_DOMAIN;
                }
            }
        } else {
            return mCloudRecordEncryptDomain;
        }
    }

    /**
     * 功能描述：获取p2p的playaddress地址
     *
     * @param deviceSn   设备SN
     * @param channel    设备通道(兼容NVR)
     * @param encrypt    码流加密方式
     * @param subtype    0-主码流 1-辅码流
     * @param protoType  协议类型
     * @param deviceInfo 设备信息
     * @return p2p的playaddress地址
     */
    protected String getP2PPlayAddress(String token, String deviceSn, int channel, int encrypt, int subtype, int protoType, Device deviceInfo ,String streamType) {
        String p2pPlayAddress =null;
        // If checkServerConfig fails, all P2P work is skipped and null is returned. A local port
        // of 0 from getP2PPort also leaves the result null.
        if (checkServerConfig(token)) {
            Logger.d(TAG, "getP2PPort deviceToString : " + deviceInfo.toString());
            int mRemotePort;

            // Remote port: for RTSP, the device's rtspPort, or 554 when it is 0. Otherwise the
            // httpPort; if that is 0, 554 when ability contains RTSV2, else 8086. Example: HTTP
            // with httpPort 0 and an ability without RTSV2 gives 8086.
            if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                if (deviceInfo.getRtspPort() != 0) {
                    mRemotePort = deviceInfo.getRtspPort();
                } else {
                    mRemotePort = 554;
                }
            } else {
                if (deviceInfo.getHttpPort() != 0) {
                    mRemotePort = deviceInfo.getHttpPort();
                } else if (deviceInfo.getAbility().contains("RTSV2")) {
                    mRemotePort = 554;
                } else {
                    mRemotePort = 8086;
                }
            }

            // The device entry for LoginManager is a JSON object with Sn, Type 1, Port, User and
            // Pwd. It is registered as a one-element array through addDevices, and then the object
            // alone is passed to getP2PPort.
            JSONArray mtsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 1);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
                mtsArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginManager.getInstance().addDevices(mtsArray.toString());
            // The wait passed to getP2PPort is 1 here, against 15000 in the NetSDK helpers and
            // 5000 for local file playback.
            int msec = 1;
            int port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            Logger.d(TAG, " realPlay getP2PPort  : " + port);
            if (port != 0) {
                if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                    p2pPlayAddress = "rtsp://127.0.0.1:" + port + "/cam/realmonitor?channel="
                            + (channel + 1) + "&subtype=" + subtype + "&encrypt=" + encrypt + "&proto=Private3";
                    Logger.d(TAG, " realPlay p2purl for rtsp : " + p2pPlayAddress);
                } else {
					// For HTTP, stream type second selects the visualtalk path and any other value
					// selects the realmonitor path. Unlike the RTSP form, no scheme is put in
					// front.
					if(streamType.equals("second")){
					  p2pPlayAddress = "127.0.0.1:" + port + "/live/visualtalk.xav?channel="
					  + (channel + 1) + "&subtype=" + subtype;
					}else{
                      p2pPlayAddress = "127.0.0.1:" + port + "/live/realmonitor.xav?channel="
                            + (channel + 1) + "&subtype=" + subtype;
					}

                    if (encrypt == 1) {
                        p2pPlayAddress = p2pPlayAddress + "&encrypt=2";
                    } else if (encrypt == 3) {
                        p2pPlayAddress = p2pPlayAddress + "&encrypt=3";
                    }else if (encrypt == 4) {
                        p2pPlayAddress = p2pPlayAddress + "&encrypt=4";
                    }

                    p2pPlayAddress = p2pPlayAddress + "&proto=Private3";
                    Logger.d(TAG, " realPlay p2purl for http : " + p2pPlayAddress);
                }
            }

        }
        Logger.d(TAG, " return p2p playAddress : " + p2pPlayAddress);
        return p2pPlayAddress;
    }


    /**
     * 获取easy4ip p2pplayAddress
     *
     * @param deviceInfo
     * @param deviceSn
     * @param channel
     * @param subtype
     * @return
     */
    protected String getEasy4ipP2PPlayAddress(String token, String deviceSn, int channel, int subtype, Device deviceInfo) {
        int port;
        String rtsp = null;
        if (checkServerConfig(token)) {
            int mRemotePort;
            if (deviceInfo.getPort() != 0) {
                mRemotePort = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                mRemotePort = deviceInfo.getStreamPort();
            } else {
                mRemotePort = 37777;
            }
            JSONArray mtsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
                mtsArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginManager.getInstance().addDevices(mtsArray.toString());
            int msec = 15000;
            port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (port != 0) {
                rtsp =
                        "rtsp://" + deviceInfo.getDevLoginName() + ":" + deviceInfo.getDevLoginPassword() + "@127.0.0.1:" + port +
                                "/cam/realmonitor?channel=" +
                                (channel + 1) + "&subtype=" + subtype +
                                (deviceInfo.isEncrypt() ? "&encrypt=1" : "") +
                                "&proto=Private3";
                // 日志中隐藏设备密码
                Logger.d(TAG, " easy4ip realplay address : "
                        + rtsp.replace(":" + deviceInfo.getDevLoginPassword() + "@", ":******@"));
            } else {
                Logger.d(TAG, " easy4ip getPort result : " + port);
            }
        }
        return rtsp;
    }


    /**
     * 获取p2p回放地址
     *
     * @param token
     * @param deviceSn
     * @param channel
     * @param encrypt1
     * @param encrypt4
     * @param subtype
     * @param startTime
     * @param endTime
     * @param protoType
     * @param deviceInfo
     * @return
     */
    protected String getP2PPlayAddress(String token, String deviceSn, int channel, boolean encrypt1, boolean encrypt4, int subtype, String startTime,
                                       String endTime, int protoType, Device deviceInfo) {
        String p2pPlayBackAddress = null;
        if (checkServerConfig(token)) {
            int mRemotePort;
            if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                if (deviceInfo.getRtspPort() != 0) {
                    mRemotePort = deviceInfo.getRtspPort();
                } else {
                    mRemotePort = 554;
                }
            } else {
                if (deviceInfo.getHttpPort() != 0) {
                    mRemotePort = deviceInfo.getHttpPort();
                } else if (deviceInfo.getAbility().contains("RTSV2")) {
                    mRemotePort = 554;
                } else {
                    mRemotePort = 8086;
                }
            }

            JSONArray mtsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 1);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
                mtsArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginManager.getInstance().addDevices(mtsArray.toString());
            int msec = 1;
            int port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (port != 0) {
                if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                    p2pPlayBackAddress = "rtsp://127.0.0.1:" + port + "/cam/playback?channel="
                            + (channel + 1) + "&subtype=" + subtype + "&starttime=" + startTime + "&endtime="
                            + endTime + (encrypt4 ? "&encrypt=4" : (encrypt1 ? "&encrypt=1" : ""));
                    Logger.d(TAG, " p2purl for rtsp playback : " + p2pPlayBackAddress);
                } else {
                    p2pPlayBackAddress = "127.0.0.1:" + port + "/vod/playback.xav?channel="
                            + (channel + 1) + "&subtype=" + subtype + "&starttime=" + startTime +
                            "&endtime=" + endTime + (encrypt4 ? "&encrypt=4" : (encrypt1 ? "&encrypt=2" : ""));

                    Logger.d(TAG, " p2purl for http playback : " + p2pPlayBackAddress);
                }
            }
        }
        return p2pPlayBackAddress;
    }

    /**
     * 注释:easy4ip回放接口
     *
     * @param token
     * @param deviceSn
     * @param channel
     * @param startTime
     * @param endTime
     * @param deviceInfo
     * @return
     */
    protected String getEasy4ipP2PPlayAddress(String token, String deviceSn, int channel, String startTime,
                                              String endTime, Device deviceInfo) {
        // Uses the same port fallback and Type 0 entry as the live overload for this path. The
        // entry goes straight to getP2PPort with no addDevices call first, and the URL carries no
        // subtype.
        String rtsp = null;
        if (checkServerConfig(token)) {
            int mRemotePort;
            if (deviceInfo.getPort() != 0) {
                mRemotePort = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                mRemotePort = deviceInfo.getStreamPort();
            } else {
                mRemotePort = 37777;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            int port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), 15000);
            if (port != 0) {
                rtsp =
                        "rtsp://" + deviceInfo.getDevLoginName() + ":" + deviceInfo.getDevLoginPassword() + "@127.0.0.1:" + port +
                                "/cam/playback?channel=" +
                                (channel + 1) + "&starttime=" +
                                startTime + "&endtime=" + endTime + (deviceInfo.isEncrypt() ? "&encrypt=1" : "");
                // 日志中隐藏设备密码
                Logger.d(TAG, " easy4ip playback address : "
                        + rtsp.replace(":" + deviceInfo.getDevLoginPassword() + "@", ":******@"));
            } else {
                Logger.d(TAG, " easy4ip playback getPort result : " + port);
            }
        }
        return rtsp;
    }

    /**
     * 功能描述：获取本地录像回放的真实链接
     *
     * @param encrypt    码流加密方式
     * @param path       路径
     * @param protoType  协议类型
     * @param deviceInfo 设备信息
     * @return
     */
    protected String getP2PPlayAddress(String token, String deviceSn, int encrypt, String path, int protoType, Device deviceInfo) {
        String p2playBackAddress = null;
        if (checkServerConfig(token)) {
            int mRemotePort;
            if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                if (deviceInfo.getRtspPort() != 0) {
                    mRemotePort = deviceInfo.getRtspPort();
                } else {
                    mRemotePort = 554;
                }
            } else {
                if (deviceInfo.getHttpPort() != 0) {
                    mRemotePort = deviceInfo.getHttpPort();
                } else if (deviceInfo.getAbility().contains("PBSV2")) {
                    mRemotePort = 554;
                } else {
                    mRemotePort = 8086;
                }
            }

            JSONArray mtsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 1);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
                mtsArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            LoginManager.getInstance().addDevices(mtsArray.toString());
            int msec = 5000;
            int port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            Logger.d(TAG, " localPlayBack getP2PPort  : " + port);
            if (port != 0) {
                if (protoType == LCOpenSDK_PlayWindow.ProtoType.RTSP.ordinal()) {
                    p2playBackAddress = "rtsp://127.0.0.1:" + port + "/" + path + "&encrypt=" + encrypt;
                    Logger.d(TAG, " local playback p2purl for rtsp : " + p2playBackAddress);
                } else {
                    p2playBackAddress = "127.0.0.1:" + port + "/vod/playback.xav/" + path;

                    if (encrypt == 1) {
                        p2playBackAddress = p2playBackAddress + "?&encrypt=2";
                    } else if (encrypt == 3) {
                        p2playBackAddress = p2playBackAddress + "?&encrypt=3";
                    }else if (encrypt == 4) {
                        p2playBackAddress = p2playBackAddress + "?&encrypt=4";
                    }

                    Logger.d(TAG, " local playback p2purl for http : " + p2playBackAddress);
                }
            }
        }
        return p2playBackAddress;
    }

    protected String getCloudPlayAddress(String token, String deviceId, int channelId, String
            recordRegionId, int recordType) {
        // Asks the server for a cloud record URL by region id, sending channelId and recordType as
        // decimal strings. Like getPlayAddress, it returns the URL with mErrorCode 0, or null with
        // the business code, HTTP status or -1000 in mErrorCode.
        mErrorCode = "0";

        String mtsUrl = null;
        GenerateRecordUrlById rest = new GenerateRecordUrlById();
        rest.request.token = token;
        rest.request.recordRegionId = recordRegionId;
        rest.request.deviceId = deviceId;
        rest.request.channelId = channelId + "";
        rest.request.type = String.valueOf(recordType);
        try {
            GenerateRecordUrlById.Response response = (GenerateRecordUrlById.Response) LCOpenSDK_Api.request(rest, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    Logger.d(TAG, "(CloudPlayAddress)Request True : 0, Url ："
                            + response.data.url);
                    mtsUrl = response.data.url;
                } else {
                    Logger.w(TAG, "(CloudPlayAddress)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg());
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(CloudPlayAddress)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc());
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
            Logger.e(TAG, "getCloudPlayAddress  Exception  : " + e.toString());
        }
        return mtsUrl;
    }

    /**
     * 功能描述：获取NetSdk NetsdkHandle
     *
     * @return
     */
    protected long getNetsdk(String token, String deviceId, int subtype) {
        // Returns 0 when checkServerConfig fails. Otherwise it returns the handle LoginManager
        // gives for a Type 0 entry that holds only Sn, with a wait of 15000 and false as the last
        // flag. Callers treat 0 as failure and then read the login error.
        if (checkServerConfig(token)) {
            int delay = 15000;
            // The device id is inserted raw with Locale.US; for example, ABC gives {"Sn":"ABC",
            // "Type":0}.
            String sendNetSdkMsg = String.format(Locale.US, "{\"Sn\":\"%s\", \"Type\":0}", deviceId);
            return LoginManager.getInstance().getNetsdkHandle(sendNetSdkMsg, delay, false);
        }
        return 0;
    }

    /**
     * 功能描述：获取Easy4ip p2pplayAddress
     *
     * @return
     */
    protected String getEasy4ipP2PPlayAddress(String token, String deviceSn, Device deviceInfo) {
        int port;
        String rtsp = null;
        // Uses the same Type 0 port resolution and 15000 wait as the other overloads for this
        // path, but the URL is fixed to channel 1 and subtype 0. encrypt=1 is added only for an
        // encrypted device. No addDevices call comes first, and the URL itself is not logged.
        if (checkServerConfig(token)) {
            int mRemotePort;
            if (deviceInfo.getPort() != 0) {
                mRemotePort = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                mRemotePort = deviceInfo.getStreamPort();
            } else {
                mRemotePort = 37777;
            }

            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceSn);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", mRemotePort);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            port = LoginManager.getInstance().getP2PPort(jsonObject.toString(), 15000);
            if (port != 0) {
                rtsp =
                        "rtsp://" + deviceInfo.getDevLoginName() + ":" + deviceInfo.getDevLoginPassword() + "@127.0.0.1:" + port +
                                "/cam/realmonitor?channel=1&subtype=0" +
                                (deviceInfo.isEncrypt() ? "&encrypt=1" : "");

            }
            Logger.d(TAG, "getEasy4ipP2PPlayAddress netsdk talk, getP2PPort = " + port);
        } else {
            Logger.e(TAG, "getEasy4ipP2PPlayAddress netsdk talk, checkServerConfig failed");
        }
        return rtsp;
    }

    /**
     * Adds 20000 to LoginManager's login error for the device and zero-pads the result to five
     * digits after NT. Example: error 3 gives NT20003, and error -1 gives NT19999.
     */
    private String generateLoginErrNo(String deviceId) {
        int loginErrno = LoginManager.getInstance().getLoginError(deviceId);
        return String.format(Locale.US, "NT%05d", loginErrno + 20000);
    }

    /**
     * Formats INetSDK's last error with no offset; for example, 7 gives NT00007. It reads the last
     * error at call time, so it belongs right after the failing INetSDK call.
     */
    private String convertNetsdkErrNo() {
        int netsdkErrno = INetSDK.GetLastError();
        return String.format(Locale.US, "NT%05d", netsdkErrno);
    }

    /**
     * Fills a response as if the server had answered: HTTP code, description, and a body whose
     * result holds msg and code, then parse(0). Example: msg x and code NT10001 give
     * {"result":{"msg":"x","code":"NT10001"}}.
     */
    private void setResponseInfo(BaseResponse response, int httpCode, String desc, String msg, String code) {
        response.setBody("{\"result\":{\"msg\":\"" + msg + "\",\"code\":\"" + code + "\"}}");
        response.setCode(httpCode);
        response.setDesc(desc);
        response.parse(0);
    }

    /**
     * 获取本地录像数量
     *
     * @param queryLocalRecordNum
     * @return
     */
    public BaseResponse queryLocalRecordNum(QueryLocalRecordNum queryLocalRecordNum, int semType) {
        String token = queryLocalRecordNum.data.token;
        String deviceId = queryLocalRecordNum.data.deviceId;
        String channelId = queryLocalRecordNum.data.channelId;
        String beginTime = queryLocalRecordNum.data.beginTime;
        String endTime = queryLocalRecordNum.data.endTime;

        // Every outcome is HTTP 200 with description success, and only the body's code tells them
        // apart. It holds mErrorCode from getDeviceStatus, -1 for the config check, a
        // generateLoginErrNo code for P2P or handle failures, a NetSDK code for QueryRecordFile,
        // or 0 together with recordNum.
        QueryLocalRecordNum.Response response = new QueryLocalRecordNum.Response();
        String netsdkErrNo;

        // getDeviceStatus resets mErrorCode first, so the check right after it sees only this
        // lookup's result.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getDeviceStatus failed", mErrorCode);
            return response;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            // Remote port for the Type 0 entry: the device's port, else its streamPort, else
            // 37777.
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONArray mtsArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());

                mtsArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The device is registered with addDevices and then a P2P port is requested with a
            // 15000 wait. Only a returned port of 0 counts as failure.
            LoginManager.getInstance().addDevices(mtsArray.toString());
            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            Logger.d(TAG, "queryLocalRecordNum getP2PPort: " + isPort);

            if (isPort == 0) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("queryLocalRecordNum", "getP2PPort failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getP2PPort failed", loginErrNo);
                return response;
            }

            // The NetSDK handle is a separate LoginManager lookup, and it is the handle the
            // QueryRecordFile calls below use.
            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("queryLocalRecordNum", "getNetsdk failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getNetsdk failed", loginErrNo);
                return response;
            }
            // The 200 file structs are allocated once and reused for every page.
            NET_RECORDFILE_INFO[] files = new NET_RECORDFILE_INFO[MAX_RECORDFILE_NUM];

            for (int i = 0; i < MAX_RECORDFILE_NUM; i++) {
                files[i] = new NET_RECORDFILE_INFO();
            }
            // beginTime and endTime must follow the fixed layout strToNetTime slices. A shorter or
            // non-numeric string throws, and nothing in this method catches it.
            NET_TIME startTime = strToNetTime(beginTime);
            NET_TIME endNetTime = strToNetTime(endTime);
            int recordFileType = 0;
            Integer count = new Integer(-1);
            boolean useCache = false;
            int recordNum = 0;
            boolean queried;
            // Pages as the int form does: a full page restarts at the end time of its last file,
            // which the next page returns again, so that file is counted once.
            while ((queried = INetSDK.QueryRecordFile(netsdkHandle, Integer.parseInt(channelId), recordFileType,
                    startTime, endNetTime, null, files, count, semType, useCache)) && count == MAX_RECORDFILE_NUM) {
                // Example: pages of 200, 200 and 37 files add 199 and then 199. The last page
                // contributes its full 37 through recordNum + count, giving 435. channelId must
                // parse as an int, and semType is passed in the record-type position.
                recordNum += count - 1;
                startTime = files[count - 1].endtime;
            }
            // queried is false when the last call failed, even after earlier pages succeeded. The
            // partial total is then dropped and the NetSDK error is reported.
            if (queried) {

                // The body is built directly rather than through setResponseInfo because it
                // carries the data object; for example, a total of 435 yields "recordNum":435.
                response.setBody("{\"result\":{\"msg\":\"success\",\"code\":\"0\",\"data\":{\"recordNum\":" + (recordNum + count) + "}}}");
                response.setCode(HTTP_OK);
                response.setDesc(HTTP_DESC_SUCCESS);
                response.parse(0);

                return response;
            }
            else {
                netsdkErrNo = convertNetsdkErrNo();
                Logger.d("queryLocalRecordNum", "QueryRecordFile failed");
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "QueryRecordFile failed", netsdkErrNo);
                return response;
            }
        }
        else {
            // -1 is the code for a failed server-config check in each BaseResponse helper here.
            Logger.d("queryLocalRecordNum", "checkServerConfig failed");
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "checkServerConfig failed", "-1");
            return response;
        }
    }

    /**
     * 获取本地录像数量
     *
     * @param token
     * @param deviceId
     * @param channelId
     * @param beginTime
     * @param endTime
     * @return
     */
    public int queryLocalRecordNum(String token, String deviceId, String channelId,
                                   String beginTime, String endTime, int recordType) {
        // Returns the total directly, or -1 on any failure. Unlike the BaseResponse form, it sends
        // no addDevices call before requesting the port, and recordType takes the place of semType
        // in QueryRecordFile.
        QueryCloudPlanRecordNum.Response response = new QueryCloudPlanRecordNum.Response();

        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            response.setBody("{\"result\":{\"msg\":\"failure\",\"code\":\"" + mErrorCode + "\"}}");
            response.setCode(HTTP_OK);
            response.setDesc(HTTP_DESC_SUCCESS);
            response.parse(0);
            return -1;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                LoginManager.getInstance().getLoginError(deviceId);
                Logger.d("queryLocalRecordNum", "getP2PPort failed");
                return -1;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                LoginManager.getInstance().getLoginError(deviceId);
                Logger.d("queryLocalRecordNum", "getNetsdk failed");
                return -1;
            }
            NET_RECORDFILE_INFO[] files = new NET_RECORDFILE_INFO[MAX_RECORDFILE_NUM];

            for (int i = 0; i < MAX_RECORDFILE_NUM; i++) {
                files[i] = new NET_RECORDFILE_INFO();
            }

            NET_TIME startTime = strToNetTime(beginTime);
            NET_TIME endNetTime = strToNetTime(endTime);
            int recordFileType = 0;
            Integer count = new Integer(-1);
            boolean useCache = false;
            int recordNum = 0;

            // Example: pages of 200, 200 and 10 give 200 - 1, then + 200 - 1, then + 10, so 408.
            // Each full page loses one because the next page starts at that page's last end time
            // and returns the same file again.
            do {
                if (!INetSDK.QueryRecordFile(netsdkHandle, Integer.parseInt(channelId), recordFileType,
                        startTime, endNetTime, null, files, count, recordType, useCache)) {
                    //响应错误
                    String mSDKErrorCode = convertNetsdkErrNo();
                    Logger.d("queryLocalRecords", "QueryRecordFile failed");
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_FAIL, "QueryRecordFile failed", mSDKErrorCode);
                    return -1;
                }
                recordNum += count;

                if (count < MAX_RECORDFILE_NUM) {
                    break;
                } else {
                    startTime = files[count - 1].endtime;
                    recordNum -= 1;
                }
            } while (true);

            return recordNum;
        }
        Logger.d("queryLocalRecordNum", "checkServerConfig failed");
        return -1;
    }

    /**
     * 获取本地录像列表
     *
     * @param queryLocalRecords
     * @return
     */
    public BaseResponse queryLocalRecords(QueryLocalRecords queryLocalRecords, int semType) {
        String token = queryLocalRecords.data.token;
        String deviceId = queryLocalRecords.data.deviceId;
        String channelId = queryLocalRecords.data.channelId;
        String beginTime = queryLocalRecords.data.beginTime;
        String endTime = queryLocalRecords.data.endTime;
        String queryRange = queryLocalRecords.data.queryRange;

        String netsdkErrNo;
        QueryLocalRecords.Response response = new QueryLocalRecords.Response();

        // The range is split at the first hyphen; for example, 11-20 gives headNum 11 and tailNum
        // 20. A value without a hyphen or with non-digits throws, and this method does not catch
        // it.
        int delim = queryRange.indexOf("-");
        int headNum = Integer.valueOf(queryRange.substring(0, delim));
        int tailNum = Integer.valueOf(queryRange.substring(delim + 1, queryRange.length()));
        // A reversed range, or one below 1, is rejected with NT10001 before any network call.
        if (headNum < 1 || tailNum < 0 || headNum > tailNum) {
            Logger.d("queryLocalRecords", "queryRange param error");
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "param error", "NT10001");
            return response;
        }

        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            Logger.d("queryLocalRecords", "getDeviceStatus failed");
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getDeviceStatus failed", mErrorCode);
            return response;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("queryLocalRecords", "getP2PPort failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getP2PPort failed", loginErrNo);
                return response;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("queryLocalRecords", "getNetsdk failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getNetsdk failed", loginErrNo);
                return response;
            }

            // All files from the start up to tailNum are fetched, and only entries headNum through
            // tailNum are returned. A range far into the results therefore queries every file
            // before it.
            int onceQueryNum;
            int maxOnceQueryNum = MAX_RECORDFILE_NUM;
            int totalQueryNum = 0;
            List<NET_RECORDFILE_INFO> mRecordFileInfos = new ArrayList<>(tailNum);
            NET_TIME startTime = strToNetTime(beginTime);
            NET_TIME endNetTime = strToNetTime(endTime);
            Integer count = new Integer(-1);
            int recordFileType = 0;
            boolean useCache = false;

            do {
                // Each page asks for at most 200 files, or only the number still needed to reach
                // tailNum.
                onceQueryNum = ((tailNum - totalQueryNum) > maxOnceQueryNum) ? maxOnceQueryNum : (tailNum - totalQueryNum);
                Logger.d("queryLocalRecords", "onceQueryNum:" + onceQueryNum);
                Logger.d("queryLocalRecords", "totalQueryNum:" + totalQueryNum);

                NET_RECORDFILE_INFO[] files = new NET_RECORDFILE_INFO[onceQueryNum];
                for (int i = 0; i < onceQueryNum; i++) {
                    files[i] = new NET_RECORDFILE_INFO();
                }

                if (!INetSDK.QueryRecordFile(netsdkHandle, Integer.parseInt(channelId), recordFileType,
                        startTime, endNetTime, null, files, count, semType, useCache)) {
                    //响应错误
                    netsdkErrNo = convertNetsdkErrNo();
                    Logger.d("queryLocalRecords", "QueryRecordFile failed");
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_FAIL, "QueryRecordFile failed", netsdkErrNo);
                    return response;
                }

                Logger.d("queryLocalRecords", "count:" + count);
                // A page with fewer files than requested means the range reaches past the last
                // record. The whole request then fails with NT10001 instead of returning a shorter
                // list.
                if (count < onceQueryNum) {
                    Logger.d("queryLocalRecords", "QueryRecordFile failed, onceQueryNum:" + onceQueryNum + ",filecount:" + count);
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_FAIL, "QueryRecordFile failed", "NT10001");
                    return response;
                }

                // All but the page's last file are kept. The last one is held back because the
                // next page, starting at its end time, returns it again as its first file.
                for (int i = 0; i < onceQueryNum - 1; i++) {
                    mRecordFileInfos.add(files[i]);
                }

                // Example for 191-250: the first page asks for 200 and keeps 199, and total goes
                // to 200 and then 199. The second asks for 51, keeps 50 and adds its last file,
                // giving 250 entries. Indexes 190 to 249 become the 60 records returned.
                totalQueryNum += count;
                if (totalQueryNum == tailNum) {
                    mRecordFileInfos.add(files[onceQueryNum - 1]);

                    response.data = new QueryLocalRecords.ResponseData();
                    QueryLocalRecords.ResponseData.RecordsElement recordsElement;
                    for (int i = headNum - 1; i < tailNum; i++) {
                        recordsElement = new QueryLocalRecords.ResponseData.RecordsElement();
                        NET_RECORDFILE_INFO record = mRecordFileInfos.get(i);
                        // Times are formatted as zero-padded yyyy-MM-dd HH:mm:ss with Locale.US.
                        // Every record gets type All, and recordId is String.valueOf of the
                        // filename.
                        recordsElement.beginTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", record.starttime.dwYear, record.starttime.dwMonth
                                , record.starttime.dwDay, record.starttime.dwHour, record.starttime.dwMinute, record.starttime.dwSecond);
                        recordsElement.endTime = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", record.endtime.dwYear, record.endtime.dwMonth
                                , record.endtime.dwDay, record.endtime.dwHour, record.endtime.dwMinute, record.endtime.dwSecond);
                        recordsElement.channelID = String.valueOf(record.ch);
                        recordsElement.fileLength = record.size;
                        recordsElement.recordId = String.valueOf(record.filename);
                        recordsElement.type = "All";
                        response.data.records.add(recordsElement);
                    }

                    // response.data is assigned directly, before the body is set and parsed. The
                    // success body itself carries only msg and code.
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "success", "0");
                    return response;
                } else {
                    startTime = files[onceQueryNum - 1].endtime;
                    totalQueryNum -= 1;
                }
            } while (true);
        }
        Logger.d("queryLocalRecords", "checkServerConfig failed");
        response.setBody("{\"result\":{\"msg\":\"checkServerConfig failed\",\"code\":\"-1\"}}");
        response.setCode(HTTP_OK);
        response.setDesc(HTTP_DESC_SUCCESS);
        response.parse(0);
        return response;
    }

    /**
     * 获取本地录像列表
     *
     * @param token
     * @param deviceId
     * @param channelId
     * @param beginTime
     * @param endTime
     * @return
     */
    public List<NET_RECORDFILE_INFO> queryLocalRecords(String token, String deviceId, String
            channelId, String beginTime, String endTime, int recordType) {
        // Returns null on any failure. On success the files of this query alone are returned,
        // in a list of their own. Unlike the other helpers, it sends
        // getPort() with no fallback and does not check mErrorCode.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");

        if (checkServerConfig(token)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", deviceInfo.getPort());
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                Logger.e("queryLocalRecords", "getP2PPort failed");
                return null;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                Logger.e("queryLocalRecords", "getNetsdk failed");
                return null;
            }

            // Only one QueryRecordFile call is made, with no paging loop, so at most these 200
            // slots can come back.
            NET_RECORDFILE_INFO[] files = new NET_RECORDFILE_INFO[MAX_RECORDFILE_NUM];

            for (int i = 0; i < MAX_RECORDFILE_NUM; i++) {
                files[i] = new NET_RECORDFILE_INFO();
            }
            NET_TIME startTime = strToNetTime(beginTime);
            NET_TIME endNetTime = strToNetTime(endTime);
            int recordFileType = 0;
            Integer count = new Integer(-1);
            boolean useCache = false;
            // recordType is passed in the position semType takes in the BaseResponse form.
            if (INetSDK.QueryRecordFile(netsdkHandle, Integer.parseInt(channelId), recordFileType,
                    startTime, endNetTime, null, files, count, recordType, useCache)) {
                List<NET_RECORDFILE_INFO> mRecordFileInfos = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    mRecordFileInfos.add(files[i]);
                }
                return mRecordFileInfos;
            } else {
                Logger.e("queryLocalRecords", "QueryRecordFile failed");
                return null;
            }
        }
        Logger.e("queryLocalRecords", "checkServerConfig failed");
        return null;
    }

    /**
     * 控制设备
     *
     * @param controlPTZ
     * @return
     */
    public BaseResponse controlPTZ(ControlPTZ controlPTZ, PTZInfo ptzInfo) {
        String token = controlPTZ.data.token;
        String deviceId = controlPTZ.data.deviceId;
        String channelId = controlPTZ.data.channelId;

        // Sends the command with stop set to false, sleeps for duration milliseconds on the
        // calling thread, then sends it again with stop set to true. The call blocks for the whole
        // move, so on a task queue it holds back later tasks of the same key.
        ControlPTZ.Response response = new ControlPTZ.Response();
        String netsdkErrNo;
        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            Logger.d("controlPTZ", "getDeviceStatus failed");
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getDeviceStatus failed", mErrorCode);
            return response;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("controlPTZ", "getP2PPort failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getP2PPort failed", loginErrNo);
                return response;
            }

            // The handle obtained here serves both PTZ calls. The channel string must parse as an
            // int. param1 to param3 are narrowed to byte, so a value such as 200 arrives as -56.
            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("controlPTZ", "getNetsdk failed,"+loginErrNo);
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getNetsdk failed", loginErrNo);
                return response;
            }
            //发送命令 不停止
            if (!INetSDK.SDKPTZControl(netsdkHandle, Integer.parseInt(channelId), ptzInfo.cmd,
                    (byte) ptzInfo.param1, (byte) ptzInfo.param2,
                    (byte) ptzInfo.param3, false)) {
                netsdkErrNo = convertNetsdkErrNo();
                Logger.d("controlPTZ", "First SDKPTZControl failed");
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "First SDKPTZControl failed", netsdkErrNo);
                return response;
            }

            //sleep
            try {
                // An Integer.MAX_VALUE duration is replaced by 10000 and written back into
                // ptzInfo, so the caller's object holds 10000 afterwards.
                if (ptzInfo.duration == Integer.MAX_VALUE) {
                    ptzInfo.duration = MOTION_DETECT_WAITTIME;
                }
                Thread.sleep(ptzInfo.duration);
                //停止命令
                if (!INetSDK.SDKPTZControl(netsdkHandle, Integer.parseInt(channelId), ptzInfo.cmd,
                        (byte) ptzInfo.param1, (byte) ptzInfo.param2,
                        (byte) ptzInfo.param3, true)) {
                    netsdkErrNo = convertNetsdkErrNo();
                    Logger.d("controlPTZ", "Second SDKPTZControl failed");
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "Second SDKPTZControl failed", netsdkErrNo);
                    return response;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "QueryRecordFile failed", "0");
            return response;
        }
        Logger.d("controlPTZ", "checkServerConfig failed");
        setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "checkServerConfig failed", "-1");
        return response;
    }

    /**
     * 控制设备
     *
     * @param token
     * @param deviceId
     * @param channel
     * @param ptzInfo
     * @return
     */
    public boolean controlPTZ(String token, String deviceId, String channel, PTZInfo ptzInfo) {
        // The boolean form does not check mErrorCode after the device lookup and does not replace
        // an Integer.MAX_VALUE duration, so it sleeps for whatever duration holds. It returns
        // false at the first failing step, otherwise the stop call's result.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                Logger.e("controlPTZ", "getP2PPort failed");
                return false;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                Logger.e("controlPTZ", "getNetsdk failed");
                return false;
            }

            boolean succ = false;

            //发送命令 不停止
            succ = INetSDK.SDKPTZControl(netsdkHandle, Integer.parseInt(channel), ptzInfo.cmd,
                    (byte) ptzInfo.param1, (byte) ptzInfo.param2,
                    (byte) ptzInfo.param3, false);
            if (!succ) {
                Logger.e("controlPTZ", "First SDKPTZControl failed");
                return false;
            }

            //sleep
            try {
                Thread.sleep(ptzInfo.duration);
                //停止命令
                succ = INetSDK.SDKPTZControl(netsdkHandle, Integer.parseInt(channel), ptzInfo.cmd,
                        (byte) ptzInfo.param1, (byte) ptzInfo.param2,
                        (byte) ptzInfo.param3, true);
                if (!succ) {
                    Logger.e("controlPTZ", "Second SDKPTZControl failed");
                    return false;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Logger.e(TAG, "controlPTZ  Exception  : " + e.toString());
            }
            return succ;
        }
        Logger.e("controlPTZ", "checkServerConfig failed");
        return false;
    }

    /**
     * 修改设备的告警开关状态
     *
     * @param modifyDeviceAlarmStatus
     * @param enabled
     * @return
     */
    public BaseResponse modifyDeviceAlarmStatus(ModifyDeviceAlarmStatus modifyDeviceAlarmStatus, Boolean enabled, int type) {
        String token = modifyDeviceAlarmStatus.data.token;
        String deviceId = modifyDeviceAlarmStatus.data.deviceId;
        String channelId = modifyDeviceAlarmStatus.data.channelId;
        String netsdkErrNo;

        ModifyDeviceAlarmStatus.Response response = new ModifyDeviceAlarmStatus.Response();
        // The alarm server list is fetched before the device lookup. getDeviceStatus resets
        // mErrorCode to 0 first, so the check below reflects only the device lookup. An empty list
        // from a failed fetch is still passed to subscribe.
        List<AlarmServerConfig> alarmServerConfig = getAlarmServerConfig(token);
        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            Logger.d("modifyDeviceAlarmStatus", "getDeviceStatus failed");
            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getDeviceStatus failed", mErrorCode);
            return response;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.e("modifyDeviceAlarmStatus", "getP2PPort failed");
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getP2PPort failed", loginErrNo);
                return response;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.e("modifyDeviceAlarmStatus", "getNetsdk failed");
                setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "getNetsdk failed", loginErrNo);
                return response;
            }

            // The subscriber is bound to the NetSDK handle. It receives the device login name as
            // user id, the MD5 of the upper-cased device id, the one-year period in seconds, the
            // alarm type map and the device id twice.
            AlarmSubscriber alarmSubscriber = new AlarmSubscriber(netsdkHandle);
            int subTime = DEVICE_ALARM_PERIOD;
            String userId = deviceInfo.devLoginName;
            String encryptHex = null;
            try {
                // If MD5 is unavailable, encryptHex stays null and is passed on as it is.
                encryptHex = MD5Utils.getMD5(deviceId.toUpperCase());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            HashMap<String, List<Integer>> alarmTypes = new HashMap<String, List<Integer>>();
            // With size 1, each of the three alarm types maps to the single index 0. A larger size
            // would list indexes 0 to size - 1 for each type.
            int size = 1;
            List<Integer> motionDetects = new LinkedList<Integer>();
            List<Integer> videoMotions = new LinkedList<Integer>();
            List<Integer> alarmLocals = new LinkedList<Integer>();
            for (int i = 0; i < size; i++) {
                motionDetects.add(i);
                videoMotions.add(i);
                alarmLocals.add(i);
            }
            alarmTypes.put("AlarmIPC", motionDetects);
            alarmTypes.put("VideoMotion", videoMotions);
            alarmTypes.put("AlarmLocal", alarmLocals);

            //为指定的设备订阅报警
            if (!alarmSubscriber.subscribe(alarmServerConfig, enabled, userId, encryptHex, subTime, alarmTypes, deviceId, deviceId)) {
                netsdkErrNo = convertNetsdkErrNo();
                // The failure message depends on enabled, and both paths use the NetSDK last error
                // as the code.
                if (enabled) {
                    Logger.e(TAG, "subscribeDeviceAlarm failed");
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "subscribeDeviceAlarm failed", netsdkErrNo);
                } else {
                    Logger.e(TAG, "unSubscribeDeviceAlarm failed");
                    setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "unSubscribeDeviceAlarm failed", netsdkErrNo);
                }
                return response;
            }

            setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "success", "0");
            return response;
        }
        Logger.e("modifyDeviceAlarmStatus", "checkServerConfig failed");
        setResponseInfo(response, HTTP_OK, HTTP_DESC_SUCCESS, "checkServerConfig failed", "-1");
        return response;
    }

    /**
     * 修改设备的告警开关状态
     *
     * @param token
     * @param deviceId
     * @param channelId
     * @param enabled
     * @return
     */
    public boolean modifyDeviceAlarmStatus(String token, String deviceId, String channelId, Boolean enabled, int type) {
        // Disabling calls unsubscribe with the MD5 of the device id, instead of subscribe with
        // enabled set to false as the BaseResponse form does. The boolean form also skips the
        // mErrorCode check after the device lookup.
        List<AlarmServerConfig> alarmServerConfig = getAlarmServerConfig(token);
        Device deviceInfo = getDeviceStatus(token, deviceId, "");

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                Logger.d("modifyDeviceAlarmStatus", "getP2PPort failed");
                return false;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                Logger.d("modifyDeviceAlarmStatus", "getNetsdk failed");
                return false;
            }

            AlarmSubscriber alarmSubscriber = new AlarmSubscriber(netsdkHandle);
            int subTime = DEVICE_ALARM_PERIOD;
            String userId = deviceInfo.devLoginName;
            String encryptHex = null;
            try {
                encryptHex = MD5Utils.getMD5(deviceId.toUpperCase());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            boolean succ = false;
            if (enabled) {
                //为指定的设备订阅报警
                {
                    HashMap<String, List<Integer>> alarmTypes = new HashMap<String, List<Integer>>();
                    int size = 1;
                    List<Integer> motionDetects = new LinkedList<Integer>();
                    List<Integer> videoMotions = new LinkedList<Integer>();
                    List<Integer> alarmLocals = new LinkedList<Integer>();
                    for (int i = 0; i < size; i++) {
                        motionDetects.add(i);
                        videoMotions.add(i);
                        alarmLocals.add(i);
                    }
                    alarmTypes.put("AlarmIPC", motionDetects);
                    alarmTypes.put("VideoMotion", videoMotions);
                    alarmTypes.put("AlarmLocal", alarmLocals);

                    succ = alarmSubscriber.subscribe(alarmServerConfig, enabled, userId, encryptHex, subTime, alarmTypes, deviceId, deviceId);
                    if (!succ) {
                        Logger.d(TAG, "subscribeDeviceAlarm failed");
                        return false;
                    }
                }
            } else {
                succ = alarmSubscriber.unsubscribe(encryptHex);
                if (!succ) {
                    Logger.d(TAG, "unSubscribeDeviceAlarm failed");
                    return false;
                }
            }

            return true;
        }
        Logger.d("modifyDeviceAlarmStatus", "checkServerConfig failed");
        return false;
    }

    /**
     * 修改设备密码
     *
     * @param modifyDevicePwd
     * @return
     */
    public BaseResponse modifyDevicePassword(ModifyDevicePwd modifyDevicePwd, int type) {
        String token = modifyDevicePwd.data.token;
        String deviceId = modifyDevicePwd.data.deviceId;
        String oldPwd = modifyDevicePwd.data.oldPwd;
        String newPwd = modifyDevicePwd.data.newPwd;

        ModifyDevicePwd.Response response = new ModifyDevicePwd.Response();
        // Every reply is HTTP 200 with description success. The body's code carries mErrorCode, a
        // login error code, a NetSDK error code, -1 or 0.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");
        if (!mErrorCode.equals("0")) {
            Logger.d("modifyDeviceAlarmStatus", "getDeviceStatus failed");
            response.setBody("{\"result\":{\"msg\":\"getDeviceStatus failed\",\"code\":\"" + mErrorCode + "\"}}");
            response.setCode(HTTP_OK);
            response.setDesc(HTTP_DESC_SUCCESS);
            response.parse(0);
            return response;
        }

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("modifyDevicePassword", "getP2PPort failed");
                response.setBody("{\"result\":{\"msg\":\"getP2PPort failed\",\"code\":\"" + loginErrNo + "\"}}");
                response.setCode(HTTP_OK);
                response.setDesc(HTTP_DESC_SUCCESS);
                response.parse(0);
                return response;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                String loginErrNo = generateLoginErrNo(deviceId);
                Logger.d("modifyDevicePassword", "getNetsdk failed");
                response.setBody("{\"result\":{\"msg\":\"getNetsdk failed\",\"code\":\"" + loginErrNo + "\"}}");
                response.setCode(HTTP_OK);
                response.setDesc(HTTP_DESC_SUCCESS);
                response.parse(0);
                return response;
            }

            // Both user entries use the fixed user name admin. The old password sent is the
            // device's devLoginPassword from getDeviceStatus.
            USER_INFO_NEW newUser = new USER_INFO_NEW();
            USER_INFO_NEW oldUser = new USER_INFO_NEW();
            char[] mNewuserNamearr = "admin".toCharArray();
            char[] mNewPasswordarr = newPwd.toCharArray();
            char[] mOldUserNamearr = "admin".toCharArray();
            char[] mOldPassWordarr = deviceInfo.devLoginPassword.toCharArray();
            // arraycopy fills the name and passWord arrays from index 0, and the slots beyond the
            // copied chars keep their initial values. A string longer than the target array throws
            // ArrayIndexOutOfBoundsException.
            System.arraycopy(mNewuserNamearr, 0, newUser.name, 0, mNewuserNamearr.length);
            System.arraycopy(mNewPasswordarr, 0, newUser.passWord, 0, mNewPasswordarr.length);
            System.arraycopy(mOldUserNamearr, 0, oldUser.name, 0, mOldUserNamearr.length);
            System.arraycopy(mOldPassWordarr, 0, oldUser.passWord, 0, mOldPassWordarr.length);

            if (INetSDK.OperateUserInfoNew(netsdkHandle, 0x06, newUser, oldUser, 5000)) {
                response.setBody("{\"result\":{\"msg\":\"success\",\"code\":\"0\"}}");
                response.setCode(HTTP_OK);
                response.setDesc(HTTP_DESC_SUCCESS);
                response.parse(0);
            } else {
                String netsdkLastError = convertNetsdkErrNo();
                Logger.d("modifyDevicePassword", "OperateUserInfoNew failed");
                response.setBody("{\"result\":{\"msg\":\"OperateUserInfoNew failed\",\"code\":\"" + netsdkLastError + "\"}}");
                response.setCode(HTTP_OK);
                response.setDesc(HTTP_DESC_SUCCESS);
                response.parse(0);
                return response;
            }

            return response;
        }
        Logger.d("modifyDevicePassword", "checkServerConfig failed");

        response.setBody("{\"result\":{\"msg\":\"checkServerConfig failed\",\"code\":\"-1\"}}");
        response.setCode(HTTP_OK);
        response.setDesc(HTTP_DESC_SUCCESS);
        response.parse(0);
        return response;
    }

    /**
     * 修改设备密码
     *
     * @param token
     * @param deviceId
     * @param oldPwd
     * @param newPwd
     * @return
     */
    public boolean modifyDevicePassword(String token, String deviceId, String oldPwd, String newPwd, int type) {
        // The boolean form skips the mErrorCode check after the device lookup and returns false at
        // the first failing step. For the password call it logs the raw NetSDK error number.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");

        int port = 0;
        if (checkServerConfig(token)) {
            if (deviceInfo.getPort() != 0) {
                port = deviceInfo.getPort();
            } else if (deviceInfo.getStreamPort() != 0) {
                port = deviceInfo.getStreamPort();
            } else {
                port = 37777;
            }
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("Sn", deviceId);
                jsonObject.put("Type", 0);
                jsonObject.put("Port", port);
                jsonObject.put("User", deviceInfo.getDevLoginName());
                jsonObject.put("Pwd", deviceInfo.getDevLoginPassword());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int msec = 15000;
            int isPort = LoginManager.getInstance().getP2PPort(jsonObject.toString(), msec);
            if (isPort == 0) {
                Logger.d("modifyDevicePassword", "getP2PPort failed");
                return false;
            }

            long netsdkHandle = getNetsdk(token, deviceId, 0);
            if (0 == netsdkHandle) {
                Logger.e("modifyDevicePassword", "getNetsdk failed");
                return false;
            }

            USER_INFO_NEW newUser = new USER_INFO_NEW();
            USER_INFO_NEW oldUser = new USER_INFO_NEW();
            char[] mNewuserNamearr = "admin".toCharArray();
            char[] mNewPasswordarr = newPwd.toCharArray();
            char[] mOldUserNamearr = "admin".toCharArray();
            char[] mOldPassWordarr = deviceInfo.devLoginPassword.toCharArray();
            System.arraycopy(mNewuserNamearr, 0, newUser.name, 0, mNewuserNamearr.length);
            System.arraycopy(mNewPasswordarr, 0, newUser.passWord, 0, mNewPasswordarr.length);
            System.arraycopy(mOldUserNamearr, 0, oldUser.name, 0, mOldUserNamearr.length);
            System.arraycopy(mOldPassWordarr, 0, oldUser.passWord, 0, mOldPassWordarr.length);

            if (!INetSDK.OperateUserInfoNew(netsdkHandle, 0x06, newUser, oldUser, 5000)) {
                Logger.e("modifyDevicePassword", "OperateUserInfoNew failed," + INetSDK.GetLastError());
                return false;
            }

            return true;
        }
        Logger.e("modifyDevicePassword", "checkServerConfig failed");
        return false;
    }

    /**
     * 升级设备
     *
     * @param token
     * @param deviceId
     * @param filePath
     * @return
     */
    public String upgradeDevice(String token, String deviceId, String filePath, int type) {
        // Uses getDevicePort for remote port 9990 instead of a JSON entry, with a wait of 15000.
        // The local port, the device's login name and its password go to
        // ClientInterface.upgradeDevice on the loopback address. An empty string means the config
        // check or the port request failed; otherwise the ClientInterface result is returned as
        // is.
        Device deviceInfo = getDeviceStatus(token, deviceId, "");

        int port = 0;
        if (checkServerConfig(token)) {
            port = 9990;

            int msec = 15000;
            int isPort = LoginManager.getInstance().getDevicePort(deviceId, port, msec);
            if (isPort == 0) {
                Logger.e("upgradeDevice", "getP2PPort failed");
                return "";
            }

            return ClientInterface.upgradeDevice("127.0.0.1", isPort, false, deviceId, deviceInfo.devLoginName, deviceInfo.devLoginPassword);
        }
        Logger.e("modifyDevicePassword", "checkServerConfig failed");
        return "";
    }

    public List<AlarmServerConfig> getAlarmServerConfig(String token) {
        // Returns the servers as AlarmServerConfig entries, or an empty list on failure, with
        // mErrorCode holding the business code, HTTP status or -1000. mErrorCode is not reset to 0
        // here, so on success it keeps whatever an earlier call left.
        List<AlarmServerConfig> alarmServerConfigList = new ArrayList<>();

        GetAlarmServerConfig getAlarmServerConfig = new GetAlarmServerConfig();
        getAlarmServerConfig.data.token = token;
        try {
            GetAlarmServerConfig.Response response = (GetAlarmServerConfig.Response) LCOpenSDK_Api.request(getAlarmServerConfig, DMS_TIMEOUT);
            if (response.getCode() == HTTP_OK) {
                if (response.getApiRetCode().equals("0")) {
                    if (response.data != null) {
                        AlarmServerConfig alarmServerConfigTmp;
                        GetAlarmServerConfig.ResponseData.ServersElement serversElementTmp;
                        int count = response.data.servers.size();
                        for (int i = 0; i < count; i++) {
                            serversElementTmp = response.data.servers.get(i);
                            alarmServerConfigTmp = new AlarmServerConfig();
                            alarmServerConfigTmp.host = serversElementTmp.host;
                            // A non-numeric port throws inside the loop. The catch sets -1000, and
                            // the entries added before it are still returned.
                            alarmServerConfigTmp.port = Integer.valueOf(serversElementTmp.port);
                            alarmServerConfigTmp.type = serversElementTmp.type;
                            alarmServerConfigList.add(alarmServerConfigTmp);
                        }
                    } else {
                        Logger.e(TAG, "response data is null");
                        mErrorCode = response.getApiRetCode();
                    }
                } else {
                    Logger.w(TAG, "(DeviceEncrypt)Business Code : "
                            + response.getApiRetCode() + ", Msg ："
                            + response.getApiRetMsg() + ", ！NO_Encrypt！");
                    mErrorCode = response.getApiRetCode();
                }
            } else {
                Logger.w(TAG, "(DeviceEncrypt)HTTP Code : " + response.getCode()
                        + ", Msg ：" + response.getDesc() + ", ！NO_Encrypt！");
                mErrorCode = String.valueOf(response.getCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            mErrorCode = "-1000";
        }
        return alarmServerConfigList;
    }

    /**
     * Returns the lower-case hex MD5 of the input's bytes in the platform default charset, 32
     * characters long. Each byte below 0x10 gets a leading 0, so 0x0a becomes 0a rather than a.
     * Returns null only if MD5 is unavailable.
     */
    protected String encryptHex(String input) {
        byte[] digestBytes;
        try {
            //获取摘要器 MessageDigest
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            //通过摘要器对字符串的二进制字节数组进行hash计算
            digestBytes = messageDigest.digest(input.getBytes());

            StringBuilder sb = new StringBuilder(digestBytes.length * 2);
            for (byte b : digestBytes) {
                if ((b & 0xff) < 0x10) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads fixed offsets: year 0-3, month 5-6, day 8-9, hour 11-12, minute 14-15 and second
     * 17-18, matching yyyy-MM-dd HH:mm:ss. The separators are not checked. A string shorter than
     * 19 characters throws StringIndexOutOfBoundsException, and non-digits throw
     * NumberFormatException.
     */
    public NET_TIME strToNetTime(String time) {
        NET_TIME nettime = new NET_TIME();
        nettime.dwYear = Integer.valueOf(time.substring(0, 4));
        nettime.dwMonth = Integer.valueOf(time.substring(5, 7));
        nettime.dwDay = Integer.valueOf(time.substring(8, 10));
        nettime.dwHour = Integer.valueOf(time.substring(11, 13));
        nettime.dwMinute = Integer.valueOf(time.substring(14, 16));
        nettime.dwSecond = Integer.valueOf(time.substring(17, 19));
        return nettime;
    }
}
