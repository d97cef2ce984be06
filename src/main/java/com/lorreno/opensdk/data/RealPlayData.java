package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one live play.
 */
public class RealPlayData extends ReportData {
    private Integer cid;
    private Integer encryptMode;
    private Boolean optimize;
    private Boolean isPrivate;
    private String streamType;

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setEncryptMode(int encryptMode) {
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

    @Override
    public String toString() {
        try {
            JSONObject json = toJson("realPlay");
            json.putOpt("cid", cid);
            json.putOpt("encryptMode", encryptMode);
            json.putOpt("optimize", optimize);
            json.putOpt("private", isPrivate);
            json.putOpt("streamType", streamType);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
