package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's search result: one device on the LAN. Text fields are
 * zero-padded bytes.
 */
public class DEVICE_NET_INFO_EX {
    public byte[] szSerialNo = new byte[48];
    public byte[] szIP = new byte[64];
    public byte[] szMac = new byte[40];
    public int nPort;
    public byte byInitStatus;
}
