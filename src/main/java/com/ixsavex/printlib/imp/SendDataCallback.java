/*
 * Reports the result of one SendData call, from its worker thread.
 */
package com.ixsavex.printlib.imp;

/**
 * describe ：发送数据的回调接口
 */
public interface SendDataCallback {
    void onSuccess();

    void onFailure(String error);
}
