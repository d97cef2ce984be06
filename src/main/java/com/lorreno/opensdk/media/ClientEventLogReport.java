/*
 * Builds the clientEventLogReport call. The caller fills request, build serializes it to JSON as
 * the API's parameters, and createResponse supplies the reply type.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

/**
 * Request for the "clientEventLogReport" API. Uploads a batch of usage statistics in content.
 */
class ClientEventLogReport extends BaseRequest {

    public ClientEventLogReport.RequestData request = new ClientEventLogReport.RequestData();

    public ClientEventLogReport() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("clientEventLogReport", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new ClientEventLogReport.Response();
    }

    public static class RequestData {
        /**
         * Every field starts as an empty string rather than null.
         */
        public String token = "";
        public String clientType = "";
        public String clientMac = "";
        public String mobileType = "";
        public String sdkVersion = "";
        public String content = "";
    }

    /**
     * Only the result code is read.
     */
    public static class Response extends BaseResponse {
    }
}
