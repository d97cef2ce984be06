/*
 * Keeps one process-wide record of the last SoftAP network configuration and renders it as a JSON
 * report entry. A caller gets the single instance and calls resetConfigData when a configuration
 * starts. It then fills fields through chained setters and reads toString when the entry is to be
 * stored. All callers share the one instance, so a reset wipes fields that any other caller set.
 */
package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Report of the last network configuration (SoftAP). Setters return this so they chain.
 */
public class ConfigData {
    private String beginTime;
    private String endTime;
    private String configMode;
    private String did;
    private String clientNetwork;
    private String mobileVersion;
    private String code;
    private String consume;

    /**
     * volatile makes the instance written inside the lock visible to threads that read it outside
     * the lock in getInstance.
     */
    private volatile static ConfigData sInstance;

    private ConfigData() {
    }

    /**
     * Double-checked locking: the outer null check skips the lock once the instance exists, and
     * the inner one stops two threads that both saw null from making two instances.
     */
    public static ConfigData getInstance() {
        if (sInstance == null) {
            synchronized (ConfigData.class) {
                if (sInstance == null) {
                    sInstance = new ConfigData();
                }
            }
        }
        return sInstance;
    }

    /**
     * Clears every field for a new configuration.
     */
    public ConfigData resetConfigData() {
        beginTime = null;
        endTime = null;
        configMode = null;
        did = null;
        clientNetwork = null;
        mobileVersion = null;
        code = null;
        consume = null;
        // Returning this lets a reset start a chain, e.g.
        // resetConfigData().setBeginTime(t).setConfigMode(m).
        return this;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public ConfigData setBeginTime(String beginTime) {
        this.beginTime = beginTime;
        return this;
    }

    public String getEndTime() {
        return endTime;
    }

    public ConfigData setEndTime(String endTime) {
        this.endTime = endTime;
        return this;
    }

    public ConfigData setConfigMode(String configMode) {
        this.configMode = configMode;
        return this;
    }

    public ConfigData setDid(String did) {
        this.did = did;
        return this;
    }

    public ConfigData setClientNetwork(String clientNetwork) {
        this.clientNetwork = clientNetwork;
        return this;
    }

    public ConfigData setMobileVersion(String mobileVersion) {
        this.mobileVersion = mobileVersion;
        return this;
    }

    public ConfigData setCode(String code) {
        this.code = code;
        return this;
    }

    public ConfigData setConsume(String consume) {
        this.consume = consume;
        return this;
    }

    @Override
    public String toString() {
        // putOpt skips null values, so a field not set since the last reset is absent from the
        // JSON rather than written as null; only type is always present.
        JSONObject json = new JSONObject();
        try {
            json.put("type", "config");
            json.putOpt("beginTime", beginTime);
            json.putOpt("endTime", endTime);
            json.putOpt("configMode", configMode);
            json.putOpt("did", did);
            json.putOpt("clientNetwork", clientNetwork);
            json.putOpt("mobileVersion", mobileVersion);
            json.putOpt("code", code);
            json.putOpt("consume", consume);
        } catch (JSONException e) {
            // A JSONException is only printed, and the keys put before it are still returned.
            e.printStackTrace();
        }
        return json.toString();
    }
}
