/*
 * Counts, for the whole process, how many times each SDK call is made during one play-window
 * session, and renders the counts as a JSON entry. Calls feed setCalls, and the session's bounds
 * come from setBeginTime and setEndTime. isValidity decides whether convertToString is worth
 * storing, and clean empties everything for the next session. The map and both times are shared by
 * all threads through the single instance.
 */
package com.lorreno.opensdk.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the SDK calls made between initPlayWindow (begin time) and uninitPlayWindow (end time).
 */
public class InterfaceStatisticsData {
    /**
     * A ConcurrentHashMap lets setCalls run from several threads at once and lets convertToString
     * iterate while counts still change, reading a weakly consistent view.
     */
    private final Map<String, Integer> map = new ConcurrentHashMap<>();
    private volatile String beginTime;
    private volatile String endTime;

    private volatile static InterfaceStatisticsData sInstance;

    private InterfaceStatisticsData() {
    }

    public static InterfaceStatisticsData getInstance() {
        if (sInstance == null) {
            synchronized (InterfaceStatisticsData.class) {
                if (sInstance == null) {
                    sInstance = new InterfaceStatisticsData();
                }
            }
        }
        return sInstance;
    }

    /**
     * Adds one to the count of the call's name; merge is atomic, so threads may call it at once.
     */
    public void setCalls(Call call) {
        // Example: three setCalls for a call named play leave {play=3}; the first inserts 1, and
        // each later one adds 1 through Integer::sum.
        map.merge(call.getName(), 1, Integer::sum);
    }

    /**
     * Call name to count.
     */
    public Map<String, Integer> getMap() {
        // Returns the live map, not a copy, so changes made through it alter the counts.
        return map;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * True when both times are set and at least one call was counted.
     */
    public boolean isValidity() {
        return beginTime != null && endTime != null && !map.isEmpty();
    }

    public void clean() {
        map.clear();
        beginTime = null;
        endTime = null;
    }

    /**
     * The entry as stored in the database cache:
     * {"type":"interfaceStatistics","beginTime":..,"endTime":..,"calls":[{"name":..,"count":..}]}.
     */
    public String convertToString() {
        JSONObject json = new JSONObject();
        try {
            json.put("type", "interfaceStatistics");
            json.putOpt("beginTime", beginTime);
            json.putOpt("endTime", endTime);
            JSONArray calls = new JSONArray();
            for (Map.Entry<String, Integer> entry : map.entrySet()) {
                JSONObject call = new JSONObject();
                call.put("name", entry.getKey());
                call.put("count", entry.getValue().intValue());
                calls.put(call);
            }
            json.put("calls", calls);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    @Override
    public String toString() {
        // Gives the same text as convertToString, so the object can be logged or concatenated
        // directly.
        return convertToString();
    }
}
