/*
 * Plain mutable record of one LAN search answer; callers check mStatus before trusting the MAC, IP
 * and port fields.
 */
package com.lorreno.opensdk.media;

/**
 * What a LAN search found of a device. mStatus is -1 when the device did not answer.
 */
public class DeviceInitInfo {
    public int mStatus = -1;
    public String mMac;
    public String mIp;
    public int mPort;
}
