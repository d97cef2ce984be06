package com.lorreno.common.softap;

import com.lorreno.standin.DeviceTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native SoftAP Wi-Fi set-up: a device of the device table joins the named
 * Wi-Fi (kept on the device as "wifi"). 0 on success, else an error code.
 */
public class SoftAPConfig {

    private static final int ERROR_EMPTY_INPUT = 1;
    private static final int ERROR_UNKNOWN_DEVICE = 2;

    public static int startSoftAPConfig(String wifiName, String wifiPwd, String deviceId, String devicePwd,
                                        boolean isSC, int timeoutSec) {
        if (wifiName == null || wifiName.isEmpty() || deviceId == null || deviceId.isEmpty()) {
            return ERROR_EMPTY_INPUT;
        }
        JSONObject device = DeviceTable.device(deviceId);
        if (device == null) {
            return ERROR_UNKNOWN_DEVICE;
        }
        synchronized (DeviceTable.class) {
            try {
                device.put("wifi", wifiName);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return 0;
    }
}
