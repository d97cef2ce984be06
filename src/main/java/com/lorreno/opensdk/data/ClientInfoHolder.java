/*
 * Supplies one lazily created instance that reads the active network and the phone's build fields
 * fresh on every call, plus a one-time flag for environment reporting. Both network methods go
 * through getActiveNetworkInfo and answer "none" when nothing is connected, including while a
 * network is still connecting. The instance is created when getInstance first loads Holder, and
 * class loading makes that thread-safe.
 */
package com.lorreno.opensdk.data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.lorreno.opensdk.api.client.AppContextHolder;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facts about the phone and its network for the reports.
 */
public class ClientInfoHolder {
    /**
     * Turns true on the first needReportEnvironment call and never turns back.
     */
    private final AtomicBoolean environmentReported = new AtomicBoolean(false);

    private ClientInfoHolder() {
    }

    private static class Holder {
        private static final ClientInfoHolder INSTANCE = new ClientInfoHolder();
    }

    public static ClientInfoHolder getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * "wifi", "mobile", "ethernet", "other" for another connected type, or "none".
     */
    public String getNetworkType() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        // Any other connected type falls through to "other".
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
            // All the mobile sub-types count as mobile.
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return "mobile";
            case ConnectivityManager.TYPE_ETHERNET:
                return "ethernet";
            default:
                return "other";
        }
    }

    /**
     * For example "Google Pixel 7 Android 14".
     */
    public String getMobileVersion() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * The active network's type name, with its subtype when it has one (e.g. "WIFI",
     * "MOBILE(LTE)"), or "none".
     */
    public String getClientNetwork() {
        NetworkInfo info = getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        String subtype = info.getSubtypeName();
        // With no subtype name, the bare type name is returned.
        if (subtype == null || subtype.isEmpty()) {
            return info.getTypeName();
        }
        return info.getTypeName() + "(" + subtype + ")";
    }

    /**
     * True only the first time it is asked in this process.
     */
    public boolean needReportEnvironment() {
        // compareAndSet lets exactly one caller see true even when threads race; every later call
        // returns false.
        return environmentReported.compareAndSet(false, true);
    }

    private NetworkInfo getActiveNetworkInfo() {
        // getActiveNetworkInfo needs the ACCESS_NETWORK_STATE permission, and this relies on
        // AppContextHolder having found the application.
        ConnectivityManager manager = (ConnectivityManager) AppContextHolder.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
