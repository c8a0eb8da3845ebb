/*
 * Stand-in for the phone's Wi-Fi Direct radio: a Robolectric shadow of WifiP2pManager, registered
 * for every run in robolectric.properties. Robolectric's own shadow keeps initialize and connect;
 * this adds the three calls that printlib makes, answered on the main looper as the phone does.
 * The devices in range are the ones a test or the example puts there; reset() empties the list.
 */
package com.ixsavex.printlib.stubs;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.util.ArrayList;

@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private static final ArrayList<WifiP2pDevice> devicesInRange = new ArrayList<>();

    /** Puts a device in range, to be found by the next peer request. */
    public static void putInRange(String deviceName, String deviceAddress) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = deviceName;
        device.deviceAddress = deviceAddress;
        devicesInRange.add(device);
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        // Always reports success, unlike Android, which may report BUSY or ERROR; a null listener,
        // which Android accepts, throws here.
        onMainLooper(() -> {
            listener.onSuccess();
            broadcastDiscoveryState(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        });
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        onMainLooper(() -> {
            listener.onSuccess();
            broadcastDiscoveryState(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        });
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
        WifiP2pDeviceList peers = new WifiP2pDeviceList(new ArrayList<>(devicesInRange));
        onMainLooper(() -> listener.onPeersAvailable(peers));
    }

    /** Robolectric calls resetters of its own shadows only, so tests call this one themselves. */
    public static void reset() {
        ShadowWifiP2pManager.reset();
        devicesInRange.clear();
    }

    /** Broadcasts the discovery state as the phone does; tests send it on their own too. */
    public static void broadcastDiscoveryState(int state) {
        Intent intent = new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION);
        intent.putExtra(WifiP2pManager.EXTRA_DISCOVERY_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static void onMainLooper(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }
}
