package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one talk session.
 */
public class TalkData extends ReportData {
    private String cid;
    private String encryptMode;
    private Boolean optimize;
    private Boolean isPrivate;
    private Boolean share;
    private String streamType;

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

    public void setShare(boolean share) {
        this.share = share;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    @Override
    public String toString() {
        try {
            JSONObject json = toJson("talk");
            json.putOpt("cid", cid);
            json.putOpt("encryptMode", encryptMode);
            json.putOpt("optimize", optimize);
            json.putOpt("private", isPrivate);
            json.putOpt("share", share);
            json.putOpt("streamType", streamType);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }
}
