/*
 * Immutable bundle of the values every play and talk call needs, fixed at construction and read
 * back through getters; the cloud-record, device-record and talk subclasses add their own fields
 * on top. No argument is checked, so null tokens or ids pass through unchanged.
 */
package com.lorreno.opensdk.media;

/**
 * What every play and talk request carries.
 */
public class LCOpenSDK_Param {

    private final String accessToken;
    private final String deviceID;
    private final int channelId;
    private final String psk;
    //播放凭证
    private final String playToken;

    public LCOpenSDK_Param(String accessToken, String deviceID, int channelId, String psk, String playToken) {
        this.accessToken = accessToken;
        this.deviceID = deviceID;
        this.channelId = channelId;
        this.psk = psk;
        this.playToken = playToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public int getChannelId() {
        return channelId;
    }

    public String getPsk() {
        return psk;
    }

    public String getPlayToken() {
        return playToken;
    }
}
