/*
 * A talk report entry: the shared ReportData fields plus share, which is left out until setShare
 * is called.
 */
package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one talk session.
 */
public class TalkData extends ReportData {
    private Boolean share;

    public TalkData() {
        super("talk");
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    @Override
    protected void putOwnFields(JSONObject json) throws JSONException {
        json.putOpt("share", share);
    }
}
