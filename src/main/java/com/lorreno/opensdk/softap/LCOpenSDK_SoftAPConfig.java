package com.lorreno.opensdk.softap;

import android.os.Handler;
import android.os.Message;

import com.lorreno.common.log.Logger;
import com.lorreno.common.softap.SoftAPConfig;
import com.lorreno.opensdk.data.Call;
import com.lorreno.opensdk.data.ClientInfoHolder;
import com.lorreno.opensdk.data.ConfigData;
import com.lorreno.opensdk.data.InterfaceStatisticsData;
import com.lorreno.opensdk.media.RunnableRest;

/**
 * SoftAP配网接口
 */
public class LCOpenSDK_SoftAPConfig {

    private static final String TAG = "LCOpenSDK_SoftAPConfig";
    /**
     * Message.what for the result; arg1 carries the return code, where 0 means success.
     */
    public static final int MSG_WHAT = Integer.MAX_VALUE;

    /**
     * How many times cancel() was called. A run that ends with another count than it began with was
     * cancelled, and skips both the handler message and the report; a later run reports again.
     */
    private static volatile int cancels = 0;

    private LCOpenSDK_SoftAPConfig(){

    }

    /**
     * SoftAP配网接口
     *
     * @param wifiName 路由器的ssid
     * @param wifiPwd 路由器的密码
     * @param deviceId 设备的序列号
     * @param devicePwd 设备配置时候的密码
     * @param gb28181 传给底层配网接口的isSC标志
     * @param handler 跟上层交互的handle，把配网结果返回给上层
     *                上层收到的message.arg1是配网结果错误码， 0为成功
     * @param timeoutSec 超时时间
     */
    public static void startSoftAPConfig(final String wifiName, final String wifiPwd, final String deviceId, final String devicePwd,
                         final boolean gb28181, final Handler handler, final int timeoutSec){
        // Counted before the worker thread starts, so the call is recorded even if it is later
        // cancelled.
        InterfaceStatisticsData.getInstance().setCalls(new Call("softAPConfig"));
        final int cancelsAtStart = cancels;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                ConfigData.getInstance().resetConfigData().setBeginTime(String.valueOf(System.currentTimeMillis()))
                        .setConfigMode("SoftAP").setDid(deviceId).setClientNetwork(ClientInfoHolder.getInstance().getClientNetwork())
                        .setMobileVersion(ClientInfoHolder.getInstance().getMobileVersion());

                // 密码不写入日志
                Logger.e(TAG, "startSoftAPConfig: wifiName=" + wifiName + ", wifiPwd=***"
                        +", deviceId=" + deviceId + ", devicePwd=***" + ", isSC="+gb28181+", timeout=" + timeoutSec);
                // Blocks this worker thread until configuration finishes or times out.
                int ret = SoftAPConfig.startSoftAPConfig(wifiName, wifiPwd, deviceId, devicePwd, gb28181, timeoutSec);
                // Cancelling or a null handler also skips the statistics report below.
                if (cancels != cancelsAtStart || null == handler) {
                    return ;
                }
                Message msg = handler.obtainMessage(MSG_WHAT);
                msg.arg1 = ret;
                msg.sendToTarget();
                String code = ret==0?"Success":String.valueOf(ret);

                ConfigData.getInstance().setEndTime(String.valueOf(System.currentTimeMillis())).setCode(code);
                // Elapsed milliseconds. A begin time of 1000 and an end time of 4500 give "3500".
                long consume = Long.parseLong(ConfigData.getInstance().getEndTime()) - Long.parseLong(ConfigData.getInstance().getBeginTime());
                ConfigData.getInstance().setConsume(String.valueOf(consume));
                RunnableRest.ReportDataList.getInstance().saveData(ConfigData.getInstance());
            }
        }, "openSDK_startSoftAPConfig");

        thread.start();
    }

    /**
     * Only suppresses delivery of the results of the runs going on; a configuration already running
     * is not stopped.
     */
    public static void cancel(){
        cancels++;
    }
}
