package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields shared by the play and talk reports. toString of a subclass is its report entry, a JSON
 * object holding the type and every field that was set.
 */
abstract class ReportData {
    /**
     * When the report was made, until set: the by-file and by-time play tasks make a new one
     * without setting it and still compute the consumed time from it.
     */
    private String beginTime = String.valueOf(System.currentTimeMillis());
    private String endTime;
    private String did;
    private String code;
    private String consume;
    private String clientNetworkType;
    private String mobileVersion;

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setConsume(String consume) {
        this.consume = consume;
    }

    public void setClientNetworkType(String clientNetworkType) {
        this.clientNetworkType = clientNetworkType;
    }

    public void setMobileVersion(String mobileVersion) {
        this.mobileVersion = mobileVersion;
    }

    /**
     * The common fields; putOpt leaves out those never set (null).
     */
    protected JSONObject toJson(String type) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.putOpt("beginTime", beginTime);
        json.putOpt("endTime", endTime);
        json.putOpt("did", did);
        json.putOpt("code", code);
        json.putOpt("consume", consume);
        json.putOpt("clientNetworkType", clientNetworkType);
        json.putOpt("mobileVersion", mobileVersion);
        return json;
    }
}
