/*
 * A cloudRecord report entry holding only the fields ReportData shares.
 */
package com.lorreno.opensdk.data;

/**
 * Report of one cloud record playback.
 */
public class CloudRecordData extends ReportData {

    public CloudRecordData() {
        super("cloudRecord");
    }
}
