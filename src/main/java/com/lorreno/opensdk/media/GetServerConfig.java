/*
 * Builds the platform call that lists servers: the caller fills the token in request, build
 * serializes it through RandomStringUtils.toJson and passes it to buildApi, and the Response from
 * createResponse turns the reply into ResponseData. Nothing is sent until build runs, and data
 * stays null until parseData has run.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Request for the "getServerConfig" API: the servers (P2P among them) the SDK logs in through.
 */
class GetServerConfig extends BaseRequest {

    public GetServerConfig.RequestData request = new GetServerConfig.RequestData();

    public GetServerConfig() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("getServerConfig", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new GetServerConfig.Response();
    }

    public static class RequestData {
        public String token = "";
    }

    public static class Response extends BaseResponse {

        public GetServerConfig.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, GetServerConfig.ResponseData.class);
        }
    }

    public static class ResponseData {
        public List<ServersElement> servers = new ArrayList<>();
        /**
         * A primitive boolean, false unless the reply sets it; p2pAuthId starts empty rather than
         * null, and each server's port is text that numeric use must parse.
         */
        public boolean p2pRelay;
        public String p2pAuthId = "";

        public static class ServersElement {
            public String type = "";
            public String host = "";
            public String port = "";
        }
    }
}
