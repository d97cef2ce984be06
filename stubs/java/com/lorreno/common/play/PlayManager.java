package com.lorreno.common.play;

import android.view.Surface;

import com.lorreno.standin.Cipher;
import com.lorreno.standin.DeviceTable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native player and renderer behind PlayWindow. Each handle keeps its stream
 * parameters, listener and play state; a stream "plays" when the device table has its device,
 * the device takes its key and, for a device recording, the device's "records" hold it. Results go
 * to the handle's IPlayListener, tagged with the params' context.
 */
public class PlayManager {

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();
    private static final Pattern LOCAL_PORT = Pattern.compile("127\\.0\\.0\\.1:(\\d+)");
    /** A recording's time span in an address: the P2P query, or "/playback/<channel>/<start>-<end>". */
    private static final Pattern SPAN = Pattern.compile("starttime=([^&]+)&endtime=([^&]+)|/playback/\\d+/(\\w+)-(\\w+)");
    /** A recording's file in an address: the platform's record id, its path, or the P2P RTSP form. */
    private static final Pattern FILE = Pattern.compile("recordId=([^&]+)|/playback(?:\\.xav)?/([^/?&]+)|127\\.0\\.0\\.1:\\d+/([^/?&]+)&encrypt=");

    private static class Player {
        volatile JSONObject params = new JSONObject();
        volatile IPlayListener listener;
        volatile int status;
        volatile long curTime;
        volatile float speed = 1.0f;
        volatile float scale = 1.0f;
        volatile float translateX;
        volatile float translateY;
        volatile boolean audio;
        volatile OutputStream record;
        volatile String recordPath;
        volatile int streamCallback;
        volatile boolean render = true;
        volatile Surface surface;
        volatile int netWaitTime;
        volatile boolean streamPlayed;
        /** A stream was handed over (createPlayer) and not stopped: it takes the audio switch. */
        volatile boolean opened;
        volatile boolean zooming;
        volatile float zoomBase;
        volatile boolean translating;
        volatile long cleanScreenColor;
    }

    public static long createObject() {
        long handle = nextHandle.getAndIncrement();
        players.put(handle, new Player());
        return handle;
    }

    public static void destroyObject(long handle) {
        Player p = players.remove(handle);
        if (p != null) {
            synchronized (p) {
                closeRecord(p);
            }
        }
    }

