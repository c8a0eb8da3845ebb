/*
 * Logs whether a request to start or stop peer discovery succeeded; on failure it logs the reason
 * code and does nothing else.
 */
package app.wifidirect;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

public final class DiscoveryActionListener implements WifiP2pManager.ActionListener {

      @Override
      public void onSuccess() {
         Log.e("vvv", "=======ActionListener===onSuccess====");
      }

      @Override
      public void onFailure(int reason) {
         Log.e("vvv", "=======ActionListener===onFailure====" + reason);
      }
   }
