/*
 * Request and reply pair for the "transferStream" call, built like GetRtspUrl: build passes the
 * public request fields through RandomStringUtils.toJson to buildApi with the given id, and
 * parseData fills ResponseData, whose url holds the returned address.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

class TransferStream extends BaseRequest {

    public TransferStream.RequestData request = new TransferStream.RequestData();

    public TransferStream() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("transferStream", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new TransferStream.Response();
    }

    /**
     * Strings start empty and ahEncrypt starts false.
     */
    public static class RequestData {
        public String token = "";
        public String appendUrl = "";
        public boolean ahEncrypt;
        public String design = "";
        public String deviceId = "";
    }

    public static class Response extends BaseResponse {

        /**
         * Null until parseData runs.
         */
        public TransferStream.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, TransferStream.ResponseData.class);
        }
    }

    public static class ResponseData {
        public String url = "";
    }
}
