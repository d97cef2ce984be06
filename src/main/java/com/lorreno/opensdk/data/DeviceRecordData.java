package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one device record playback.
 */
public class DeviceRecordData extends ReportData {
    private String cid;
    private String encryptMode;
    private Boolean optimize;
    private Boolean isPrivate;
    private String streamType;
    private String recordType;
    private String recordId;

    public void setCid(String cid) {
        this.cid = cid;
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

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = toJson("deviceRecord");
            json.putOpt("cid", cid);
            json.putOpt("encryptMode", encryptMode);
            json.putOpt("optimize", optimize);
            json.putOpt("private", isPrivate);
            json.putOpt("streamType", streamType);
            json.putOpt("recordType", recordType);
            json.putOpt("recordId", recordId);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
