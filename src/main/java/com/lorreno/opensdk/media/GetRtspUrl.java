/*
 * Request and reply pair for the "getRtspUrl" call: callers fill the public request fields, build
 * hands them through RandomStringUtils.toJson to buildApi together with the id it was given, and
 * createResponse gives a Response whose parseData maps the reply into ResponseData, whose url
 * holds the returned address.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

class GetRtspUrl extends BaseRequest {

    /**
     * Created with the request object, so callers set its fields before build, which reads them at
     * that moment.
     */
    public GetRtspUrl.RequestData request = new GetRtspUrl.RequestData();

    public GetRtspUrl() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("getRtspUrl", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new GetRtspUrl.Response();
    }

    /**
     * Strings start empty, and timeLimit and videoLimit start as false and 0, so any field left
     * unset goes to toJson with these values.
     */
    public static class RequestData {
        public String assistStream = "";
        public String design = "";
        public String deviceId = "";
        public String channelId = "";
        public String recordId = "";
        public String type = "";
        public String startTime = "";
        public String endTime = "";
        public boolean timeLimit;
        public String owner = "";
        public String ownerType = "";
        public String streamId = "";
        public String deviceType = "";
        public String project = "";
        public String encrypt = "";
        public int videoLimit;
        public String skipAuth = "";
        public String token = "";
        public String duration = "";
        public String requestType = "";
        public String rtspToken = "";
        public String windowNum = "";
    }

    public static class Response extends BaseResponse {

        /**
         * Null until parseData runs.
         */
        public GetRtspUrl.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, GetRtspUrl.ResponseData.class);
        }
    }

    public static class ResponseData {
        public String url = "";
    }

}
