/*
 * Opens the TCP socket to the printer after a Wi-Fi Direct connect succeeds. It runs on a worker
 * thread and writes its results into the owning service's public fields. On success it stores the
 * output stream, reports to the connect callback and stops peer discovery. On failure it closes
 * the socket and, one second later, starts a fresh task on the owner's handler, until the owner's
 * retry count reaches 4.
 */
package app.wifidirect;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

// socket连接，需要开子线程，失败重试机制
public final class SocketConnectTask implements Runnable {
   public final WifiP2pServiceImpl owner;

   public SocketConnectTask(WifiP2pServiceImpl owner) {
      this.owner = owner;
   }

   @Override
   public void run() {
      try {
         //第四步，连接成功后执行的代码
         // A socket left open by an earlier connect is closed before it is replaced.
         if (owner.socket != null) {
            owner.socket.close();
         }
         owner.socket = new Socket();
         // The printer's address and port as set on the owner, with a 5000 ms connect timeout.
         owner.socket.connect(new InetSocketAddress(owner.printerHost, owner.printerPort), 5000);

         owner.socket.setTcpNoDelay(true);
         owner.socket.setKeepAlive(true);
         owner.outputStream = owner.socket.getOutputStream();

         owner.socket.getInputStream();
         if (owner.outputStream == null) {
            Log.e("vvvv", "=====socket  null=======");
            owner.connectCallback.onFailure("连接失败！");
         } else {
            owner.connectCallback.onSuccess();
         }

         //连接上socket就停止发现设备
         owner.manager.stopPeerDiscovery(owner.channel, owner.discoveryListener);

      } catch (Exception e) {
         Log.e("vvvv", "=====socket  Exception=======" + e.toString());
         // retryCount starts at 0, so failures at counts 0 through 3 each schedule a retry, giving
         // five attempts in all.
         if (owner.retryCount < 4) {
            if (owner.socket != null) {
               try {
                  owner.socket.close();
               } catch (IOException ex) {
                  throw new RuntimeException(ex);
               }
            }

            owner.retryCount++;
            /**
             * 失败重连接机制
             */
            owner.handler.postDelayed(new Runnable() {
               @Override
               public void run() {
                  //提交子线程去执行连接操作
                  owner.thread = new Thread(new SocketConnectTask(owner));
                  owner.thread.start();
               }
            }, 1000);

         } else {
            // Once retries run out the caller gets a single failure and the stream, socket and
            // thread are torn down.
            owner.connectCallback.onFailure("连接失败！");
            owner.CloseConnection();
         }
      }
   }
}
