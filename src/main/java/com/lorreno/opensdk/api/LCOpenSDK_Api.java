/*
 * Sends open-API requests over HttpURLConnection, blocking the calling thread, so it cannot run on
 * Android's main thread. request builds the request with a fresh id and picks the base from the
 * given server or SdkInfo's endpoint. It then posts the UTF-8 body to base/openapi/method and
 * fills the request's own response with status, message and body before calling parse. The
 * connection is released on every path.
 */
package com.lorreno.opensdk.api;

import com.lorreno.common.log.Logger;
import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.client.ServerParam;
import com.lorreno.opensdk.data.SdkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The platform client: posts a request's body as JSON to <base>/openapi/<method> and reads the
 * reply into the request's response.
 */
public class LCOpenSDK_Api {

    private static final String TAG = "LCOpenSDK-Api";
    /**
     * Process-wide request id starting at 1; it advances even when build fails.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);

    private LCOpenSDK_Api() {
    }

    /**
     * Sends to SdkInfo's endpoint.
     */
    public static BaseResponse request(BaseRequest req, int timeoutMs) throws IOException {
        return request(req, timeoutMs, null);
    }

    /**
     * Sends to the server's protocol://host:port when server is not null. IO failures throw; an
     * HTTP error status comes back in getCode().
     */
    public static BaseResponse request(BaseRequest req, int timeoutMs, ServerParam server) throws IOException {
        // A false from build becomes an unchecked IllegalStateException, not an IOException, so
        // callers that catch only IOException do not see it.
        if (!req.build(nextId.getAndIncrement())) {
            throw new IllegalStateException("request could not be built");
        }
        // A ServerParam replaces the endpoint completely, and its URL always carries an explicit
        // port.
        String base = server != null ? server.getUrl() : SdkInfo.getInstance().getEndpoint();
        if (base == null || base.isEmpty()) {
            throw new IOException("no endpoint set");
        }
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        Logger.d(TAG, "request " + req.getMethod() + " to " + base);

        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/openapi/" + req.getMethod()).openConnection();
        try {
            // Each timeout bounds one phase, connecting or a single read, not the whole call.
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            byte[] body = req.getBody().getBytes(StandardCharsets.UTF_8);
            // The length is the encoded byte count, so a body with multi-byte characters is
            // declared correctly.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // An HTTP error status is not thrown. For 400 and above the error stream is read
            // instead; it may be null, which gives an empty body.
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();

            BaseResponse response = req.createResponse();
            response.setCode(status);
            response.setDesc(connection.getResponseMessage());
            response.setBody(in == null ? "" : readAll(in));
            // parse clears and refills the API code and message from the body just set.
            response.parse(0);
            return response;
        } finally {
            // Runs even when writing, reading or parsing throws.
            connection.disconnect();
        }
    }

    /**
     * Reads to end of stream in 4096-byte chunks and decodes only at the end, so a UTF-8 character
     * split across two chunks stays whole; the stream is closed afterwards.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = input.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
