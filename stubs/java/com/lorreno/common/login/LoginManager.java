package com.lorreno.common.login;

import com.lorreno.standin.DeviceTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the native P2P login layer. It hands out a local port (DeviceTable.openPort) or a
 * device-SDK session (DeviceTable.openSession) for a device of the table that P2P reaches ("p2p"),
 * from the login it is handed, once a P2P server was set; added or not. Added devices hear network
 * events. Each refusal leaves a login error per device.
 */
public class LoginManager {

    private static final int ERROR_NO_SERVER = 1;
    private static final int ERROR_UNKNOWN_DEVICE = 3;
    private static final int ERROR_NOT_REACHABLE = 4;
    private static final int ERROR_BAD_CREDENTIALS = 5;

    private static final LoginManager instance = new LoginManager();

    private final List<String> servers = new ArrayList<>();
    private final Map<String, JSONObject> addedDevices = new LinkedHashMap<>();
    private final Map<String, Integer> loginErrors = new LinkedHashMap<>();
    private volatile ILoginListener listener;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Keeps what is there: servers and devices stay added.
     */
    public void init() {
    }

    public synchronized void addP2PServer(String host, int port, String user, String token, boolean relay) {
        String server = host + ":" + port;
        if (!servers.contains(server)) {
            servers.add(server);
        }
    }

    public void setLoginListener(ILoginListener listener) {
        this.listener = listener;
    }

    /**
     * Adds each device of the JSON array and reports whether it can log in.
     */
    public void addDevices(String devicesJson) {
        List<JSONObject> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(devicesJson);
            for (int i = 0; i < array.length(); i++) {
                entries.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            return;
        }
        synchronized (this) {
            for (JSONObject entry : entries) {
                addedDevices.put(entry.optString("Sn"), entry);
            }
        }
        for (JSONObject entry : entries) {
            reportLogin(entry);
        }
    }

    public int getP2PPort(String deviceJson, int msec) {
        JSONObject entry = parse(deviceJson);
        String sn = entry.optString("Sn");
        return loginError(sn, check(entry, true)) == 0 ? DeviceTable.openPort(sn) : 0;
    }

    public long getNetsdkHandle(String deviceJson, int delay, boolean reserved) {
        JSONObject entry = parse(deviceJson);
        String sn = entry.optString("Sn");
        return loginError(sn, check(entry, false)) == 0 ? DeviceTable.openSession(sn) : 0;
    }

    public synchronized int getLoginError(String deviceId) {
        Integer error = loginErrors.get(deviceId);
        return error == null ? 0 : error;
    }

    /**
     * A port to another port of the device: needs a server and a device P2P reaches, no login.
     */
    public int getDevicePort(String deviceId, int remotePort, int msec) {
        return loginError(deviceId, check(new JSONObject(Map.of("Sn", deviceId)), false)) == 0
                ? DeviceTable.openPort(deviceId) : 0;
    }

    public boolean initAhEncryptService(String terminalId, String host, String dirPath) {
        return terminalId != null && !terminalId.isEmpty() && dirPath != null && new File(dirPath).isDirectory();
    }

    public void onNetworkDisconnected() {
        ILoginListener l = listener;
        for (JSONObject entry : added()) {
            if (l != null) {
                l.onNetSDKDisconnect(entry.optString("Sn"));
            }
        }
    }

    public void onNetworkConnected() {
        for (JSONObject entry : added()) {
            reportLogin(entry);
        }
    }

    private synchronized List<JSONObject> added() {
        return new ArrayList<>(addedDevices.values());
    }

    private void reportLogin(JSONObject entry) {
        String sn = entry.optString("Sn");
        int error = loginError(sn, check(entry, true));
        ILoginListener l = listener;
        if (l != null) {
            l.onLoginResult(error, sn, error == 0 ? 1 : 0);
        }
    }

    /**
     * 0 when the device of the entry can be reached, else the cause.
     */
    private synchronized int check(JSONObject entry, boolean withCredentials) {
        String sn = entry.optString("Sn");
        JSONObject device = DeviceTable.device(sn);
        if (servers.isEmpty()) {
            return ERROR_NO_SERVER;
        } else if (device == null) {
            return ERROR_UNKNOWN_DEVICE;
        } else if (!device.optBoolean("p2p")) {
            return ERROR_NOT_REACHABLE;
        } else if (withCredentials && !(entry.optString("User").equals(device.optString("user"))
                && entry.optString("Pwd").equals(device.optString("password")))) {
            return ERROR_BAD_CREDENTIALS;
        }
        return 0;
    }

    private synchronized int loginError(String deviceId, int error) {
        loginErrors.put(deviceId, error);
        return error;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
