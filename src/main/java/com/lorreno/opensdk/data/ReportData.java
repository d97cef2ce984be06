/*
 * Base of the play and talk report entries. Each subclass passes a type name, callers set
 * whichever fields they have, and toString renders them. A subclass adds its own keys by
 * overriding putOwnFields, which runs after the shared keys are written.
 */
package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields shared by the play and talk reports. toString is the report entry, a JSON object holding
 * the report's type and every field that was set.
 */
abstract class ReportData {
    /**
     * Fixed by the subclass at construction, e.g. realPlay or talk, and always written under the
     * type key.
     */
    private final String type;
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
    /**
     * Object lets a field hold either a String from the setters here or a number from
     * RealPlayData's int setters; JSONObject writes each in its own form.
     */
    protected Object cid;
    protected Object encryptMode;
    /**
     * Boxed so that null means unset and the key is left out, where a primitive false would always
     * be written.
     */
    private Boolean optimize;
    private Boolean isPrivate;
    private String streamType;
    private String recordId;

    ReportData(String type) {
        this.type = type;
    }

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

    public void setCid(String cid) {
        this.cid = cid;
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

    public void setEncryptMode(String encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setOptimize(boolean optimize) {
        this.optimize = optimize;
    }

    public void setPrivate(boolean isPrivate) {
        this.isPrivate = isPrivate;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    /**
     * A report's own fields besides the shared ones.
     */
    protected void putOwnFields(JSONObject json) throws JSONException {
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // putOpt leaves out the fields never set (null).
            json.put("type", type);
            json.putOpt("beginTime", beginTime);
            json.putOpt("endTime", endTime);
            json.putOpt("did", did);
            json.putOpt("cid", cid);
            json.putOpt("code", code);
            json.putOpt("consume", consume);
            json.putOpt("clientNetworkType", clientNetworkType);
            json.putOpt("mobileVersion", mobileVersion);
            json.putOpt("encryptMode", encryptMode);
            json.putOpt("optimize", optimize);
            // The field isPrivate goes out under the key private.
            json.putOpt("private", isPrivate);
            json.putOpt("streamType", streamType);
            json.putOpt("recordId", recordId);
            // Runs inside the try, so a JSONException from a subclass is caught like one from the
            // shared keys.
            putOwnFields(json);
        } catch (JSONException e) {
            // On JSONException, the keys written so far still make up the returned text.
            e.printStackTrace();
        }
        return json.toString();
    }
}
