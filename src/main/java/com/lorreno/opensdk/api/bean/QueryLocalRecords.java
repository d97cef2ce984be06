/*
 * Pairs the record-list request fields with a reply that maps "data" onto ResponseData, whose
 * records list is filled one element at a time.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the recordings on a device between beginTime and endTime (yyyy-MM-dd HH:mm:ss);
 * queryRange "head-tail" picks them, 1-based and inclusive. RunnableRest answers it itself through
 * the device SDK.
 */
public class QueryLocalRecords {

    public QueryLocalRecords.RequestData data = new QueryLocalRecords.RequestData();

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String channelId = "";
        public String beginTime = "";
        public String endTime = "";
        public String queryRange = "";
    }

    public static class Response extends BaseResponse {

        public ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            // The List<RecordsElement> field type lets the mapper turn each array object into a
            // RecordsElement; data stays null when the result has no "data".
            this.data = RandomStringUtils.fromJson(jo, ResponseData.class);
        }
    }

    public static class ResponseData {
        /**
         * Stays an empty list when "records" is absent or not an array; JSON null entries become
         * null elements.
         */
        public List<RecordsElement> records = new ArrayList<>();

        public static class RecordsElement {
            public String beginTime = "";
            public String endTime = "";
            public String channelID = "";
            /**
             * Accepts either a JSON number or a numeric string.
             */
            public long fileLength;
            public String recordId = "";
            public String type = "";
        }
    }
}
