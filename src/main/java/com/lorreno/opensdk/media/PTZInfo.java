/*
 * Mutable carrier with public fields; every value is zero until the caller sets it.
 */
package com.lorreno.opensdk.media;

/**
 * One PTZ move: the command and its three parameters for the device SDK, and how long the move
 * lasts in milliseconds before the stop is sent.
 */
public class PTZInfo {
    public int cmd;
    public int param1;
    public int param2;
    public int param3;
    public int duration;
}
