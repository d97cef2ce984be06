package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Only its Response is used, to carry a record count or a failure code.
 */
public class QueryCloudPlanRecordNum {

    public static class Response extends BaseResponse {

        public ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            this.data = RandomStringUtils.fromJson(jo, ResponseData.class);
        }
    }

    public static class ResponseData {
        public int recordNum;
    }
}
