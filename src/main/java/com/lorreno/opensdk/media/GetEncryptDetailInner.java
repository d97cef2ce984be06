/*
 * Builds the platform call that fetches a channel's strategyStatus: the caller fills token,
 * deviceId and channelId in request, build turns it into JSON and passes it to buildApi under the
 * call name, and the Response made by createResponse maps the reply onto ResponseData.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Request for the "getEncryptDetailInner" API. The reply's strategyStatus ends up in Response.data.
 */
class GetEncryptDetailInner extends BaseRequest {

    public GetEncryptDetailInner.RequestData request = new GetEncryptDetailInner.RequestData();

    public GetEncryptDetailInner() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("getEncryptDetailInner", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new GetEncryptDetailInner.Response();
    }

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String channelId = "";
    }

    public static class Response extends BaseResponse {

        public GetEncryptDetailInner.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, GetEncryptDetailInner.ResponseData.class);
        }
    }

    public static class ResponseData {
        /**
         * A primitive int, so it reads 0 when it was never set; Response.data itself is null until
         * parseData has run.
         */
        public int strategyStatus;
    }
}
