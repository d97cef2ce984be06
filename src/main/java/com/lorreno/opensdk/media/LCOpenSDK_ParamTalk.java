/*
 * Immutable talk request: the shared values go to LCOpenSDK_Param, and only the isOpt flag is
 * added and read back through isOpt().
 */
package com.lorreno.opensdk.media;

/**
 * Talk parameters on top of LCOpenSDK_Param. Channel -1 talks to the whole device.
 */
public class LCOpenSDK_ParamTalk extends LCOpenSDK_Param {

    //获取设备信息时是否携带请求路径
    private final boolean isOpt;

    public LCOpenSDK_ParamTalk(final String accessToken, final String deviceId, final int channelId,
                               final String psk, final String playToken, final boolean isOpt) {
        super(accessToken, deviceId, channelId, psk, playToken);
        this.isOpt = isOpt;
    }

    public boolean isOpt() {
        return isOpt;
    }
}
