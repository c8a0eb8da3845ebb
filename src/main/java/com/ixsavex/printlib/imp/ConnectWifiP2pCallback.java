package com.ixsavex.printlib.imp;

/**
 * describe ：连接回调接口
 */
public interface ConnectWifiP2pCallback {
   /**
    * Called from the socket worker thread, not the main thread.
    */
   void onSuccess();   //连接成功

   void onFailure(String error);   //连接失败
}
