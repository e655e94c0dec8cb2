package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.metrics.DogStatsDService;
import com.zaldetra.controlm.services.server.metrics.MetricsStorage;

import io.modelcontextprotocol.spec.McpStreamableServerSession;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.ObjectProvider;

import reactor.core.publisher.Mono;

/** The MCP usage that the sampler sends to DogStatsD: gauges of users and sessions, a point per user. */
class McpDatadogMetricsSamplerTest {

    @Test
    @SuppressWarnings("unchecked")
    void sendsSessionsPerUserOfTheOpenSessions() throws Exception {
        McpSessionContext context = new McpSessionContext();
        SessionAwareServerSessionFactory factory = new SessionAwareServerSessionFactory(context, 0, request -> true);
        int[] ids = {0};
        factory.setDelegate(request -> new McpStreamableServerSession.McpStreamableServerSessionInit(new McpStreamableServerSession(
                "s" + ++ids[0], null, null, Duration.ofSeconds(1), Map.of(), Map.of()), Mono.empty()));
        for (String owner : List.of("userA", "userA", "userB")) {
            context.bindSessionOwner(factory.startSession(null).session().getId(), owner);
        }
        McpStreamingServerConfiguration streaming = mock(McpStreamingServerConfiguration.class);
        when(streaming.getSessionAwareServerSessionFactory()).thenReturn(factory);
        SystemParametersService parameters = mock(SystemParametersService.class);
        when(parameters.isEnabled(SystemParameter.EnableMcpServer, null)).thenReturn(true);
        ObjectProvider<McpStreamingServerConfiguration> streamingProvider = mock(ObjectProvider.class);
        when(streamingProvider.getIfAvailable()).thenReturn(streaming);
        ObjectProvider<McpSessionContext> contextProvider = mock(ObjectProvider.class);
        when(contextProvider.getIfAvailable()).thenReturn(context);

        try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            agent.setSoTimeout(5000);
            DogStatsDService dogStatsD = new DogStatsDService("localhost", agent.getLocalPort(), "test");
            new McpDatadogMetricsSampler(new MetricsStorage(dogStatsD, mock(ObjectProvider.class), true), dogStatsD,
                    parameters, streamingProvider, contextProvider).sample();
            List<String> points = new ArrayList<>();
            try {
                while (points.stream().filter(p -> p.startsWith("test.mcp.")).count() < 7) {
                    DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
                    agent.receive(packet);
                    points.addAll(List.of(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n")));
                }
            } catch (SocketTimeoutException e) {
                // the assertions below say what is missing
            }
            dogStatsD.close();
            assertThat(points).contains("test.mcp.enabled:1|g", "test.mcp.active_users:2|g", "test.mcp.active_sessions:3|g",
                    "test.mcp.max_sessions_per_user:2|g", "test.mcp.avg_sessions_per_user:1.5|g");
            assertThat(points.stream().filter(p -> p.startsWith("test.mcp.sessions_per_user:"))).containsExactlyInAnyOrder(
                    "test.mcp.sessions_per_user:2|d", "test.mcp.sessions_per_user:1|d");
        }
    }
}
