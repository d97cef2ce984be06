/*
 * Builds the process's userEnvironment entry from the mobile version and network type in
 * ClientInfoHolder and the SDK version and platform in SdkInfo, reading them each time toString
 * runs.
 */
package com.lorreno.opensdk.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The environment entry, reported once per process.
 */
public class UserEnvironmentData {

    private UserEnvironmentData() {
    }

    /**
     * Holder is loaded on the first getInstance, so the one instance is made lazily, once and
     * without a lock.
     */
    private static class Holder {
        private static final UserEnvironmentData INSTANCE = new UserEnvironmentData();
    }

    public static UserEnvironmentData getInstance() {
        return Holder.INSTANCE;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "userEnvironment");
            json.putOpt("mobileVersion", ClientInfoHolder.getInstance().getMobileVersion());
            json.putOpt("networkType", ClientInfoHolder.getInstance().getNetworkType());
            json.putOpt("sdkVersion", SdkInfo.getInstance().getVersion());
            json.putOpt("platform", SdkInfo.getInstance().getPlatform());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
