package com.ixsavex.printlib.imp;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * describe ：发现附近设备的回调接口
 */
public interface DiscoverPeersCallback {
    /**
     * Called at most once per address per scan.
     */
    void DiscoverWifiP2pDevice(WifiP2pDevice device);   // 发现一个附近设备

    /**
     * Not called by this library.
     */
    void onFailure(String error);   //搜索失败
}
