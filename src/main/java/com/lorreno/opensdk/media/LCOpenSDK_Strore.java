/*
 * Lazy singleton in the holder idiom: InstanceHolder is loaded, and INSTANCE created, on the first
 * getInstance call, and the JVM makes that first load thread-safe without any locks. Both fields
 * are volatile, so a value set on one thread is seen by code reading it on another.
 */
package com.lorreno.opensdk.media;

/**
 * Process-wide store: the key that opens play tokens, and whether the AH encrypt service is up.
 */
public class LCOpenSDK_Strore {

    private volatile String key;
    private volatile boolean initAhServiceSuccess;

    private LCOpenSDK_Strore() {
    }

    public static LCOpenSDK_Strore getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String getKey() {
        return key;
    }

    /**
     * Stores the key that play tokens are decoded with. Until it is set, every play token is
     * ignored and the device is looked up on the platform.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public boolean isInitAhServiceSuccess() {
        return initAhServiceSuccess;
    }

    public void setInitAhServiceSuccess(boolean initAhServiceSuccess) {
        this.initAhServiceSuccess = initAhServiceSuccess;
    }

    private static class InstanceHolder {
        private static final LCOpenSDK_Strore INSTANCE = new LCOpenSDK_Strore();
    }
}
