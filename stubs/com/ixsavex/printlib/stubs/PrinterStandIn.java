/*
 * Stand-in for the printer: a TCP listener on the loopback address in the manner of a raw printing
 * port. It accepts one socket from the library and keeps every byte that arrives on it, until the
 * library closes it.
 */
package com.ixsavex.printlib.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PrinterStandIn {

    private final ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final CountDownLatch connected = new CountDownLatch(1);
    private final CountDownLatch endOfStream = new CountDownLatch(1);

    /** Listens on the given port of 127.0.0.1, or on a free one for 0. */
    public PrinterStandIn(int port) throws IOException {
        server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "printer");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        try (ServerSocket listener = server; Socket socket = listener.accept()) {
            connected.countDown();
            InputStream in = socket.getInputStream();
            byte[] buffer = new byte[512];
            for (int n; (n = in.read(buffer)) != -1; ) {
                synchronized (received) {
                    received.write(buffer, 0, n);
                }
            }
            endOfStream.countDown();
        } catch (IOException e) {
            // the listener was closed or the socket broke: nothing more arrives
        }
    }

    public boolean awaitConnection(long millis) throws InterruptedException {
        return connected.await(millis, TimeUnit.MILLISECONDS);
    }

    /** Waits for the library to close its socket. */
    public boolean awaitEndOfStream(long millis) throws InterruptedException {
        return endOfStream.await(millis, TimeUnit.MILLISECONDS);
    }

    public byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }
}
