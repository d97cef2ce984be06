/*
 * Immutable: the constructor passes the five shared values to LCOpenSDK_Param and keeps four
 * cloud-record values of its own, none of them checked or converted before the getters hand them
 * back.
 */
package com.lorreno.opensdk.media;

/**
 * Cloud-record play parameters on top of LCOpenSDK_Param.
 */
public class LCOpenSDK_ParamCloudRecord extends LCOpenSDK_Param {

    //云存ID
    private final String recordRegionId;
    //录像类型
    private final int recordType;
    //偏移时间
    private final int offsetTime;
    //超时时间
    private final int timeout;

    /**
     * Argument order matters: the five shared values come first, then region, type, offset and
     * timeout, which are all ints except the region.
     */
    public LCOpenSDK_ParamCloudRecord(final String accessToken, final String deviceId, final int channelId,
                                      final String psk, final String playToken, final String recordRegionId,
                                      final int recordType, final int offsetTime, final int timeout) {
        super(accessToken, deviceId, channelId, psk, playToken);
        this.recordRegionId = recordRegionId;
        this.recordType = recordType;
        this.offsetTime = offsetTime;
        this.timeout = timeout;
    }

    public String getRecordRegionId() {
        return recordRegionId;
    }

    public int getRecordType() {
        return recordType;
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public int getTimeout() {
        return timeout;
    }
}
