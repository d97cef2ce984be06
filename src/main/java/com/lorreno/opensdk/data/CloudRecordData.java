package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one cloud record playback.
 */
public class CloudRecordData extends ReportData {
    private String cid;
    private String encryptMode;
    private String recordId;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setEncryptMode(String encryptMode) {
        this.encryptMode = encryptMode;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = toJson("cloudRecord");
            json.putOpt("cid", cid);
            json.putOpt("encryptMode", encryptMode);
            json.putOpt("recordId", recordId);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
