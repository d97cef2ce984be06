/*
 * Holds the alarm request's token, device and channel ids as empty strings by default, so
 * field-to-JSON mapping writes them as "" rather than dropping them; the reply has only the base
 * codes.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;

/**
 * Turns a device's alarm subscription on or off.
 * RunnableRest answers it itself through the device SDK.
 */
public class ModifyDeviceAlarmStatus {

    public ModifyDeviceAlarmStatus.RequestData data = new ModifyDeviceAlarmStatus.RequestData();

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String channelId = "";
    }

    public static class Response extends BaseResponse {
    }
}
