/*
 * Keeps the process's Application as a static context, found lazily by reflection on first use,
 * together with three version strings. getContext checks without locking and falls back to the
 * synchronized init, which checks again, so concurrent first calls look up the application only
 * once. setVersionInfo replaces all three version strings together under the same lock.
 */
package com.lorreno.opensdk.api.client;

import android.content.Context;

/**
 * Holds the application context for the whole SDK, and the version strings the loader sets.
 */
public class AppContextHolder {

    private static Context context;
    private static String apiVersion;
    private static String sdkVersion;
    private static String protocolVersion;

    private AppContextHolder() {
    }

    /**
     * Takes the application itself from ActivityThread.currentApplication(), through reflection
     * because that class is hidden from apps. Leaves the context null when no application runs.
     */
    public static synchronized void init() {
        // Second check under the lock, in case another thread already found the application.
        if (context != null) {
            return;
        }
        try {
            // Any reflection failure is printed and swallowed; context stays null, and the next
            // getContext tries again.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                context = (Context) app;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The application context; tries init() first when nothing is held yet.
     */
    public static Context getContext() {
        if (context == null) {
            init();
        }
        return context;
    }

    public static synchronized void setVersionInfo(String apiVersion, String sdkVersion, String protocolVersion) {
        AppContextHolder.apiVersion = apiVersion;
        AppContextHolder.sdkVersion = sdkVersion;
        AppContextHolder.protocolVersion = protocolVersion;
    }
}
