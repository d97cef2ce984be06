package com.company.NetSDK;

import com.lorreno.standin.DeviceTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Stand-in for the vendor device SDK: LAN search, account initialisation, login, user password
 * change, PTZ and record queries, all answered from the device table (DeviceTable). Sessions are
 * the handles DeviceTable.openSession gave out. A failed call leaves its cause in GetLastError.
 */
public class INetSDK {

    private static final int ERROR_UNKNOWN_MAC = 1;
    private static final int ERROR_IP_MISMATCH = 2;
    private static final int ERROR_NO_DEVICE_AT_ADDRESS = 3;
    private static final int ERROR_LOGIN_REFUSED = 4;
    private static final int ERROR_DEAD_SESSION = 5;
    private static final int ERROR_WRONG_USER = 6;
    private static final int ERROR_UNSUPPORTED = 7;
    private static final int ERROR_DEAD_SEARCH = 8;
    private static final int ERROR_BAD_INPUT = 9;
    private static final int ERROR_NO_SUBSCRIPTION = 10;

    private static final int OPERATE_MODIFY_PASSWORD = 6;
    private static final int INITIALISED = 2;

    private static final Set<Long> searches = new HashSet<>();
    private static long nextSearch = 1;
    private static volatile int lastError;

    public static int GetLastError() {
        return lastError;
    }

    /**
     * Reports every device of the table that has an "ip" through the callback, then returns the
     * search handle.
     */
    public static long StartSearchDevices(CB_fSearchDevicesCB callback) {
        if (callback == null) {
            fail(ERROR_BAD_INPUT);
            return 0;
        }
        long handle;
        synchronized (INetSDK.class) {
            handle = nextSearch++;
            searches.add(handle);
        }
        // Every device is reported synchronously on the caller's thread, all before the handle is
        // returned, so StopSearchDevices can never cut a search short. The real SDK answers a LAN
        // search asynchronously, from its own thread, as devices reply.
        for (JSONObject device : DeviceTable.devices()) {
            if (device.optString("ip").isEmpty()) {
                continue;
            }
            DEVICE_NET_INFO_EX info = new DEVICE_NET_INFO_EX();
            copy(device.optString("id"), info.szSerialNo);
            copy(device.optString("ip"), info.szIP);
            copy(device.optString("mac"), info.szMac);
            info.nPort = device.optInt("port");
            info.byInitStatus = (byte) device.optInt("initStatus");
            callback.invoke(info);
        }
        return handle;
    }

    public static boolean StopSearchDevices(long handle) {
        synchronized (INetSDK.class) {
            if (searches.remove(handle)) {
                return true;
            }
        }
        return fail(ERROR_DEAD_SEARCH);
    }

    /**
     * Sets the password of the device with that MAC and marks it initialised.
     */
    public static boolean InitDevAccount(NET_IN_INIT_DEVICE_ACCOUNT in, NET_OUT_INIT_DEVICE_ACCOUNT out, int timeout,
                                         String localIp) {
        // Here out, timeout and localIp are ignored, szUserName is never read, and the call
        // returns at once from the table. The real SDK sends the initialisation to the device over
        // the LAN.
        return initAccount(in, null);
    }

    /**
     * As InitDevAccount, for the device with that MAC at that IP.
     */
    public static boolean InitDevAccountByIP(NET_IN_INIT_DEVICE_ACCOUNT in, NET_OUT_INIT_DEVICE_ACCOUNT out,
                                             int timeout, String localIp, String ip) {
        return initAccount(in, ip == null ? "" : ip);
    }

