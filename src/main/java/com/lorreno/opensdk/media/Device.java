/*
 * Carries what the SDK needs to reach and play one device: platform family, encryption, login,
 * ports, ability text, catalog and optional stream info. Callers fill it through setters and then
 * read it back to choose a route. isEasy4ipDevice turns platForm into that choice.
 */
package com.lorreno.opensdk.media;

/**
 * A device as the platform describes it (RunnableRest.getDeviceStatus) or as a play token carries
 * it (LCOpenSDK_DeviceInfo_Util.PlayTokenToObject). A failed lookup leaves the defaults.
 */
public class Device {
    /**
     * The fields are package-private, so code in com.lorreno.opensdk.media may set them directly
     * without the setters.
     */
    boolean isEncrypt;
    int encryptMode;
    /**
     * 0 and 1 are the easy4ip family (played over the device SDK), 2, 3 and 4 the others.
     */
    int platForm;
    String devLoginName;
    String devLoginPassword;
    int port;
    int rtspPort;
    int httpPort;
    /**
     * streamPort has a getter but no setter, so outside this package it stays at 0.
     */
    int streamPort;
    /**
     * Starts empty rather than null, so getAbility returns null only after setAbility(null).
     */
    String ability = "";
    String deviceCatalog;
    /**
     * Null until set; toString then prints streamInfo=null.
     */
    DeviceInfo.ResponseData.StreamInfo streamInfo;

    public boolean isEncrypt() {
        return isEncrypt;
    }

    public void setEncrypt(boolean encrypt) {
        isEncrypt = encrypt;
    }

    public int getEncryptMode() {
        return encryptMode;
    }

    public void setEncryptMode(int encryptMode) {
        this.encryptMode = encryptMode;
    }

    public int getPlatForm() {
        return platForm;
    }

    public void setPlatForm(int platForm) {
        this.platForm = platForm;
    }

    public boolean isEasy4ipDevice() {
        // Example: platForm 1 gives true and 2 gives false; the default 0 also gives true, so an
        // unfilled Device counts as easy4ip.
        return platForm == 0 || platForm == 1;
    }

    public String getDevLoginName() {
        return devLoginName;
    }

    public void setDevLoginName(String devLoginName) {
        this.devLoginName = devLoginName;
    }

    public String getDevLoginPassword() {
        return devLoginPassword;
    }

    public void setDevLoginPassword(String devLoginPassword) {
        this.devLoginPassword = devLoginPassword;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getRtspPort() {
        return rtspPort;
    }

    public void setRtspPort(int rtspPort) {
        this.rtspPort = rtspPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public int getStreamPort() {
        return streamPort;
    }

    public String getAbility() {
        return ability;
    }

    public void setAbility(String ability) {
        this.ability = ability;
    }

    public String getDeviceCatalog() {
        return deviceCatalog;
    }

    public void setDeviceCatalog(String deviceCatalog) {
        this.deviceCatalog = deviceCatalog;
    }

    public DeviceInfo.ResponseData.StreamInfo getStreamInfo() {
        return streamInfo;
    }

    public void setStreamInfo(DeviceInfo.ResponseData.StreamInfo streamInfo) {
        this.streamInfo = streamInfo;
    }

    /**
     * The login password is left out.
     */
    @Override
    public String toString() {
        return "Device{platForm=" + platForm + ", isEncrypt=" + isEncrypt + ", encryptMode=" + encryptMode
                + ", ability=" + ability + ", port=" + port + ", rtspPort=" + rtspPort + ", httpPort=" + httpPort
                + ", catalog=" + deviceCatalog + ", streamInfo=" + streamInfo + '}';
    }
}
