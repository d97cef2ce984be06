/*
 * Parameters for real-time play: adds to LCOpenSDK_Param the stream mode, a high-quality-stream
 * flag and whether audio opens, all set in the constructor; the first two also have setters.
 */
package com.lorreno.opensdk.media;

public class LCOpenSDK_ParamReal extends LCOpenSDK_Param {

    //码流选择
    private int bateMode;
    //是否是优质码流
    private boolean isOpt;
    /**
     * Has no setter, so it keeps the constructor's value.
     */
    private boolean isOpenAudio ;

    public int getBateMode() {
        return bateMode;
    }

    public void setBateMode(final int bateMode) {
        this.bateMode = bateMode;
    }

    public boolean isOpt() {
        return isOpt;
    }

    public void setOpt(final boolean opt) {
        isOpt = opt;
    }

    public boolean isOpenAudio() {
        return isOpenAudio;
    }

    private enum DEFINITION_MODE {
        DEFINITION_MODE_HG,//高清
        DEFINITION_MODE_SD//标清

    }

    /**
     * @param bateMode   码流模式
     * @param isOpt     是否优质码流
     */
    public LCOpenSDK_ParamReal(final String accessToken, final String deviceId, final int channelId,
                               final String psk, final String playToken, final int bateMode,
                               final boolean isOpt, final boolean isOpenAudio) {
        // Base fields go to LCOpenSDK_Param before the three local ones are set.
        super(accessToken, deviceId, channelId, psk, playToken);
        this.bateMode = bateMode;
        this.isOpt = isOpt;
        this.isOpenAudio = isOpenAudio;
    }

    @Override
    public String toString() {
        // Leaves out isOpenAudio and every inherited field.
        return "LCOpenSDK_ParamReal{" + "bateMode=" + bateMode + ", isOpt=" + isOpt + '}';
    }

}
