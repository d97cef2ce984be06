/*
 * Builds the platform call for the cloud record domain: build serializes request with
 * RandomStringUtils.toJson and passes it to buildApi under the call name, and the Response from
 * createResponse maps the reply onto ResponseData. data stays null until parseData has run.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Request for the "queryCloudRecordDomain" API. The cloud record domain ends up in Response.data.
 */
class QueryCloudRecordDomain extends BaseRequest {

    public QueryCloudRecordDomain.RequestData request = new QueryCloudRecordDomain.RequestData();

    public QueryCloudRecordDomain() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("queryCloudRecordDomain", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new QueryCloudRecordDomain.Response();
    }

    public static class RequestData {
        public String token = "";
    }

    public static class Response extends BaseResponse {

        public QueryCloudRecordDomain.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, QueryCloudRecordDomain.ResponseData.class);
        }
    }

    /**
     * Every field starts empty rather than null, and the ports stay text; encryptPort is kept
     * apart from port, so each must be read on its own.
     */
    public static class ResponseData {
        public String host = "";
        public String port = "";
        public String encryptPort = "";
        public String openapiUrl = "";
    }
}
