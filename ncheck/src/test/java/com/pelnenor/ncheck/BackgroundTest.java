/*
 * Checks the server's work outside requests: a UDP probe must be answered with the server's port,
 * and an error logged through LoggerUtil must be found by ApplicationLogService.
 */
package com.pelnenor.ncheck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnenor.ncheck.bo.ApplicationLog;
import com.pelnenor.ncheck.service.ApplicationLogService;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/**
 * What runs beside the requests: the discovery beacon and the logs kept in the database.
 */
class BackgroundTest extends MariaDbServerTest {

    @Autowired
    private ApplicationLogService applicationLogService;

    @Test
    void beaconAnswersAProbeWithTheServerPort() throws Exception {
        // The 5-second timeout makes receive throw instead of blocking forever when nothing
        // answers.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(5000);
            byte[] probe = "NCheck5".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getLoopbackAddress(), 35892));
            // A 64-byte buffer is enough for the expected answer; a longer one would be cut off.
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            socket.receive(answer);
            // The first server started in this JVM holds the beacon's port and answers with its own port.
            assertTrue(new String(answer.getData(), 0, answer.getLength(), StandardCharsets.UTF_8).matches("NCheck5_\\d+"));
        }
    }

    @Test
    void errorsAreKeptInTheDatabase() {
        // The nanoTime suffix makes the message unique, so exactly one stored ERROR entry is
        // expected to contain it.
        String message = "probe error " + System.nanoTime();
        LoggerUtil.logError("BackgroundTest", message);
        assertEquals(1, applicationLogService.getAllLogs(ApplicationLog.Level.ERROR, "", message, null, null,
                PageRequest.of(0, 10)).getData().size());
    }
}
