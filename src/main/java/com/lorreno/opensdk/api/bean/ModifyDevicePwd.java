/*
 * Carries the token, device id and both passwords as empty-string defaults; the reply adds nothing
 * to BaseResponse, so the outcome is read from its codes.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;

/**
 * Changes the password of a device's admin user.
 * RunnableRest answers it itself through the device SDK.
 */
public class ModifyDevicePwd {

    public ModifyDevicePwd.RequestData data = new ModifyDevicePwd.RequestData();

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String oldPwd = "";
        public String newPwd = "";
    }

    public static class Response extends BaseResponse {
    }
}
