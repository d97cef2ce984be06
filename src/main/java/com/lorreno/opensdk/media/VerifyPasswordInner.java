/*
 * Builds the platform call that checks a device password: build serializes request through
 * RandomStringUtils.toJson and passes it to buildApi under the call name. Response adds no fields,
 * so callers judge the outcome from the result code alone.
 */
package com.lorreno.opensdk.media;

import com.lorreno.opensdk.api.client.BaseRequest;
import com.lorreno.opensdk.api.client.BaseResponse;
import com.lorreno.opensdk.api.utils.RandomStringUtils;

/**
 * Request for the "verifyPasswordInner" API. Only the result code is read: 0 when the platform
 * accepts the device password.
 */
class VerifyPasswordInner extends BaseRequest {

    public VerifyPasswordInner.RequestData request = new VerifyPasswordInner.RequestData();

    public VerifyPasswordInner() {

    }

    @Override
    public boolean build(int nId) {
        return this.buildApi("verifyPasswordInner", RandomStringUtils.toJson(this.request), nId, "F");
    }

    @Override
    public BaseResponse createResponse() {
        return new VerifyPasswordInner.Response();
    }

    /**
     * The password goes into the JSON body as given; nothing here hashes or checks it.
     */
    public static class RequestData {
        public String token = "";
        public String deviceId = "";
        public String password = "";
    }

    /**
     * Only the result code is read.
     */
    public static class Response extends BaseResponse {
    }
}