    public static void setPlayerListener(IPlayListener listener, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.listener = listener;
        }
    }

    /**
     * Takes the parameters of the next stream; the stream before it, if any, ends.
     */
    public static void createPlayer(String paramsJson, long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return;
        }
        JSONObject params;
        try {
            params = new JSONObject(paramsJson);
        } catch (JSONException e) {
            params = new JSONObject();
        }
        synchronized (p) {
            p.params = params;
            p.opened = true;
            p.status = 0;
            p.streamPlayed = false;
            p.audio = false;
            p.speed = (float) params.optDouble("speed", 1.0);
            p.curTime = params.optLong("startTime", params.optLong("offsetTime", 0));
        }
    }

    public static int play(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : start(p);
    }

    public static void playAsync(long handle) {
        final Player p = players.get(handle);
        if (p != null) {
            new Thread(() -> start(p), "PlayManager-play-" + handle).start();
        }
    }

    private static int start(Player p) {
        JSONObject params = p.params;
        DeviceTable.note("play " + params);
        String ctx = params.optString("context");
        byte[] data;
        String filePath = text(params, "filePath");
        if (filePath != null) {
            File file = new File(filePath);
            if (!file.isFile()) {
                p.opened = false;
                if (p.listener != null) {
                    p.listener.onBadFile(ctx);
                }
                return -1;
            }
            data = head(file);
        } else {
            String url = text(params, "url");
            int type = params.has("slicePrefix") ? 1
                    : params.has("sessionId") || (url != null && url.startsWith("rtsp://")) ? 0 : 5;
            String deviceId = params.has("sessionId") ? DeviceTable.deviceOfSession(params.optLong("sessionId"))
                    : DeviceTable.deviceOfUrl(url);
            if (deviceId == null) {
                deviceId = text(params, "deviceId");
            }
            JSONObject device = deviceId == null ? null : DeviceTable.device(deviceId);
            String code = null;
            if (device == null) {
                code = "1";
            } else if (params.optInt("encryptMode") != 0 && Cipher.refusesKey(device, text(params, "psk"))) {
                code = type == 0 ? "7" : type == 1 ? "11" : "1000005";
            } else if (url != null && device.optBoolean("p2pStreamFails") && onLocalPort(url)) {
                code = "3";
            } else if (lacksRecord(device, params, url == null ? "" : url)) {
                code = "1";
            }
            if (code != null) {
                p.opened = false;
                if (p.listener != null) {
                    p.listener.onPlayerResult(ctx, code, type);
                }
                return -1;
            }
            data = ("stream of " + deviceId).getBytes(StandardCharsets.UTF_8);
        }
        int streamCallback;
        synchronized (p) {
            p.status = 1;
            p.streamPlayed = true;
            streamCallback = p.streamCallback;
        }
        if (p.listener != null) {
            p.listener.onPlayBegan(ctx);
            if (streamCallback != 0) {
                p.listener.onStreamCallback(ctx, data, data.length);
            }
        }
        return 0;
    }

    public static int stop(long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            p.opened = false;
            if (p.status == 0) {
                return -1;
            }
            p.status = 0;
            p.audio = false;
            return 0;
        }
    }

    public static void stopAsync(long handle) {
        stop(handle);
    }

    public static void stopAsyncEx(boolean canCallBack, long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return;
        }
        stop(handle);
        if (canCallBack && p.listener != null) {
            p.listener.onPlayFinished(p.params.optString("context"));
        }
    }

    public static int pause(long handle) {
        return switchStatus(handle, 1, 2);
    }

    public static void pauseAsync(long handle) {
        pause(handle);
    }

    public static int resume(long handle) {
        return switchStatus(handle, 2, 1);
    }

    public static void resumeAsync(long handle) {
        resume(handle);
    }

    private static int switchStatus(long handle, int from, int to) {
        Player p = players.get(handle);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.status != from) {
                return -1;
            }
            p.status = to;
            return 0;
        }
    }

    public static int seek(long position, long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.status == 0) {
                return -1;
            }
            p.curTime = position;
            return 0;
        }
    }

    public static void seekAsync(long position, long handle) {
        seek(position, handle);
    }

    public static long getCurTime(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : p.curTime;
    }

    public static void setPlaySpeed(float speed, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.speed = speed;
        }
    }

    public static float getPlaySpeed(long handle) {
        Player p = players.get(handle);
        return p == null ? -1.0f : p.speed;
    }

    public static int playAudio(long handle) {
        return setAudio(handle, true);
    }

    public static int stopAudio(long handle) {
        return setAudio(handle, false);
    }

    private static int setAudio(long handle, boolean on) {
        Player p = players.get(handle);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            // An asynchronous start may not have begun yet: the switch applies to the stream.
            if (p.status == 0 && !p.opened) {
                return -1;
            }
            p.audio = on;
            DeviceTable.note(on ? "audio on" : "audio off");
            return 0;
        }
    }

    public static int getPlayerStatus(long handle) {
        Player p = players.get(handle);
        return p == null ? -1 : p.status;
    }

    public static boolean isStreamPlayed(long handle) {
        Player p = players.get(handle);
        return p != null && p.streamPlayed;
    }

    /**
     * Writes a 2x2 24-bit BMP of the current picture.
     */
    public static int snapPic(String path, long handle) {
        Player p = players.get(handle);
        if (p == null || p.status == 0 || path == null) {
            return -1;
        }
        ByteBuffer bmp = ByteBuffer.allocate(70).order(ByteOrder.LITTLE_ENDIAN);
        bmp.put((byte) 'B').put((byte) 'M').putInt(70).putInt(0).putInt(54);
        bmp.putInt(40).putInt(2).putInt(2).putShort((short) 1).putShort((short) 24)
                .putInt(0).putInt(16).putInt(2835).putInt(2835).putInt(0).putInt(0);
        byte shade = (byte) (p.curTime & 0xff);
        for (int row = 0; row < 2; row++) {
            bmp.put(shade).put((byte) 0x40).put((byte) 0x80).put((byte) 0xc0).put((byte) 0x40).put(shade);
            bmp.putShort((short) 0);
        }
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(bmp.array());
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    public static int startRecord(String path, int format, long reserved, long handle) {
        Player p = players.get(handle);
        if (p == null || path == null) {
            return -1;
        }
        synchronized (p) {
            if (p.status != 1 || p.record != null) {
                return -1;
            }
            try {
                p.record = new FileOutputStream(path);
                p.record.write(p.params.toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                closeRecord(p);
                return -1;
            }
            p.recordPath = path;
            return 0;
        }
    }

    public static int stopRecord(long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return -1;
        }
        synchronized (p) {
            if (p.record == null) {
                return -1;
            }
            closeRecord(p);
        }
        if (p.listener != null) {
            p.listener.onRecordStop(p.params.optString("context"), 0);
        }
        return 0;
    }

    public static boolean isRecording(long handle) {
        Player p = players.get(handle);
        return p != null && p.record != null;
    }

    public static void scale(int scale, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.scale = scale;
        }
    }

    public static float getScale(long handle) {
        Player p = players.get(handle);
        return p == null ? -1.0f : p.scale;
    }

    public static void translate(float x, float y, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.translateX = x;
                p.translateY = y;
            }
        }
    }

    public static float getTranslateX(long handle) {
        Player p = players.get(handle);
        return p == null ? -1.0f : p.translateX;
    }

    public static float getTranslateY(long handle) {
        Player p = players.get(handle);
        return p == null ? -1.0f : p.translateY;
    }

    public static void setIdentity(long handle) {
        Player p = players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.scale = 1.0f;
                p.translateX = 0;
                p.translateY = 0;
            }
        }
    }

    public static void doEZoomBegin(long handle) {
        Player p = players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.zooming = true;
                p.zoomBase = p.scale;
            }
        }
    }

    /**
     * The factor applies to the scale the zoom began at, or to the current scale outside a zoom.
     */
    public static void doEZooming(float factor, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.scale = (p.zooming ? p.zoomBase : p.scale) * factor;
            }
        }
    }

    public static void doEZoomEnd(long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.zooming = false;
        }
    }

    /**
     * A picture can only be moved while it is enlarged.
     */
    public static boolean doTranslateBegin(long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            p.translating = p.scale > 1;
            return p.translating;
        }
    }

    public static void doTranslating(float dx, float dy, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            synchronized (p) {
                p.translateX += dx;
                p.translateY += dy;
            }
        }
    }

    public static boolean doTranslateEnd(long handle) {
        Player p = players.get(handle);
        if (p == null) {
            return false;
        }
        synchronized (p) {
            boolean wasTranslating = p.translating;
            p.translating = false;
            return wasTranslating;
        }
    }

    public static void setNetWaitTime(int time, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.netWaitTime = time;
        }
    }

    public static void setStreamCallback(int callback, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.streamCallback = callback;
        }
    }

    public static void setCleanScreenColor(int r, int g, int b, int a, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.cleanScreenColor = ((long) (a & 0xff) << 24) | ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
        }
    }

    public static void setSurfaceView(Surface surface, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.surface = surface;
        }
    }

    public static void refreshPlayView(long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.render = p.surface != null;
        }
    }

    public static void renderVideo(boolean render, long handle) {
        Player p = players.get(handle);
        if (p != null) {
            p.render = render;
        }
    }

    public static int playNextFrame(long handle) {
        Player p = players.get(handle);
        return p == null || p.status == 0 ? -1 : 0;
    }

    public static int playContinuousFrame(long handle) {
        Player p = players.get(handle);
        return p == null || p.status == 0 ? -1 : 0;
    }

    private static void closeRecord(Player p) {
        if (p.record != null) {
            try {
                p.record.close();
            } catch (IOException ignored) {
                // the file keeps what was written
            }
            p.record = null;
            p.recordPath = null;
        }
    }

    private static boolean onLocalPort(String url) {
        Matcher m = LOCAL_PORT.matcher(url);
        return m.find() && DeviceTable.deviceOfPort(Integer.parseInt(m.group(1))) != null;
    }

    /**
     * A device recording the device's "records" lack: a file they don't hold, or a time span that
     * overlaps none of them. Any other stream lacks nothing.
     */
    private static boolean lacksRecord(JSONObject device, JSONObject params, String url) {
        String file = null;
        String from;
        String to;
        Matcher span = SPAN.matcher(url);
        Matcher name = FILE.matcher(url);
        if (params.has("sessionId") && params.has("startTime")) {
            from = time(params.optString("startTime"));
            to = time(params.optString("endTime"));
        } else if (span.find()) {
            from = time(span.group(1) != null ? span.group(1) : span.group(3));
            to = time(span.group(1) != null ? span.group(2) : span.group(4));
        } else if (name.find()) {
            file = name.group(1) != null ? name.group(1) : name.group(2) != null ? name.group(2) : name.group(3);
            from = to = null;
        } else {
            return false;
        }
        JSONArray records = device.optJSONArray("records");
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (file != null ? file.equals(record.optString("file"))
                    : record.optString("end").compareTo(from) >= 0 && record.optString("start").compareTo(to) <= 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A time as the table writes it ("yyyy-MM-dd HH:mm:ss", local time), from UTC seconds or from
     * "yyyy_MM_dd_HH_mm_ss".
     */
    private static String time(String value) {
        return value.matches("\\d+")
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(Long.parseLong(value) * 1000))
                : value.replaceFirst("(\\d{4})_(\\d\\d)_(\\d\\d)_(\\d\\d)_(\\d\\d)_(\\d\\d)", "$1-$2-$3 $4:$5:$6");
    }

    /**
     * The first bytes of a file, as the stream callback's data.
     */
    private static byte[] head(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            byte[] buffer = new byte[256];
            int n = Math.max(in.read(buffer), 0);
            byte[] data = new byte[n];
            System.arraycopy(buffer, 0, data, 0, n);
            return data;
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /**
     * A string value of the params, null when missing or JSON null.
     */
    private static String text(JSONObject params, String name) {
        return params.isNull(name) ? null : params.optString(name);
    }
}
