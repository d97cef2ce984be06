/*
 * Holds one reply. The client sets the status, message and body and then calls parse, which fills
 * the API code and message and hands "data" to the subclass's parseData. The HTTP status and the
 * API's code are kept apart, so a 200 reply can still carry any API code.
 */
package com.lorreno.opensdk.api.client;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the open API: the HTTP status and message, and from the body
 * {"result":{"code":"..","msg":"..","data":{..}}} the API's own code and message. A subclass
 * reads "data" in parseData.
 */
public class BaseResponse {

    /**
     * HTTP status, 0 until setCode is called.
     */
    private int code;
    private String desc = "";
    private String body = "";
    private String apiRetCode = "";
    private String apiRetMsg = "";

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getApiRetCode() {
        return apiRetCode;
    }

    public String getApiRetMsg() {
        return apiRetMsg;
    }

    /**
     * Reads the body set last. A body that is not JSON, or has no result, leaves both codes empty.
     * parseData is called only when the result carries "data", so data set by hand stays.
     */
    public void parse(int flag) {
        // Cleared first, so parsing a new body never keeps the old codes.
        apiRetCode = "";
        apiRetMsg = "";
        if (body == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject(body).optJSONObject("result");
            if (result == null) {
                return;
            }
            // optString gives "" for a missing key and turns a numeric code into its text, so 0
            // becomes "0".
            apiRetCode = result.optString("code");
            apiRetMsg = result.optString("msg");
            JSONObject data = result.optJSONObject("data");
            if (data != null) {
                parseData(data);
            }
        } catch (JSONException e) {
            // A body that is not a JSON object, such as an HTML error page, ends up here.
            apiRetCode = "";
            apiRetMsg = "";
        }
    }

    public void parseData(JSONObject data) {
    }
}
