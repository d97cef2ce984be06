/*
 * Loads the three native libraries and registers version info with AppContextHolder once, when the
 * class is first initialized; calling the empty prepare() is enough to trigger that.
 */
package com.lorreno.opensdk;

import android.util.Log;

import com.lorreno.opensdk.api.client.AppContextHolder;

public class OpenSdkLoader {

    static
    {
        // A library that fails to load is only printed, and the steps after the catch still run.
        try{
            System.loadLibrary("gnustl_shared");
            System.loadLibrary("LorrenoSDK");
            System.loadLibrary("GMCrypto");
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        AppContextHolder.init();
        AppContextHolder.setVersionInfo("1.5", "V3.11.3", "1.5");
        Log.i("LCOpenSDKInfo", "=============================================");
        Log.i("LCOpenSDKInfo", "SDKVersion : V3.11.3" +" || SVNVersion : Version");
        Log.i("LCOpenSDKInfo", "=============================================");
    }

    public static void prepare(){}
}
