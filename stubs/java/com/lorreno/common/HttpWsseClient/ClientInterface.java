package com.lorreno.common.HttpWsseClient;

import com.lorreno.standin.DeviceTable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native WSSE HTTP client that asks a device, through a local P2P port, to
 * upgrade. The device behind the port answers from the device table.
 */
public class ClientInterface {

    /**
     * "" when no device of that id is behind the port; else a JSON answer with "result"
     * "upgrading", or "unauthorized" for a wrong login.
     */
    public static String upgradeDevice(String host, int port, boolean tls, String deviceId, String user,
                                       String password) {
        // Here host and tls are ignored and the port alone picks the device. The real client sends
        // its request to host.
        String behindPort = DeviceTable.deviceOfPort(port);
        JSONObject device = behindPort == null ? null : DeviceTable.device(behindPort);
        if (device == null || !behindPort.equals(deviceId)) {
            return "";
        }
        boolean authorized = device.optString("user").equals(user) && device.optString("password").equals(password);
        try {
            return new JSONObject().put("deviceId", deviceId).put("result", authorized ? "upgrading" : "unauthorized")
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
