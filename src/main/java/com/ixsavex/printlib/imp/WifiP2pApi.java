package com.ixsavex.printlib.imp;

import android.content.Context;

/**
 * describe ：wifi p2p的api
 */
public interface WifiP2pApi {

    /**
     * Must precede every other call.
     */
    void Init(Context context);    //初始化

    boolean isDiscovering();     //是否在搜索设备中

    void release();     //释放广播接收器

    void DiscoverPeers(DiscoverPeersCallback callback);   //搜索周边Wifi设备

    void StopDiscover();     //停止搜索周边Wifi设备

    void ConnectWifiP2pDevice(String deviceAddress, ConnectWifiP2pCallback callback);   //连接附近设备

    /**
     * At most 256 bytes per call.
     */
    void SendData(byte[] data, SendDataCallback callback);   //发送打印数据
    
    void CloseConnection();     // 断开
}
