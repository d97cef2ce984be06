package com.company.NetSDK;

/**
 * Stand-in for the vendor device SDK's user account: name and password, '\0'-padded.
 */
public class USER_INFO_NEW {
    public char[] name = new char[128];
    public char[] passWord = new char[128];
}
