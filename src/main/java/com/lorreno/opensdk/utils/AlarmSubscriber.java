/*
 * Builds a JSON configuration and hands it to INetSDK.SetDevConfig on the session handle given at
 * construction. subscribe and unsubscribe each build their own object, and unsubscribe needs the
 * same subscriberId that subscribe sent. Both return false when the JSON cannot be built;
 * otherwise they return what SetDevConfig returns, passing WAIT_TIME as its wait.
 */
package com.lorreno.opensdk.utils;

import com.company.NetSDK.INetSDK;
import com.lorreno.common.log.Logger;
import com.lorreno.opensdk.media.AlarmServerConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * Tells a device, over a device-SDK session, which alarm servers to send its alarms to and for
 * which alarms, or to stop.
 */
public class AlarmSubscriber {
    private static final String TAG = "AlarmSubscriber";
    private static final int WAIT_TIME = 5000;

    /**
     * Handle of an open device-SDK session; this class neither opens nor closes it, so it must
     * stay valid while the subscriber is in use.
     */
    private final long netsdkHandle;

    public AlarmSubscriber(long netsdkHandle) {
        this.netsdkHandle = netsdkHandle;
    }

    /**
     * @param subscriberId identifies this subscription to unsubscribe later
     * @param period       seconds the subscription lasts
     * @param alarmTypes   alarm name to the channels it is wanted for
     */
    public boolean subscribe(List<AlarmServerConfig> servers, Boolean enabled, String userId, String subscriberId,
                             int period, Map<String, List<Integer>> alarmTypes, String deviceId, String clientId) {
        JSONObject config = new JSONObject();
        try {
            JSONArray serverArray = new JSONArray();
            // A null servers list throws NullPointerException here, outside the JSONException
            // handler; an empty list sends an empty server array.
            for (AlarmServerConfig server : servers) {
                serverArray.put(new JSONObject().put("host", server.host).put("port", server.port).put("type", server.type));
            }
            JSONObject types = new JSONObject();
            for (Map.Entry<String, List<Integer>> type : alarmTypes.entrySet()) {
                // Each entry becomes a name holding an array of channels: a map with one alarm
                // name mapped to channels 0 and 1 sends that name with [0, 1].
                types.put(type.getKey(), new JSONArray(type.getValue()));
            }
            // enabled is a boxed Boolean, and JSONObject.put with a null value removes the key, so
            // a null enabled, userId or id is left out of the config rather than sent as null.
            config.put("servers", serverArray).put("enabled", enabled).put("userId", userId)
                    .put("subscriberId", subscriberId).put("period", period).put("alarmTypes", types)
                    .put("deviceId", deviceId).put("clientId", clientId);
        } catch (JSONException e) {
            // Any JSONException is logged and ends the call with false, and nothing is sent to the
            // device.
            Logger.e(TAG, "subscribe: " + e);
            return false;
        }
        return INetSDK.SetDevConfig(netsdkHandle, "AlarmSubscribe", config.toString(), WAIT_TIME);
    }

    public boolean unsubscribe(String subscriberId) {
        JSONObject config = new JSONObject();
        try {
            // Only subscriberId is sent, so it must match the id given to subscribe for the same
            // subscription.
            config.put("subscriberId", subscriberId);
        } catch (JSONException e) {
            Logger.e(TAG, "unsubscribe: " + e);
            return false;
        }
        return INetSDK.SetDevConfig(netsdkHandle, "AlarmUnsubscribe", config.toString(), WAIT_TIME);
    }
}
