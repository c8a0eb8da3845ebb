/*
 * Hands out one shared service through double-checked locking; the volatile field lets the
 * unlocked check see a fully built instance, which still needs Init.
 */
package com.ixsavex.printlib.imp;

import app.wifidirect.WifiP2pServiceImpl;

/**
 * describe ：使用单例获取接口api
 */
public class FscWifiP2pSdk {

    private static volatile WifiP2pServiceImpl singleton;

    public static WifiP2pApi getInstance() {
        if (singleton == null) {
            synchronized (WifiP2pApi.class) {
                if (singleton == null) {
                    singleton = new WifiP2pServiceImpl();
                }
            }
        }
        return singleton;
    }
}
