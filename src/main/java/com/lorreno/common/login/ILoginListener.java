/*
 * Declares the callbacks the P2P login layer makes on disconnect, on login completion and with
 * diagnostic text.
 */
package com.lorreno.common.login;

/**
 * Callbacks of the P2P login layer.
 */
public interface ILoginListener {
    void onNetSDKDisconnect(String id);

    void onLoginResult(int errorCode, String deviceId, int status);

    void onP2PLogInfo(String info);
}
