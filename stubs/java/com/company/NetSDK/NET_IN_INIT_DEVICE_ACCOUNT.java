package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's input of a device account initialisation: zero-padded
 * bytes.
 */
public class NET_IN_INIT_DEVICE_ACCOUNT {
    public byte[] szMac = new byte[40];
    public byte[] szUserName = new byte[128];
    public byte[] szPwd = new byte[128];
}
