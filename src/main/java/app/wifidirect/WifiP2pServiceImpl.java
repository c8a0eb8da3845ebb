/*
 * Implements the printer library's Wi-Fi Direct API. It scans for peers, connects to one, then
 * opens a TCP socket to a fixed printer address and writes print data over it. Init must come
 * first, because it sets up the manager, channel and receiver that later calls use. Peers arrive
 * through the receiver and go to the discovery callback, deduplicated by address. A successful
 * connect hands off to SocketConnectTask, which fills in the socket and stream that SendData and
 * CloseConnection use; all this state sits in public fields shared with that task.
 */
package app.wifidirect;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.util.Log;

import com.ixsavex.printlib.imp.ConnectWifiP2pCallback;
import com.ixsavex.printlib.imp.DiscoverPeersCallback;
import com.ixsavex.printlib.imp.SendDataCallback;
import com.ixsavex.printlib.imp.WifiP2pApi;

import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;

public final class WifiP2pServiceImpl implements WifiP2pApi {

   public Context context;
   public WifiP2pManager manager;
   public WifiP2pManager.Channel channel;
   /**
    * Set only by the discovery-changed broadcast, not by DiscoverPeers or StopDiscover, so it
    * changes only once the system reports the new state.
    */
   public boolean discovering = false;
   public DiscoverPeersCallback discoverCallback;
   public ConnectWifiP2pCallback connectCallback;
   public final DiscoveryActionListener discoveryListener = new DiscoveryActionListener();

   public Thread thread;
   public Socket socket;
   public OutputStream outputStream;
   // The printer that SocketConnectTask opens its socket to; a raw printing port by default.
   public String printerHost = "192.168.1.1";
   public int printerPort = 9100;
   /**
    * Counts socket retries in SocketConnectTask; each connect starts it again at 0.
    */
   public int retryCount = 0;   // 重连接次数

