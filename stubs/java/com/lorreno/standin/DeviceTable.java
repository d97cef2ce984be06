package com.lorreno.standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in helper, not part of the SDK: the one table of devices that every stand-in in stubs/
 * (platform, player, P2P, talk, download, crypto, SoftAP, device SDK) answers from, and the local
 * ports and device-SDK sessions the P2P stand-in has opened to them.
 *
 * The table is a JSON file that a test, the example or a run names through load():
 * <pre>
 * {"tokens": ["T1"],
 *  "devices": [{"id": "DEV1", "user": "admin", "password": "pwd", "ability": "HSEncrypt,RTSV1",
 *               "platform": 3, "encryptMode": 1, "port": 37777, "rtspPort": 554, "httpPort": 80,
 *               "catalog": "IPC", "ip": "192.168.1.20", "mac": "3c:ef:8c:00:00:01", "initStatus": 1,
 *               "p2p": true, "ahStrategy": 0, "keyErrors": 0, "p2pStreamFails": false,
 *               "records": [{"file": "f1.dav", "channel": 0, "start": "2026-12-01 10:00:00",
 *                            "end": "2026-12-01 10:05:00", "size": 2048}],
 *               "cloudRecords": [{"regionId": "R1", "channel": 0, "type": 1, "size": 4096}]}]}
 * </pre>
 * "keyErrors" is how many times the device still refuses its stream key (a key it has just
 * renewed); "p2pStreamFails" makes its P2P streams fail. A device without "ip" is not on the LAN.
 */
public final class DeviceTable {

    private static JSONObject table = new JSONObject();
    private static final Map<Integer, String> portDevices = new HashMap<>();
    private static final Map<String, Integer> devicePorts = new HashMap<>();
    private static final Map<Long, String> sessionDevices = new HashMap<>();
    private static final List<String> notes = new ArrayList<>();
    private static int nextPort = 20000;
    private static long nextSession = 1;

    private DeviceTable() {
    }

    /**
     * Reads the table from a file, replacing the one in use with all its opened ports and sessions.
     */
    public static synchronized void load(String path) {
        try {
            table = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalArgumentException("cannot read device table " + path, e);
        }
        portDevices.clear();
        devicePorts.clear();
        sessionDevices.clear();
        notes.clear();
    }

    public static synchronized boolean knowsToken(String token) {
        JSONArray tokens = table.optJSONArray("tokens");
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            if (tokens.optString(i).equals(token)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device with that id, or null. The object is the table's own: a stand-in that changes a
     * device (a new password, a key error used up) changes it for all the others.
     */
    public static synchronized JSONObject device(String id) {
        for (JSONObject device : devices()) {
            if (device.optString("id").equals(id)) {
                return device;
            }
        }
        return null;
    }

    public static synchronized List<JSONObject> devices() {
        List<JSONObject> list = new ArrayList<>();
        JSONArray devices = table.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            list.add(devices.optJSONObject(i));
        }
        return list;
    }

    /**
     * The local port that forwards to the device, the same one for each call.
     */
    public static synchronized int openPort(String deviceId) {
        Integer port = devicePorts.get(deviceId);
        if (port == null) {
            port = nextPort++;
            devicePorts.put(deviceId, port);
            portDevices.put(port, deviceId);
        }
        return port;
    }

    public static synchronized String deviceOfPort(int port) {
        return portDevices.get(port);
    }

    /**
     * A new device-SDK session handle for the device.
     */
    public static synchronized long openSession(String deviceId) {
        long session = nextSession++;
        sessionDevices.put(session, deviceId);
        return session;
    }

    /**
     * Ends a device-SDK session; the device it was with, or null when there was none.
     */
    public static synchronized String closeSession(long session) {
        return sessionDevices.remove(session);
    }

    public static synchronized String deviceOfSession(long session) {
        return sessionDevices.get(session);
    }

    /**
     * The device a stream address leads to: one whose id is a segment of the path, or the device
     * behind a local port that openPort gave out. Null when neither.
     */
    public static synchronized String deviceOfUrl(String url) {
        if (url == null) {
            return null;
        }
        for (JSONObject device : devices()) {
            String id = device.optString("id");
            if (url.contains("/" + id + "/") || url.contains("/" + id + "?") || url.endsWith("/" + id)) {
                return id;
            }
        }
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("127\\.0\\.0\\.1:(\\d+)").matcher(url);
        return m.find() ? portDevices.get(Integer.parseInt(m.group(1))) : null;
    }

    /**
     * Notes what a stand-in was asked to do ("play {params}", "audio on", "talk {params}",
     * "download {index} {url} {key}", "ptz deviceId/channel/cmd/start"), for tests to read.
     */
    public static synchronized void note(String what) {
        notes.add(what);
    }

    /**
     * The notes since the table was loaded, oldest first.
     */
    public static synchronized List<String> notes() {
        return new ArrayList<>(notes);
    }
}