    /**
     * A session with the LAN device at that address, 0 when none is there or the login is wrong.
     */
    public static long LoginEx2(String ip, int port, String user, String password, int spec, Object capability,
                                Object deviceInfo, Integer error) {
        // Here spec, capability and deviceInfo are ignored, so deviceInfo is never filled on a
        // successful login. The real SDK fills it with the device's information.
        for (JSONObject device : DeviceTable.devices()) {
            if (!device.optString("ip").isEmpty() && device.optString("ip").equals(ip)
                    && device.optInt("port") == port) {
                if (device.optString("user").equals(user) && device.optString("password").equals(password)) {
                    return DeviceTable.openSession(device.optString("id"));
                }
                fail(ERROR_LOGIN_REFUSED);
                return 0;
            }
        }
        fail(ERROR_NO_DEVICE_AT_ADDRESS);
        return 0;
    }

    /**
     * Ends the session; DeviceTable.notes gets "logout <device>".
     */
    public static boolean Logout(long handle) {
        String device = DeviceTable.closeSession(handle);
        if (device == null) {
            return fail(ERROR_DEAD_SESSION);
        }
        DeviceTable.note("logout " + device);
        return true;
    }

    /**
     * Type 6 changes the password of the session's device, when the old user and password are its
     * login.
     */
    public static boolean OperateUserInfoNew(long handle, int type, USER_INFO_NEW newUser, USER_INFO_NEW oldUser,
                                             int timeout) {
        JSONObject device = sessionDevice(handle);
        if (device == null) {
            return fail(ERROR_DEAD_SESSION);
        }
        if (type != OPERATE_MODIFY_PASSWORD || newUser == null || oldUser == null) {
            return fail(ERROR_UNSUPPORTED);
        }
        synchronized (DeviceTable.class) {
            if (!text(oldUser.name).equals(device.optString("user"))
                    || !text(oldUser.passWord).equals(device.optString("password"))) {
                return fail(ERROR_WRONG_USER);
            }
            put(device, "password", text(newUser.passWord));
        }
        return true;
    }

    /**
     * Sends a PTZ move (or its stop) to the session's device; DeviceTable.notes lists them.
     */
    public static boolean SDKPTZControl(long handle, int channel, int command, byte param1, byte param2,
                                        byte param3, boolean stop) {
        JSONObject device = sessionDevice(handle);
        if (device == null) {
            return fail(ERROR_DEAD_SESSION);
        }
        // Only a note is kept and param1 to param3 are not used, so nothing moves. The real SDK
        // sends the command to the camera.
        DeviceTable.note("ptz " + device.optString("id") + "/" + channel + "/" + command + "/" + (stop ? "stop" : "start"));
        return true;
    }

