/*
 * A plain holder with public fields; nothing here checks or fills them.
 */
package com.lorreno.opensdk.media;

/**
 * A server that a device sends its alarms to, as the platform lists it.
 */
public class AlarmServerConfig {
    public String host;
    public int port;
    public String type;
}