   @Override
   public void Init(Context context) {
      this.context = context;
      // The channel is given the main looper, so manager callbacks, including the requestPeers
      // result, run on the main thread.
      manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
      //第一步，通过系统服务初始化WifiP2pManager
      channel = manager.initialize(context, context.getMainLooper(), null);

      // 接收WiFi Direct广播的IntentFilter
      IntentFilter intentFilter = new IntentFilter();
      // WiFi Direct 特定事件
      intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
      intentFilter.addAction(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
      context.registerReceiver(peerReceiver, intentFilter);
   }

   @Override
   public boolean isDiscovering() {
      return discovering;
   }

   @Override
   public void release() {
      try {
         // unregisterReceiver throws if the receiver is not registered, as on a second release;
         // that exception, or one from a null context before Init, is ignored.
         context.unregisterReceiver(peerReceiver);
      } catch (Exception e) {
      }
   }

   @SuppressLint("MissingPermission")
   @Override
   public void DiscoverPeers(DiscoverPeersCallback callback) {
      // Clearing the seen addresses makes each new scan report every device again, including ones
      // found by an earlier scan.
      deviceAddresses.clear();
      this.discoverCallback = callback;
      //第一步，搜索设备
      manager.discoverPeers(channel, discoveryListener);
   }

   @Override
   public void StopDiscover() {
      try {
         manager.stopPeerDiscovery(channel, discoveryListener);
      } catch (Exception e) {
      }
   }

   @SuppressLint("MissingPermission")
   @Override
   public void ConnectWifiP2pDevice(String deviceAddress, ConnectWifiP2pCallback callback) {
      this.connectCallback = callback;
      retryCount = 0;
      //第三步，连接设备
      WifiP2pConfig config = new WifiP2pConfig();
      config.deviceAddress = deviceAddress;
      // This only starts the P2P connection; the socket is opened later from
      // connectListener.onSuccess.
      manager.connect(channel, config, connectListener);
   }

   @Override
   public void SendData(byte[] data, SendDataCallback callback) {
      // Each call writes on its own new thread, so the callback runs off the main thread.
      new Thread(new Runnable() {
         @Override
         public void run() {
            // The limit is strict: a 256-byte array is sent, while a 257-byte one is refused
            // without writing.
            if (data.length > 256) {
               //分包发送
               callback.onFailure("数据长度超过256，请分包发送");
               return;
            }
            // With no socket opened, outputStream is null and the resulting exception reaches
            // onFailure as its string.
            try {
               //第五步，发送数据
               outputStream.write(data);
               outputStream.flush();
               callback.onSuccess();
            } catch (Exception e) {
               callback.onFailure(e.toString());
            }
         }
      }).start();
   }

   @Override
   public void CloseConnection() {
      Log.e("vvvv", "关闭连接======== ");
      try {
         // Closes the stream, then the socket, then interrupts the connect thread inside one try,
         // so an exception from an earlier step skips the later ones and is only logged.
         if (outputStream != null) {
            outputStream.close();
         }
         if (socket != null) {
            socket.close();
         }
         if (thread != null) {
            thread.interrupt();
         }

      } catch (Exception e) {
         Log.e("vvvv", "关闭连接异常: " + e.toString());
      }
   }


   // 连接设备的回调
   public final WifiP2pManager.ActionListener connectListener = new WifiP2pManager.ActionListener() {
      @Override
      public void onSuccess() {
         Log.e("vvv", "=======connectactionListener===onSuccess====");
         //第四步，连接成功，开子线程执行socket
         thread = new Thread(new SocketConnectTask(WifiP2pServiceImpl.this));
         thread.start();
      }

      @Override
      public void onFailure(int reason) {
         Log.e("vvv", "=======connectactionListener===onFailure====" + reason);
         String msg;
         switch (reason) {
            case WifiP2pManager.P2P_UNSUPPORTED:
               msg = "P2P_UNSUPPORTED";
               break;
            case WifiP2pManager.BUSY:
               msg = "BUSY";
               break;
            case WifiP2pManager.NO_SERVICE_REQUESTS:
               msg = "NO_SERVICE_REQUESTS";
               break;
            case WifiP2pManager.ERROR:
               msg = "ERROR";
               break;
            default:
               // Codes not listed above are reported with their number, as "UNKNOWN: " followed by
               // the code.
               msg = "UNKNOWN: " + reason;
               break;
         }

         connectCallback.onFailure(msg);
      }
   };

   /**
    * Addresses already reported in the current scan, so each device reaches the callback only
    * once.
    */
   public final ArrayList<String> deviceAddresses = new ArrayList<>();

   // 监听发现附近设备的广播接收器
   public final BroadcastReceiver peerReceiver = new BroadcastReceiver() {
      @SuppressLint({"MissingPermission", "NewApi"})
      @Override
      public void onReceive(Context context, Intent intent) {
         if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(intent.getAction())) {

            //第二步，当发现设备后，此广播收到消息
            manager.requestPeers(channel, peers -> {
               // requestPeers returns the whole current list on every change, so the contains
               // check stops devices already reported from being sent again.
               for (WifiP2pDevice device : peers.getDeviceList()) {
                  if (!deviceAddresses.contains(device.deviceAddress)) {
                     deviceAddresses.add(device.deviceAddress);
                     // Before DiscoverPeers (another app's scan) there is no callback to report to.
                     if (discoverCallback != null) {
                        discoverCallback.DiscoverWifiP2pDevice(device);
                     }
                     Log.e("WiFiDirect" , "======Device: " + device.deviceName + " - " + device.deviceAddress);
                  }
               }
            });
         } else if (WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION.equals(intent.getAction())) {
            // -1 is returned when the extra is missing; it matches neither state, so discovering
            // stays as it was.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, -1);
            if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED) {
               discovering = true;
               Log.e("WiFiDirect", "======" +  "状态: 正在搜索设备...: ");
            } else if (state == WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED) {
               Log.e("WiFiDirect", "======" +  "状态: 搜索已停止 ");
               discovering = false;
            }

         }
      }
   };

   /**
    * Bound to the looper of the thread that constructs the service; SocketConnectTask uses it to
    * schedule retries one second apart.
    */
   public final Handler handler = new Handler();
}