    /**
     * The device's recordings of that channel that overlap [start, end], by start time, written
     * into files; their number goes into count.
     */
    public static boolean QueryRecordFile(long handle, int channel, int fileType, NET_TIME start, NET_TIME end,
                                          String cardId, NET_RECORDFILE_INFO[] files, Integer count, int waitTime,
                                          boolean useCache) {
        JSONObject device = sessionDevice(handle);
        if (device == null) {
            return fail(ERROR_DEAD_SESSION);
        }
        if (start == null || end == null || files == null) {
            return fail(ERROR_BAD_INPUT);
        }
        String from = text(start);
        String to = text(end);
        List<JSONObject> found = new ArrayList<>();
        JSONArray records = device.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record.optInt("channel") == channel && record.optString("end").compareTo(from) >= 0
                    && record.optString("start").compareTo(to) <= 0) {
                found.add(record);
            }
        }
        found.sort((a, b) -> a.optString("start").compareTo(b.optString("start")));
        int n = Math.min(found.size(), files.length);
        for (int i = 0; i < n; i++) {
            JSONObject record = found.get(i);
            if (files[i] == null) {
                files[i] = new NET_RECORDFILE_INFO();
            }
            files[i].filename = record.optString("file").toCharArray();
            files[i].ch = record.optInt("channel");
            files[i].size = record.optInt("size");
            files[i].starttime = netTime(record.optString("start"));
            files[i].endtime = netTime(record.optString("end"));
        }
        if (count != null) {
            setValue(count, n);
        }
        return true;
    }

    /**
     * Sets a configuration of the session's device, kept on the device under the command's name
     * ("AlarmSubscribe"); "AlarmUnsubscribe" takes away the subscription with that "subscriberId".
     */
    public static boolean SetDevConfig(long handle, String command, String config, int waitTime) {
        JSONObject device = sessionDevice(handle);
        if (device == null) {
            return fail(ERROR_DEAD_SESSION);
        }
        JSONObject value;
        try {
            value = new JSONObject(config);
        } catch (JSONException | NullPointerException e) {
            return fail(ERROR_BAD_INPUT);
        }
        if (command == null || command.isEmpty()) {
            return fail(ERROR_BAD_INPUT);
        }
        synchronized (DeviceTable.class) {
            if (command.equals("AlarmUnsubscribe")) {
                JSONObject current = device.optJSONObject("AlarmSubscribe");
                if (current == null || !current.optString("subscriberId").equals(value.optString("subscriberId"))) {
                    return fail(ERROR_NO_SUBSCRIPTION);
                }
                device.remove("AlarmSubscribe");
            } else {
                put(device, command, value);
            }
        }
        return true;
    }

    private static boolean initAccount(NET_IN_INIT_DEVICE_ACCOUNT in, String ip) {
        if (in == null) {
            return fail(ERROR_BAD_INPUT);
        }
        String mac = text(in.szMac);
        for (JSONObject device : DeviceTable.devices()) {
            if (!mac.isEmpty() && device.optString("mac").equals(mac)) {
                if (ip != null && !device.optString("ip").equals(ip)) {
                    return fail(ERROR_IP_MISMATCH);
                }
                synchronized (DeviceTable.class) {
                    put(device, "password", text(in.szPwd));
                    put(device, "initStatus", INITIALISED);
                }
                return true;
            }
        }
        return fail(ERROR_UNKNOWN_MAC);
    }

    private static JSONObject sessionDevice(long handle) {
        String id = DeviceTable.deviceOfSession(handle);
        return id == null ? null : DeviceTable.device(id);
    }

    private static boolean fail(int error) {
        lastError = error;
        return false;
    }

    /**
     * Writes the integer into the boxed Integer the caller handed in (the SDK's out-parameter).
     * Needs --add-opens java.base/java.lang=ALL-UNNAMED.
     */
    private static void setValue(Integer box, int value) {
        try {
            Field field = Integer.class.getDeclaredField("value");
            field.setAccessible(true);
            field.setInt(box, value);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("cannot write the record count; run with "
                    + "--add-opens java.base/java.lang=ALL-UNNAMED", e);
        }
    }

    private static void copy(String text, byte[] to) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(bytes, 0, to, 0, Math.min(bytes.length, to.length));
    }

    private static void put(JSONObject device, String name, Object value) {
        try {
            device.put(name, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The bytes up to the first 0.
     */
    private static String text(byte[] bytes) {
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) {
            n++;
        }
        return new String(bytes, 0, n, StandardCharsets.UTF_8);
    }

    /**
     * The chars up to the first '\0'.
     */
    private static String text(char[] chars) {
        int n = 0;
        while (n < chars.length && chars[n] != '\0') {
            n++;
        }
        return new String(chars, 0, n);
    }

    private static String text(NET_TIME t) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
                t.dwYear, t.dwMonth, t.dwDay, t.dwHour, t.dwMinute, t.dwSecond);
    }

    /**
     * From "yyyy-MM-dd HH:mm:ss".
     */
    private static NET_TIME netTime(String text) {
        NET_TIME t = new NET_TIME();
        t.dwYear = Integer.parseInt(text.substring(0, 4));
        t.dwMonth = Integer.parseInt(text.substring(5, 7));
        t.dwDay = Integer.parseInt(text.substring(8, 10));
        t.dwHour = Integer.parseInt(text.substring(11, 13));
        t.dwMinute = Integer.parseInt(text.substring(14, 16));
        t.dwSecond = Integer.parseInt(text.substring(17, 19));
        return t;
    }
}
