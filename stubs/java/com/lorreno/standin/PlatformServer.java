// A stand-in for the vendor's cloud platform (its JSON-over-HTTP open API), not part of the SDK.
package com.lorreno.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * The platform on 127.0.0.1 at a free port. It answers POST /openapi/<method> with the body
 * {"id":"..","params":{..}} from DeviceTable and the params, always with HTTP 200 and
 * {"result":{"code":"0","msg":"success","data":{..}}} or {"result":{"code":"..","msg":".."}}.
 * Stream addresses it gives out point at 127.0.0.1 and carry the device id as a path segment, so
 * DeviceTable.deviceOfUrl finds the device again.
 */
public final class PlatformServer {

    private static HttpServer server;
    private static int port;
    private static final List<String> methods = new ArrayList<>();
    private static final List<String> eventLogs = new ArrayList<>();
    private static final Map<String, String> rtspTokens = new HashMap<>();

    private PlatformServer() {
    }

    /**
     * Starts the server once per JVM and returns its base URL "http://127.0.0.1:<port>".
     */
    public static synchronized String start() {
        if (server == null) {
            try {
                HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                created.createContext("/", PlatformServer::handle);
                created.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "PlatformServer");
                    t.setDaemon(true);
                    return t;
                }));
                // Started from a daemon thread, so its dispatcher thread is a daemon too and does
                // not keep the JVM alive.
                Thread starter = new Thread(created::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                port = created.getAddress().getPort();
                server = created;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException("cannot start the platform stand-in", e);
            }
        }
        return "http://127.0.0.1:" + port;
    }

    /**
     * Names of the methods received, in order.
     */
    public static List<String> methods() {
        synchronized (methods) {
            return new ArrayList<>(methods);
        }
    }

    /**
     * The content of each clientEventLogReport received, in order.
     */
    public static List<String> eventLogs() {
        synchronized (eventLogs) {
            return new ArrayList<>(eventLogs);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = readAll(exchange.getRequestBody());
            if (!"POST".equals(exchange.getRequestMethod()) || !path.startsWith("/openapi/")) {
                System.out.println("[PlatformServer] " + exchange.getRequestMethod() + " " + path + ": not an API call");
                send(exchange, 404, "{\"result\":{\"code\":\"OP1404\",\"msg\":\"not found\"}}");
                return;
            }
            String method = path.substring("/openapi/".length());
            JSONObject params;
            try {
                params = new JSONObject(body).optJSONObject("params");
            } catch (JSONException e) {
                params = null;
            }
            if (params == null) {
                params = new JSONObject();
            }
            System.out.println("[PlatformServer] " + exchange.getRequestMethod() + " " + method + " " + params);
            synchronized (methods) {
                methods.add(method);
            }
            reply = answer(method, params).toString();
        } catch (JSONException e) {
            reply = "{\"result\":{\"code\":\"OP1000\",\"msg\":\"" + e.getMessage().replace("\"", "'") + "\"}}";
        }
        send(exchange, 200, reply);
    }

    private static JSONObject answer(String method, JSONObject params) throws JSONException {
        if (!DeviceTable.knowsToken(params.optString("token"))) {
            return error("OP1012", "token is invalid");
        }
        String deviceId = params.optString("deviceId");
        JSONObject device = DeviceTable.device(deviceId);
        JSONObject data = new JSONObject();
        switch (method) {
            case "getServerConfig": {
                JSONObject p2p = new JSONObject().put("type", "p2p").put("host", "127.0.0.1").put("port", String.valueOf(port));
                data.put("servers", new JSONArray().put(p2p));
                data.put("p2pRelay", false);
                data.put("p2pAuthId", String.format("%08x", params.optString("token").hashCode()));
                return ok(data);
            }
            case "deviceInfo": {
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                data.put("ability", device.optString("ability"));
                data.put("encryptMode", device.optInt("encryptMode"));
                data.put("platForm", device.optInt("platform"));
                data.put("devLoginName", device.optString("user"));
                data.put("devLoginPassword", device.optString("password"));
                data.put("rtspPort", device.optInt("rtspPort"));
                data.put("httpPort", device.optInt("httpPort"));
                data.put("port", device.optInt("port"));
                data.put("deviceCatalog", device.optString("catalog"));
                String appendUrl = params.optString("appendUrl");
                if (!appendUrl.isEmpty()) {
                    data.put("streamInfo", streamInfo(deviceId, appendUrl));
                }
                return ok(data);
            }
            case "transferStream": {
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                String appendUrl = params.optString("appendUrl");
                boolean privateProtocol = appendUrl.contains("/RTSV1") || appendUrl.contains("/PBSV1");
                String url = (privateProtocol ? "" : "rtsp://") + "127.0.0.1:" + port + "/" + deviceId + appendUrl;
                if (params.optBoolean("ahEncrypt")) {
                    url += (url.contains("?") ? "&" : "?") + "ahEncrypt=1";
                }
                return ok(data.put("url", url));
            }
            case "getRtspUrl": {
                if (deviceId.isEmpty()) {
                    synchronized (rtspTokens) {
                        String owner = rtspTokens.get(params.optString("rtspToken"));
                        deviceId = owner == null ? "" : owner;
                    }
                    device = DeviceTable.device(deviceId);
                }
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                String type = params.optString("type");
                boolean privateProtocol = type.equals("RTSV1") || type.equals("PBSV1");
                String url = (privateProtocol ? "" : "rtsp://") + "127.0.0.1:" + port + "/" + deviceId + "/"
                        + params.optString("requestType") + "/" + params.optString("channelId") + "/"
                        + params.optString("streamId");
                String query = (params.optString("recordId").isEmpty() ? "" : "&recordId=" + params.optString("recordId"))
                        + (params.optString("startTime").isEmpty() ? ""
                        : "&starttime=" + params.optString("startTime") + "&endtime=" + params.optString("endTime"))
                        + (params.optString("encrypt").isEmpty() ? "" : "&encrypt=" + params.optString("encrypt"));
                if (!query.isEmpty()) {
                    url += "?" + query.substring(1);
                }
                return ok(data.put("url", url));
            }
            case "verifyPasswordInner": {
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                if (!params.optString("password").equals(device.optString("password"))) {
                    return error("DV1042", "device password is wrong");
                }
                return ok(null);
            }
            case "getEncryptDetailInner": {
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                return ok(data.put("strategyStatus", device.optInt("ahStrategy")));
            }
            case "generateRecordUrlById": {
                if (device == null) {
                    return error("DV1002", "device does not exist");
                }
                String regionId = params.optString("recordRegionId");
                JSONArray records = device.optJSONArray("cloudRecords");
                for (int i = 0; records != null && i < records.length(); i++) {
                    if (regionId.equals(records.optJSONObject(i).optString("regionId"))) {
                        return ok(data.put("url", "http://127.0.0.1:" + port + "/cloud/" + deviceId + "/" + regionId + ".m3u8"));
                    }
                }
                return error("RC1002", "cloud record does not exist");
            }
            case "queryCloudRecordDomain": {
                data.put("host", "127.0.0.1");
                data.put("port", String.valueOf(port));
                data.put("encryptPort", String.valueOf(port));
                data.put("openapiUrl", "http://127.0.0.1:" + port);
                return ok(data);
            }
            case "clientEventLogReport": {
                synchronized (eventLogs) {
                    eventLogs.add(params.optString("content"));
                }
                return ok(null);
            }
            case "getAlarmServerConfig": {
                JSONObject alarm = new JSONObject().put("host", "127.0.0.1").put("port", String.valueOf(port)).put("type", "alarm");
                return ok(data.put("servers", new JSONArray().put(alarm)));
            }
            default:
                return error("OP1009", "unknown method " + method);
        }
    }

    /**
     * Stream info for an optimized route: "/real/<channel>/<stream>", "/talk", "/playback/<file>"
     * or "/playback/<channel>/<start>-<end>"; a recording is named as the SDK's own stream info
     * names it.
     */
    private static JSONObject streamInfo(String deviceId, String appendUrl) throws JSONException {
        String rtspToken = UUID.randomUUID().toString().replace("-", "");
        synchronized (rtspTokens) {
            rtspTokens.put(rtspToken, deviceId);
        }
        String[] parts = appendUrl.split("/");
        String requestType = parts.length > 1 ? parts[1] : "";
        boolean real = requestType.equals("real") && parts.length >= 4;
        boolean byTime = requestType.equals("playback") && parts.length >= 4;
        boolean byFile = requestType.equals("playback") && parts.length == 3;
        JSONObject info = new JSONObject();
        info.put("rtspToken", rtspToken);
        info.put("requestType", byTime ? "playbackByTime" : byFile ? "playbackByRecordId" : requestType);
        info.put("channelId", real || byTime ? parts[2] : "0");
        if (byTime) {
            String[] times = parts[3].split("-", 2);
            info.put("startTime", times[0]).put("endTime", times.length > 1 ? times[1] : times[0]);
        } else if (byFile) {
            info.put("recordId", parts[2]);
        }
        info.put("streamId", real ? parts[3] : "0");
        info.put("streamEntryAddr", "http://127.0.0.1:" + port);
        return info;
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        JSONObject result = new JSONObject().put("code", "0").put("msg", "success");
        if (data != null) {
            result.put("data", data);
        }
        return new JSONObject().put("result", result);
    }

    private static JSONObject error(String code, String msg) throws JSONException {
        return new JSONObject().put("result", new JSONObject().put("code", code).put("msg", msg));
    }

    private static void send(HttpExchange exchange, int status, String reply) throws IOException {
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
