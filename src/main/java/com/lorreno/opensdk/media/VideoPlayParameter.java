/*
 * Holds, in one mutable object, the settings a play request is built from: the kind of play, the
 * device and channel, credentials, stream, time range or file name, and many player options. Each
 * setter except setRetryCount returns the same instance, so calls can be chained in any order.
 * Fields keep Java defaults (0, false, null) until they are set. The play runnables compare
 * playType against the int constants below and divide the millisecond times by 1000 before use.
 */
package com.lorreno.opensdk.media;

/**
 * 播放技术参数
 */
public class VideoPlayParameter {

    /**
     * 直播
     */
    public static final int RTSP_REAL = 1;

    /**
     * 录像回放 通过文件名
     */
    public static final int RTSP_PLAYBACK_FILENAME = 2;

    //通过时间字符
    public static final int RTSP_PLAYBACK_UTCTIME = 3;

    /**
     * 前端设备视频，HTTP方式
     */
    public static final int DHHTTP_REAL = 4;

    /**
     * Not read by the shown runnables. In PlayAddressRunnable any playType other than RTSP_REAL
     * and RTSP_PLAYBACK_UTCTIME, this one included, builds a "/playback/<fileName>" path.
     * RePlayEasy4ipRunnable does nothing for it after the device-status check.
     */
    public static final int CLOUD_PLAYBACK = 6;


    //access token
    private String accessToken;
    //设备序列号
    private String deviceSerial;
    //设备密码
    private String deviceSecret;
    //通道号
    private int channelNo;
    //码流类型
    private int streamType;
    //录像文件名称
    private String fileName;
    //开始时间 时间戳里使用UTC时间格式,单位：ms
    private long startTime;
    //结束时间 时间戳里使用UTC时间格式,单位：ms
    private long endTime;
    private int playerMode;
    /**
     * Left at its default of 0, playType matches none of the constants, so PlayAddressRunnable
     * takes its file-name playback branch.
     */
    private int playType;
    private int platform;
    private int retryCount;
    private boolean opt;
    private int definitionMode;
    private String recordRegionId;
    private int port;
    private int mediaType;
    private boolean useP2p = false;
    private String serverUrl;
    private float playSpeed;
    private int splitMode;
    private String playToken;
    private boolean ahReplay = false;
    private boolean openAudio;
    //偏移时间
    private int offsetTime;

    public int getOffsetTime() {
        return offsetTime;
    }

    public VideoPlayParameter setOffsetTime(int offsetTime) {
        this.offsetTime = offsetTime;
        return this;
    }

    public boolean isOpenAudio() {
        return openAudio;
    }

    public VideoPlayParameter setOpenAudio(boolean openAudio) {
        this.openAudio = openAudio;
        return this;
    }

    public boolean isAhReplay() {
        return ahReplay;
    }

    public VideoPlayParameter setAhReplay(boolean ahReplay) {
        this.ahReplay = ahReplay;
        return this;
    }

    public String getPlayToken() {
        return playToken;
    }

    public VideoPlayParameter setPlayToken(String playToken) {
        this.playToken = playToken;
        return this;
    }

    public int getSplitMode() {
        return splitMode;
    }

    public VideoPlayParameter setSplitMode(int splitMode) {
        this.splitMode = splitMode;
        return this;
    }

    public float getPlaySpeed() {
        return playSpeed;
    }

    public VideoPlayParameter setPlaySpeed(float playSpeed) {
        this.playSpeed = playSpeed;
        return this;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public VideoPlayParameter setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        return this;
    }

    public boolean isUseP2p() {
        return useP2p;
    }

    public VideoPlayParameter setUseP2p(boolean useP2p) {
        this.useP2p = useP2p;
        return this;
    }

    public int getDefinitionMode() {
        return definitionMode;
    }

    public VideoPlayParameter setDefinitionMode(int definitionMode) {
        this.definitionMode = definitionMode;
        return this;
    }

    public String getRecordRegionId() {
        return recordRegionId;
    }

    public VideoPlayParameter setRecordRegionId(String recordRegionId) {
        this.recordRegionId = recordRegionId;
        return this;
    }

    public int getPort() {
        return port;
    }

    public VideoPlayParameter setPort(int port) {
        this.port = port;
        return this;
    }

    public int getMediaType() {
        return mediaType;
    }

    public VideoPlayParameter setMediaType(int mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public VideoPlayParameter setAccessToken(String accessToken) {
        // The token is passed, with the device serial, to each device-status, play-address and
        // session lookup in the runnables.
        this.accessToken = accessToken;
        return this;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public VideoPlayParameter setDeviceSerial(String deviceSerial) {
        // The serial identifies the device in every lookup and is also the key under which the
        // replay runnable registers its disconnect observer.
        this.deviceSerial = deviceSerial;
        return this;
    }

    public String getDeviceSecret() {
        return deviceSecret;
    }

    public VideoPlayParameter setDeviceSecret(String deviceSecret) {
        this.deviceSecret = deviceSecret;
        return this;
    }

    public int getChannelNo() {
        return channelNo;
    }

    /**
     * The channel becomes a path segment: channel 2 gives "/real/2/..." for live play or
     * "/playback/2/..." for time playback.
     */
    public VideoPlayParameter setChannelNo(int channelNo) {
        this.channelNo = channelNo;
        return this;
    }

    public int getStreamType() {
        return streamType;
    }

    /**
     * Used only for live play. It follows the channel in the live path, while the P2P playback
     * parameter passes a fixed 1 instead.
     */
    public VideoPlayParameter setStreamType(int streamType) {
        this.streamType = streamType;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Read only by the file-name branch, which appends it to "/playback/" as it is; if it is left
     * null, Java string concatenation yields the text "null".
     */
    public VideoPlayParameter setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Milliseconds. The runnables convert with integer division by 1000, so 1700000000999 becomes
     * 1700000000 and the sub-second part is dropped.
     */
    public VideoPlayParameter setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * Same unit and conversion as the start time; the pair is joined as "<start>-<end>" in seconds
     * for time-range playback.
     */
    public VideoPlayParameter setEndTime(long endTime) {
        this.endTime = endTime;
        return this;
    }

    public int getPlayerMode() {
        return playerMode;
    }

    public VideoPlayParameter setPlayerMode(int playerMode) {
        this.playerMode = playerMode;
        return this;
    }

    public int getPlayType() {
        return playType;
    }

    public VideoPlayParameter setPlayType(int playType) {
        this.playType = playType;
        return this;
    }

    public int getPlatform() {
        return platform;
    }

    public VideoPlayParameter setPlatform(int platform) {
        this.platform = platform;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Unlike the other setters this returns nothing, so it cannot sit in the middle of a chain.
     */
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isOpt() {
        return opt;
    }

    public VideoPlayParameter setOpt(boolean opt) {
        this.opt = opt;
        return this;
    }
}
