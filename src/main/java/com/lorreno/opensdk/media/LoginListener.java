/*
 * Singleton that fans login events from the common login layer out to observers, each registered
 * with one device id. Observers are weak keys of a WeakHashMap, so one no longer held elsewhere
 * drops out without removeObserver, and adding an observer again replaces its id. Every callback,
 * add and remove locks the same map.
 */
package com.lorreno.opensdk.media;

import com.lorreno.common.login.ILoginListener;

import java.util.Map;
import java.util.WeakHashMap;

public class LoginListener implements ILoginListener {

    public interface ILoginObserver {
        void onDisconnect(String deviceId);

        void onLoginResult2(int errorCode, String deviceId, int status);
    }

    private final Map<ILoginObserver, String> observers = new WeakHashMap<>();

    private LoginListener() {}

    public static LoginListener getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addObserver(ILoginObserver observer, String id) {
        synchronized (observers) {
            observers.put(observer, id);
        }
    }

    public void removeObserver(ILoginObserver observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    @Override
    public void onNetSDKDisconnect(String id) {
        synchronized (observers) {
            if (observers.size() == 0) {
                return;
            }

            // Delivery runs inside the lock while iterating the entries, so an observer must not
            // add or remove observers from its callback; stored ids must be non-null, as equals is
            // called on them.
            for (Map.Entry<ILoginObserver, String> entry : observers.entrySet()) {
                if (entry.getValue().equals(id)) {
                    entry.getKey().onDisconnect(id);
                }
            }
        }
    }

    @Override
    public void onLoginResult(int errorCode, String deviceId, int status) {
        synchronized (observers) {
            if (observers.size() == 0) {
                return;
            }


            for (Map.Entry<ILoginObserver, String> entry : observers.entrySet()) {
                if (entry.getValue().equals(deviceId)) {
                    entry.getKey().onLoginResult2(errorCode, deviceId, status);
                }
            }
        }
    }

    @Override
    public void onP2PLogInfo(String info) {
    }

    private static class InstanceHolder {
        private static final LoginListener INSTANCE = new LoginListener();
    }

}
