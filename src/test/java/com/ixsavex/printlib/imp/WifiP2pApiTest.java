/*
 * Tests the library's public interface, with the main looper playing the phone's,
 * ShadowWifiP2pRadio as the radio and PrinterStandIn as the printer. setUp empties the radio and
 * runs Init, and tearDown closes and releases, so each test starts without leftover devices,
 * receivers or sockets. Discovery results arrive as posted main-looper tasks that idleMainLooper
 * runs. Connect and send report from worker threads into a Results queue. Results.await reads that
 * queue and advances the looper clock so that delayed retries fire.
 */
package com.ixsavex.printlib.imp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import app.wifidirect.WifiP2pServiceImpl;
import com.ixsavex.printlib.stubs.PrinterStandIn;
import com.ixsavex.printlib.stubs.ShadowWifiP2pRadio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WifiP2pApiTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final WifiP2pApi api = FscWifiP2pSdk.getInstance();
    /**
     * Tests set printerPort and discoverCallback through this cast, and join its thread.
     */
    private final WifiP2pServiceImpl service = (WifiP2pServiceImpl) api;

    @Before
    public void setUp() {
        // Clears the devices in range and the Robolectric shadow's state, so one test's printers
        // or queued failure never reach the next.
        ShadowWifiP2pRadio.reset();
        // Every connection goes to loopback; tests that connect also set printerPort to a listener
        // of their own.
        service.printerHost = "127.0.0.1";
        api.Init(context);
    }

    @After
    public void tearDown() {
        // One test has already released, so release runs twice there and the pair must tolerate
        // being repeated.
        api.CloseConnection();
        api.release();
    }

    // Init / release

    @Test
    public void initReceivesDiscoveryBroadcastsUntilRelease() {
        // Starting from STOPPED fixes a known state before checking that STARTED flips it.
        broadcastDiscoveryState(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        assertFalse(api.isDiscovering());
        broadcastDiscoveryState(WifiP2pManager.WIFI_P2P_DISCOVERY_STARTED);
        assertTrue(api.isDiscovering());

        // Once released, the receiver no longer hears the STOPPED broadcast, so isDiscovering
        // keeps its last value, true.
        api.release();
        broadcastDiscoveryState(WifiP2pManager.WIFI_P2P_DISCOVERY_STOPPED);
        assertTrue(api.isDiscovering());
    }

    // Discovery

    @Test
    public void discoverPeersReportsEachPrinterOncePerScan() {
        ShadowWifiP2pRadio.putInRange("Printer A", "02:00:00:00:00:0a");
        ShadowWifiP2pRadio.putInRange("Printer B", "02:00:00:00:00:0b");
        List<String> found = new ArrayList<>();
        DiscoverPeersCallback callback = new DiscoverPeersCallback() {
            @Override
            public void DiscoverWifiP2pDevice(WifiP2pDevice device) {
                found.add(device.deviceName + " " + device.deviceAddress);
            }

            @Override
            public void onFailure(String error) {
            }
        };
        // Peers changed by another app's scan, before this app's first: nothing reported, no crash.
        service.discoverCallback = null;
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idleMainLooper();

        // The radio posts success, the STARTED state and a peers-changed broadcast; idling runs
        // them, and the test expects one report per device in range.
        api.DiscoverPeers(callback);
        idleMainLooper();
        // Sorting makes the check independent of the order in which devices are reported.
        Collections.sort(found);
        List<String> both = List.of("Printer A 02:00:00:00:00:0a", "Printer B 02:00:00:00:00:0b");
        assertEquals(both, found);

        found.clear();
        // A peers-changed broadcast with no new DiscoverPeers call must report nothing, because
        // each scan reports its devices once.
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        idleMainLooper();
        assertEquals(List.of(), found);

        // A fresh scan reports both devices again, so the once-only rule holds per scan, not for
        // the life of the instance.
        api.DiscoverPeers(callback);
        idleMainLooper();
        Collections.sort(found);
        assertEquals(both, found);
    }

    @Test
    public void isDiscoveringFollowsTheScan() {
        // Stopping first gives a false state whatever earlier steps left.
        api.StopDiscover();
        idleMainLooper();
        assertFalse(api.isDiscovering());

        // A null callback still starts the scan; the peers-changed broadcast that follows must not
        // throw.
        api.DiscoverPeers(null);
        idleMainLooper();
        assertTrue(api.isDiscovering());

        // a discovery broadcast without the state leaves it as it was
        context.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_DISCOVERY_CHANGED_ACTION));
        idleMainLooper();
        assertTrue(api.isDiscovering());
    }

    // Connect, send and close

    @Test
    public void connectRefusedByRadioReportsReason() throws Exception {
        // The radio's next action fails with the BUSY code, and the library is expected to report
        // that code by name.
        shadowOf((WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE))
                .setNextActionFailure(WifiP2pManager.BUSY);

        Results results = new Results();
        api.ConnectWifiP2pDevice("02:00:00:00:00:0a", results);
        assertEquals("BUSY", results.await());
    }

    @Test
    public void connectRetriesUntilItGivesUpAndEachConnectRetriesAgain() throws Exception {
        int port;
        // The port is bound and then freed, so nothing listens on it and every connection try is
        // refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        service.printerPort = port;
        Results results = new Results();
        api.ConnectWifiP2pDevice("02:00:00:00:00:0a", results);
        // The library gives up after its retries; await advances the clock one second per empty
        // poll so that the retry delays pass.
        assertEquals("连接失败！", results.await());

        // The second connect's first try fails too; the printer starts before its retry.
        api.ConnectWifiP2pDevice("02:00:00:00:00:0a", results);
        idleMainLooper();
        // Joining the worker means the first try has failed; the empty queue shows the library is
        // waiting to retry rather than giving up.
        service.thread.join(5000);
        assertNull(results.queue.poll());
        // The listener starts only now, so the retry that await's clock steps trigger is the one
        // that connects.
        PrinterStandIn printer = new PrinterStandIn(port);
        assertEquals(Results.SUCCESS, results.await());
        assertTrue(printer.awaitConnection(5000));
    }

    @Test
    public void connectSendAndCloseReachThePrinter() throws Exception {
        PrinterStandIn printer = new PrinterStandIn(0);
        service.printerPort = printer.getPort();
        Results results = new Results();
        api.ConnectWifiP2pDevice("02:00:00:00:00:0a", results);
        assertEquals(Results.SUCCESS, results.await());
        assertTrue(printer.awaitConnection(5000));

        // 257 bytes is one past the limit, and the test expects this message.
        api.SendData(new byte[257], results);
        assertEquals("数据长度超过256，请分包发送", results.await());

        byte[] receipt = "Coffee 3.50\nTotal 3.50\n".getBytes(StandardCharsets.UTF_8);
        api.SendData(receipt, results);
        assertEquals(Results.SUCCESS, results.await());

        api.CloseConnection();
        assertTrue(printer.awaitEndOfStream(5000));
        // An exact match shows the refused 257 bytes never reached the printer and the connection
        // stayed usable.
        assertArrayEquals(receipt, printer.received());
    }

    @Test
    public void sendDataWithoutOpenConnectionFails() throws Exception {
        api.CloseConnection();
        Results results = new Results();
        api.SendData(new byte[] {0x1b, 0x40}, results);
        // The test only requires the error text to begin with "java.".
        assertTrue(results.await().startsWith("java."));
    }

    private static void broadcastDiscoveryState(int state) {
        ShadowWifiP2pRadio.broadcastDiscoveryState(state);
        idleMainLooper();
    }

    private static void idleMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what the library reports on its worker threads. */
    private static final class Results implements ConnectWifiP2pCallback, SendDataCallback {
        static final String SUCCESS = "success";
        final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            queue.add(SUCCESS);
        }

        @Override
        public void onFailure(String error) {
            queue.add(error);
        }

        /** Runs the main looper, a second of its clock at a time for the retries, until a result. */
        String await() throws InterruptedException {
            // At most 200 polls of 50 ms each, about 10 seconds of real waiting and 200 seconds of
            // looper time, before it fails.
            for (int i = 0; i < 200; i++) {
                String result = queue.poll(50, TimeUnit.MILLISECONDS);
                if (result != null) {
                    return result;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            throw new AssertionError("no result from the library");
        }
    }
}
