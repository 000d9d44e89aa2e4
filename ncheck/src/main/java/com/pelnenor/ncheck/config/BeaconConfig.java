/*
 * In standalone deployments, answers UDP discovery probes so that clients can learn the web
 * server's port. Once the embedded server starts, it binds a fixed UDP port and starts a thread
 * that waits for datagrams. Each datagram containing the DATA marker gets a reply sent from a
 * fresh socket, made of DATA, an underscore and the server port. On shutdown the stop flag is set
 * and the socket closed, which unblocks the waiting receive so the loop can end.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.context.ServletWebServerInitializedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

@Component
public class BeaconConfig implements ApplicationListener<ServletWebServerInitializedEvent> {

    @Value("${application.instance}")
    private DeploymentType deploymentType;

    private static final String LOG_TAG = BeaconConfig.class.getSimpleName();
    private static final String DATA = "NCheck5";
    /**
     * This is the size of the receive buffer; any longer probe is truncated to it.
     */
    private static final int PACKET_LENGTH = 10;

    private DatagramSocket socket;
    /**
     * The field is volatile so the listener thread sees the flag set by the shutdown thread.
     */
    private volatile boolean stopBeacon;
    private DatagramPacket packet;

    /**
     * The web server's port, filled in once the server has started; this is the number sent in
     * replies.
     */
    private int port = 0;

    @PreDestroy
    private void destroy() {
        if (deploymentType.isStandalone()) {
            LoggerUtil.log(LOG_TAG, "Stopping beacon");
            stopBeacon = true;
            if (socket != null) {
                socket.close();
            }
        }
    }

    private static void sendServiceLocation(final InetAddress host, final int port, int serverPort) {
        // A separate short-lived socket sends the reply to the sender's address and port, and
        // try-with-resources closes it afterwards.
        try (final DatagramSocket socket = new DatagramSocket()){
            // Example: with server port 8443, the reply payload is DATA followed by _8443, encoded
            // as UTF-8.
            final byte[] data = String.valueOf(DATA + "_" + serverPort).getBytes(StandardCharsets.UTF_8);
            final DatagramPacket sendPacket = new DatagramPacket(data, data.length, host, port);
            socket.send(sendPacket);
        } catch (Exception ex) {
            LoggerUtil.logError(LOG_TAG, "Failed to send service location", ex);
        }
    }

    private void runBeacon() {
        while (!stopBeacon) {
            try {
                socket.receive(packet);
                // The whole buffer is decoded, and trim drops the trailing zero bytes in its
                // unused part.
                final String msg = new String(packet.getData(), StandardCharsets.UTF_8).trim();
                if (msg.contains(DATA)) {
                    sendServiceLocation(packet.getAddress(), packet.getPort(), port);
                }
                // receive shrinks the packet length to the size of the datagram it got, so the
                // length is reset to the full buffer before the next receive.
                packet.setLength(PACKET_LENGTH);
            } catch (IOException ex) {
                LoggerUtil.logError(LOG_TAG, "Failed to run beacon", ex);
            }
        }
    }

    @Override
    public void onApplicationEvent(final ServletWebServerInitializedEvent event) {
        if (deploymentType.isStandalone()) {
            port = event.getWebServer().getPort();
            try {
                // The listen port is fixed; if it is already bound, the beacon does not start and
                // only an error is logged.
                socket = new DatagramSocket(35892);
                stopBeacon = false;
                packet = new DatagramPacket(new byte[PACKET_LENGTH], PACKET_LENGTH);
                new Thread(this::runBeacon).start();
            } catch (SocketException ex) {
                LoggerUtil.logError(LOG_TAG, "Failed to run beacon", ex);
            }
        }
    }
}
