/*
 * Holds the PTZ request's token and target ids, each an empty string by default, and a reply that
 * carries only BaseResponse's codes.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;

/**
 * Moves a device's PTZ (the motion is given apart, as a PTZInfo).
 * RunnableRest answers it itself through the device SDK.
 */
public class ControlPTZ {

    public ControlPTZ.RequestData data = new ControlPTZ.RequestData();

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String channelId = "";
    }

    public static class Response extends BaseResponse {
    }
}
