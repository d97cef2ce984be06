package com.lorreno.common.download;

import com.lorreno.standin.Cipher;
import com.lorreno.standin.DeviceTable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Stand-in for the native downloader. A download finds its device and recording in the device
 * table, checks the key, and writes the recording's "size" bytes to the file in 1024-byte chunks,
 * reporting through the DownloadListener: "1" started, the bytes so far, "2" finished; "-1" for an
 * unknown device or recording, "7" (device record) or "11" (cloud record) for a refused key.
 */
public class DownloadManager {

    private static final int CHUNK = 1024;
    private static final Map<Integer, AtomicBoolean> running = new ConcurrentHashMap<>();
    private static volatile DownloadListener listener;

    public static void setListener(DownloadListener downloadListener) {
        listener = downloadListener;
    }

    /**
     * A recording on the device; the record is named by the url path after "/playback/".
     */
    public static void startDownloadLocal(int index, String filePath, String url, String userName, String password,
                                          String deviceId, int encryptMode, String psk, int offsetTime,
                                          int reserved, boolean reserved2, float speed) {
        DeviceTable.note("download " + index + " " + url + " " + psk);
        start(index, filePath, url, deviceId, encryptMode, psk, 0);
    }

    /**
     * A cloud recording; the record is the device's cloud record whose "regionId" is in the url.
     */
    public static void startDownload(int index, String filePath, String url, String davUrl, int reserved,
                                     int encryptMode, String key, int reserved2, int mediaType, String reserved3,
                                     String reserved4, String deviceId, String userName, String password) {
        DeviceTable.note("download " + index + " " + url + " " + key + " " + davUrl);
        start(index, filePath, url, deviceId, encryptMode, key, 1);
    }

    /**
     * Stops the transfer of that index, without a callback.
     */
    public static void stopDownload(int index) {
        AtomicBoolean flag = running.remove(index);
        if (flag != null) {
            flag.set(false);
        }
    }

    private static void start(int index, String filePath, String url, String deviceId, int encryptMode, String key,
                              int type) {
        AtomicBoolean flag = new AtomicBoolean(true);
        AtomicBoolean previous = running.put(index, flag);
        if (previous != null) {
            previous.set(false);
        }
        new Thread(() -> transfer(index, filePath, url, deviceId, encryptMode, key, type, flag),
                "DownloadManager-" + index).start();
    }

    private static void transfer(int index, String filePath, String url, String deviceId, int encryptMode,
                                 String key, int type, AtomicBoolean flag) {
        String id = DeviceTable.deviceOfUrl(url);
        JSONObject device = DeviceTable.device(id != null ? id : deviceId);
        JSONObject record = device == null ? null : type == 0 ? localRecord(device, url) : cloudRecord(device, url);
        if (record == null) {
            finish(index, "-1", type, flag);
            return;
        }
        if (encryptMode != 0 && Cipher.refusesKey(device, key)) {
            finish(index, type == 0 ? "7" : "11", type, flag);
            return;
        }
        state(index, "1", type, flag);
        int size = record.optInt("size");
        // The file is filled with the record's name repeated as a pattern, not with media. The
        // native downloader writes the recording it fetched from the url.
        byte[] pattern = (record.optString("file", record.optString("regionId")) + " ").getBytes(StandardCharsets.UTF_8);
        int total = 0;
        try (OutputStream out = new FileOutputStream(filePath)) {
            while (total < size && flag.get()) {
                int n = Math.min(CHUNK, size - total);
                byte[] chunk = new byte[n];
                for (int i = 0; i < n; i++) {
                    chunk[i] = pattern[(total + i) % pattern.length];
                }
                out.write(chunk);
                total += n;
                DownloadListener l = listener;
                if (l != null && flag.get()) {
                    l.onDownloadReceiveData(index, total);
                }
                Thread.sleep(10);
            }
        } catch (IOException e) {
            finish(index, "-1", type, flag);
            return;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
        }
        finish(index, "2", type, flag);
    }

    /**
     * The table record whose "file" ends the path after "/playback/" (query and the "/encrypt",
     * "/TCM" suffixes taken off).
     */
    private static JSONObject localRecord(JSONObject device, String url) {
        int at = url == null ? -1 : url.indexOf("/playback/");
        if (at < 0) {
            return null;
        }
        String path = url.substring(at + "/playback/".length());
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        if (path.endsWith("/TCM")) {
            path = path.substring(0, path.length() - "/TCM".length());
        }
        if (path.endsWith("/encrypt")) {
            path = path.substring(0, path.length() - "/encrypt".length());
        }
        JSONArray records = device.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            String file = records.optJSONObject(i).optString("file");
            if (!file.isEmpty() && (path.equals(file) || path.endsWith("/" + file))) {
                return records.optJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject cloudRecord(JSONObject device, String url) {
        JSONArray records = device.optJSONArray("cloudRecords");
        for (int i = 0; url != null && records != null && i < records.length(); i++) {
            String regionId = records.optJSONObject(i).optString("regionId");
            if (!regionId.isEmpty() && url.contains(regionId)) {
                return records.optJSONObject(i);
            }
        }
        return null;
    }

    private static void state(int index, String code, int type, AtomicBoolean flag) {
        DownloadListener l = listener;
        if (l != null && flag.get()) {
            l.onDownloadState(index, code, type);
        }
    }

    /**
     * The last state of a transfer; a stopped one reports nothing.
     */
    private static void finish(int index, String code, int type, AtomicBoolean flag) {
        state(index, code, type, flag);
        running.remove(index, flag);
    }
}
