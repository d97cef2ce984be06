/*
 * Immutable: the five shared values go to LCOpenSDK_Param, and the file, span, offset, stream mode
 * and isOpt flag are kept here unchanged, with a getter for each.
 */
package com.lorreno.opensdk.media;

/**
 * Device-record play parameters: the file, or the time span, on top of LCOpenSDK_Param.
 */
public class LCOpenSDK_ParamDeviceRecord extends LCOpenSDK_Param {

    //文件ID
    private final String fileId;
    //开始/结束时间的UTC时间戳，精确到毫秒
    private final long startTime;
    private final long endTime;
    //偏移时间
    private final int offsetTime;
    //码流模式
    private final int definitionMode;
    //是否优质码流
    private final boolean isOpt;

    /**
     * Both ways of naming a record are accepted together; nothing here checks that fileId or the
     * span is set, or that startTime comes before endTime.
     */
    public LCOpenSDK_ParamDeviceRecord(final String accessToken, final String deviceId, final int channelId,
                                       final String psk, final String playToken, final String fileId,
                                       final long startTime, final long endTime, final int offsetTime,
                                       final int definitionMode, final boolean isOpt) {
        super(accessToken, deviceId, channelId, psk, playToken);
        this.fileId = fileId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.offsetTime = offsetTime;
        this.definitionMode = definitionMode;
        this.isOpt = isOpt;
    }

    public String getFileId() {
        return fileId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getOffsetTime() {
        return offsetTime;
    }

    public int getDefinitionMode() {
        return definitionMode;
    }

    public boolean isOpt() {
        return isOpt;
    }
}
