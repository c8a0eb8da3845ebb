/*
 * Drives the library end to end against the fake radio and printer. Two devices are put in range,
 * and the library is pointed at a loopback printer listener. Then discovery, connect, three sends
 * and close run in that order, and the bytes the printer received are printed at the end.
 * Discovery answers are posted to the main looper, so they only run when it is idled. Connect and
 * send report from worker threads through Done, so each of those calls is followed by acquire,
 * which blocks until its report arrives.
 */
package com.ixsavex.printlib.example;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import app.wifidirect.WifiP2pServiceImpl;
import com.ixsavex.printlib.imp.ConnectWifiP2pCallback;
import com.ixsavex.printlib.imp.DiscoverPeersCallback;
import com.ixsavex.printlib.imp.FscWifiP2pSdk;
import com.ixsavex.printlib.imp.SendDataCallback;
import com.ixsavex.printlib.imp.WifiP2pApi;
import com.ixsavex.printlib.stubs.PrinterStandIn;
import com.ixsavex.printlib.stubs.ShadowWifiP2pRadio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.Semaphore;

/**
 * A calling app's use of printlib on the stand-ins: find printers, connect to one, print, close.
 * Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void print() throws Exception {
        // These two devices are what the radio's requestPeers returns, so discovery prints both.
        ShadowWifiP2pRadio.putInRange("Kitchen printer", "02:00:00:00:00:0a");
        ShadowWifiP2pRadio.putInRange("Counter printer", "02:00:00:00:00:0b");
        // Port 0 lets the listener take any free port, and getPort then tells the library where
        // that is.
        PrinterStandIn printer = new PrinterStandIn(0);

        WifiP2pApi api = FscWifiP2pSdk.getInstance();
        ((WifiP2pServiceImpl) api).printerHost = "127.0.0.1";
        ((WifiP2pServiceImpl) api).printerPort = printer.getPort();
        api.Init(RuntimeEnvironment.getApplication());

        api.DiscoverPeers(new DiscoverPeersCallback() {
            @Override
            public void DiscoverWifiP2pDevice(WifiP2pDevice device) {
                System.out.println("Found " + device.deviceName + " at " + device.deviceAddress);
            }

            @Override
            public void onFailure(String error) {
                System.out.println("Discovery failed: " + error);
            }
        });
        // The radio posts its answers to the main looper, which Robolectric holds until idle;
        // without this, no device would be printed.
        shadowOf(Looper.getMainLooper()).idle();
        api.StopDiscover();

        Done done = new Done();
        api.ConnectWifiP2pDevice("02:00:00:00:00:0a", done);
        // Idling first runs the radio's main-looper answer to connect before the app waits on the
        // semaphore.
        shadowOf(Looper.getMainLooper()).idle();
        done.acquire();

        // Each line is awaited before the next one is sent, so the printer gets them in this
        // order.
        for (String line : new String[] {"Order 42\n", "1 x Noodles  6.00\n", "Total        6.00\n"}) {
            api.SendData(line.getBytes(StandardCharsets.UTF_8), done);
            done.acquire();
        }

        // Closing the library's socket is what lets awaitEndOfStream return; release comes after
        // it.
        api.CloseConnection();
        api.release();
        // The boolean result is ignored, so after 5 seconds whatever has arrived is printed.
        printer.awaitEndOfStream(5000);
        System.out.print("The printer received:\n" + new String(printer.received(), StandardCharsets.UTF_8));
    }

    /** Connect and send report on worker threads; each report releases the waiting app. */
    private static final class Done extends Semaphore implements ConnectWifiP2pCallback, SendDataCallback {
        Done() {
            // Zero permits, so each acquire waits for exactly one report.
            super(0);
        }

        @Override
        public void onSuccess() {
            release();
        }

        @Override
        public void onFailure(String error) {
            System.out.println("Failed: " + error);
            // A failure also releases, so the example prints the error and carries on instead of
            // blocking forever.
            release();
        }
    }
}
