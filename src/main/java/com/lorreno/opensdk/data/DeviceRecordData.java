/*
 * A deviceRecord report entry: the shared ReportData fields plus recordType, which putOwnFields
 * adds only once it is set.
 */
package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of one device record playback.
 */
public class DeviceRecordData extends ReportData {
    private String recordType;

    public DeviceRecordData() {
        super("deviceRecord");
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    @Override
    protected void putOwnFields(JSONObject json) throws JSONException {
        json.putOpt("recordType", recordType);
    }
}
