/*
 * Declares a reply type with no data of its own, only BaseResponse's codes.
 */
package com.lorreno.opensdk.api.bean;

import com.lorreno.opensdk.api.client.BaseResponse;

/**
 * Only its Response is used, to carry a failure code.
 */
public class QueryCloudPlanRecordNum {

    public static class Response extends BaseResponse {
    }
}
