package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's description of one recording on a device.
 */
public class NET_RECORDFILE_INFO {
    public int ch;
    public char[] filename = new char[128];
    public int size;
    public NET_TIME starttime = new NET_TIME();
    public NET_TIME endtime = new NET_TIME();
}
