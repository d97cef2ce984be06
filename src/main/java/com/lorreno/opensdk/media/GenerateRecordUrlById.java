/*
 * Describes one platform API call: the caller fills request, build serializes it with
 * RandomStringUtils.toJson and hands the text to buildApi under the call name, and createResponse
 * supplies the Response whose parseData maps the reply's JSON onto ResponseData. build reads
 * request at the moment it runs, so every field must be set before it is called.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Request for the "generateRecordUrlById" API. The reply's url of the cloud recording ends up in
 * Response.data.
 */
class GenerateRecordUrlById extends BaseRequest {

    public GenerateRecordUrlById.RequestData request = new GenerateRecordUrlById.RequestData();

    public GenerateRecordUrlById() {

    }

    @Override
    public boolean build(int nId) {
        // The final "F" argument is the same one every request in this package passes to buildApi.
        return this.buildApi("generateRecordUrlById", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new GenerateRecordUrlById.Response();
    }

    public static class RequestData {
        public String token = "";
        public String recordRegionId = "";
        public String deviceId = "";
        public String channelId = "";
        public String type = "";
    }

    public static class Response extends BaseResponse {

        public GenerateRecordUrlById.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            // The only place data is set, so it stays null until a reply has been parsed.
            this.data = RandomStringUtils.fromJson(jo, GenerateRecordUrlById.ResponseData.class);
        }
    }

    public static class ResponseData {
        public String url = "";
    }
}
