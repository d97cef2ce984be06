package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's output of a device account initialisation (nothing is read).
 */
public class NET_OUT_INIT_DEVICE_ACCOUNT {
}
