package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's search callback: called once per device found on the LAN.
 */
public interface CB_fSearchDevicesCB {
    void invoke(DEVICE_NET_INFO_EX deviceNetInfo);
}
