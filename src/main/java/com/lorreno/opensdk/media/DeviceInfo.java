/*
 * Describes the deviceInfo API call and the shape of its reply. A caller fills data with the
 * token, the device id and an optional appendUrl, and build serializes it. createResponse gives a
 * Response whose parseData maps the reply JSON onto ResponseData. Its fields mirror those of
 * Device.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

import org.json.JSONObject;

/**
 * Request for the "deviceInfo" API. Its request data is the field data; a non-empty appendUrl (an
 * optimized route) asks for stream info as well.
 */
public class DeviceInfo extends BaseRequest {

    public DeviceInfo.RequestData data = new DeviceInfo.RequestData();

    public DeviceInfo() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("deviceInfo", RandomStringUtils.toJson(this.data), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new DeviceInfo.Response();
    }

    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String appendUrl = "";
    }

    public static class Response extends BaseResponse {

        public DeviceInfo.ResponseData data;

        @Override
        public void parseData(JSONObject jo) {
            // data stays null until parseData runs with the reply object.
            this.data = RandomStringUtils.fromJson(jo, DeviceInfo.ResponseData.class);
        }
    }

    public static class ResponseData {
        public String ability = "";
        public int encryptMode;
        /**
         * A platForm of 0, once copied into a Device, counts as easy4ip there, since
         * isEasy4ipDevice accepts 0 and 1.
         */
        public int platForm;
        public String devLoginName = "";
        public String devLoginPassword = "";
        public int rtspPort;
        public int httpPort;
        public int port;
        /**
         * Null unless the reply carries it.
         */
        public StreamInfo streamInfo;
        public String deviceCatalog = "";

        /**
         * What getRtspUrl is asked with, and where it is sent (streamEntryAddr).
         */
        public static class StreamInfo {
            /**
             * Every text field starts as an empty string, not null.
             */
            public String rtspToken = "";
            public String channelId = "";
            public String requestType = "";
            public String streamId = "";
            public String startTime = "";
            public String endTime = "";
            public String recordId = "";
            public String encrypt = "";
            public String type = "";
            public String ownerType = "";
            public String deviceType = "";
            public String owner = "";
            /**
             * timeLimit and videoLimit are primitives, so they start as false and 0.
             */
            public boolean timeLimit;
            public int videoLimit;
            public String duration = "";
            public String assistStream = "";
            public String skipAuth = "";
            public String project = "";
            public String streamEntryAddr = "";

            @Override
            public String toString() {
                // Device.toString embeds this text for its streamInfo, so a logged Device shows
                // every stream field.
                return "StreamInfo{rtspToken=" + rtspToken + ", channelId=" + channelId
                        + ", requestType=" + requestType + ", streamId=" + streamId
                        + ", startTime=" + startTime + ", endTime=" + endTime
                        + ", recordId=" + recordId + ", encrypt=" + encrypt + ", type=" + type
                        + ", ownerType=" + ownerType + ", deviceType=" + deviceType
                        + ", owner=" + owner + ", timeLimit=" + timeLimit
                        + ", videoLimit=" + videoLimit + ", duration=" + duration
                        + ", assistStream=" + assistStream + ", skipAuth=" + skipAuth
                        + ", project=" + project + ", streamEntryAddr=" + streamEntryAddr + "}";
            }
        }
    }
}
