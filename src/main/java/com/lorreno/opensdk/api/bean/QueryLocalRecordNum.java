/*
 * Pairs the record-count request fields with a reply whose parseData maps the result's "data"
 * object onto ResponseData by field name.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Counts the recordings on a device between beginTime and endTime (yyyy-MM-dd HH:mm:ss).
 * RunnableRest answers it itself through the device SDK.
 */
public class QueryLocalRecordNum {

    public QueryLocalRecordNum.RequestData data = new QueryLocalRecordNum.RequestData();

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String channelId = "";
        public String beginTime = "";
        public String endTime = "";
    }

    public static class Response extends BaseResponse {

        public ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            // Runs only when the result has "data"; otherwise this.data stays null. A missing or
            // non-numeric recordNum leaves 0, while a string such as "12" is parsed to 12.
            this.data = RandomStringUtils.fromJson(jo, ResponseData.class);
        }
    }

    public static class ResponseData {
        public int recordNum;
    }
}
