/*
 * Same request pattern as the other platform calls here: build serializes the data field with
 * RandomStringUtils.toJson and passes it to buildApi under the call name, and createResponse gives
 * the Response that parses the reply. Unlike the sibling requests, the request body sits in a
 * field called data, the same name Response uses for its parsed reply, so the two are easily
 * confused.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for the "getAlarmServerConfig" API. Its request data is the field data; the alarm
 * servers of the reply end up in Response.data.
 */
class GetAlarmServerConfig extends BaseRequest {

    public GetAlarmServerConfig.RequestData data = new GetAlarmServerConfig.RequestData();

    public GetAlarmServerConfig() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("getAlarmServerConfig", RandomStringUtils.toJson(this.data), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new GetAlarmServerConfig.Response();
    }

    public static class RequestData {
        public String token = "";
    }

    public static class Response extends BaseResponse {

        public GetAlarmServerConfig.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, GetAlarmServerConfig.ResponseData.class);
        }
    }

    public static class ResponseData {
        /**
         * Starts as an empty list, so a ResponseData built directly never holds a null servers
         * list; port is text, and numeric use needs a parse.
         */
        public List<ServersElement> servers = new ArrayList<>();

        public static class ServersElement {
            public String host = "";
            public String port = "";
            public String type = "";
        }
    }
}
