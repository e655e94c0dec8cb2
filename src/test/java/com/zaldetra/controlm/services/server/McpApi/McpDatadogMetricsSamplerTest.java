/*
 * Starts the whole server on a random port with metrics on and a short sample interval, and points
 * its DogStatsD port at a UDP socket that the test owns. The test opens two MCP sessions with two
 * different tokens. It then reads datagrams until both the active-sessions and active-users gauges
 * have arrived with value 2, or until ten seconds pass, and asserts that both arrived.
 */
package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The MCP usage that the server samples and sends to a DogStatsD agent, here a UDP socket of the test's own. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"metrics.enabled=true", "metrics.sample.interval.ms=200"})
class McpDatadogMetricsSamplerTest {
    // Static because the property source fills it before the context starts, and the test reads
    // from it afterwards.
    private static DatagramSocket agent;

    @LocalServerPort
    int port;

    @DynamicPropertySource
    static void dogStatsDAgent(DynamicPropertyRegistry registry) throws SocketException {
        // Port 0 lets the operating system pick a free port. The receive timeout makes receive
        // throw instead of blocking forever when nothing is sent.
        agent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        agent.setSoTimeout(10000);
        registry.add("metrics.dogstatsd.port", agent::getLocalPort);
    }

    @Test
    void sendsTheSessionsAndUsersOfTheOpenSessions() throws Exception {
        McpTestClient mcp = new McpTestClient(port);
        mcp.openSession("emuser-api-token-1");
        mcp.openSession("operator-api-token-1");

        List<String> expected = List.of("controlm.api.mcp.active_sessions:2|g", "controlm.api.mcp.active_users:2|g");
        Set<String> points = new HashSet<>();
        long deadline = System.currentTimeMillis() + 10000;
        // The loop stops at the deadline even if datagrams keep arriving without the expected
        // points.
        while (!points.containsAll(expected) && System.currentTimeMillis() < deadline) {
            DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
            agent.receive(packet);
            // One datagram can carry several points, one per line, so each datagram is split and
            // every point is collected.
            points.addAll(List.of(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")));
        }
        agent.close();
        assertThat(points).containsAll(expected);
    }
}
