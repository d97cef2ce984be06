package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's date and time.
 */
public class NET_TIME {
    public int dwYear;
    public int dwMonth;
    public int dwDay;
    public int dwHour;
    public int dwMinute;
    public int dwSecond;
}
