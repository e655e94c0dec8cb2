package com.zaldetra.controlm.services.server.McpApi;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.zaldetra.controlm.services.mcp.http.McpErrorCodes;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory;
import com.zaldetra.controlm.services.mcp.registry.ToolSpecFactory.ToolSpec;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import io.modelcontextprotocol.spec.McpStreamableServerSession;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletResponse;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import reactor.core.publisher.Mono;

/** The rules of MCP sessions, read-only mode and toolsets. */
class McpSessionRulesTest {
    private final McpSessionContext context = new McpSessionContext();

    private SessionAwareServerSessionFactory factory(boolean enabled) {
        SessionAwareServerSessionFactory factory = new SessionAwareServerSessionFactory(context, 1, request -> enabled);
        factory.setDelegate(request -> new McpStreamableServerSession.McpStreamableServerSessionInit(new McpStreamableServerSession(
                UUID.randomUUID().toString(), null, null, Duration.ofSeconds(1), Map.of(), Map.of()), Mono.empty()));
        return factory;
    }

    /** Runs a request through the factory's guard; a request without a session opens one. */
    private MockHttpServletResponse send(SessionAwareServerSessionFactory factory, String method, String key, String sessionId)
            throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest(method, "/mcp/stream");
        request.addHeader("x-api-key", key);
        if (sessionId != null) {
            request.addHeader("mcp-session-id", sessionId);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        factory.doFilter(request, response, (rq, rs) -> {
            if (sessionId == null) {
                ((HttpServletResponse) rs).setHeader("mcp-session-id", factory.startSession(null).session().getId());
            }
        });
        return response;
    }

    @Test
    void sessionLimitOwnerAndClose() throws Exception {
        SessionAwareServerSessionFactory factory = factory(true);
        String sessionId = send(factory, "POST", "key-a", null).getHeader("mcp-session-id");
        assertThat(factory.getActiveSessionIds()).containsExactly(sessionId);
        assertThat(context.getActiveSessionCount()).isEqualTo(1);

        assertThat(send(factory, "POST", "key-b", null).getStatus()).isEqualTo(503);
        assertThat(send(factory, "POST", "key-b", sessionId).getStatus()).isEqualTo(403);
        assertThat(send(factory, "POST", "key-a", sessionId).getStatus()).isEqualTo(200);

        assertThat(send(factory, "DELETE", "key-a", sessionId).getStatus()).isEqualTo(200);
        assertThat(factory.getActiveSessionCount()).isZero();
        assertThat(context.getActiveSessionCount()).isZero();
        assertThat(send(factory, "POST", "key-b", null).getHeader("mcp-session-id")).isNotNull();
    }

    @Test
    void disabledServerRefusesEveryRequest() throws Exception {
        MockHttpServletResponse response = send(factory(false), "POST", "key-a", null);
        assertThat(response.getStatus()).isEqualTo(503);
        assertThat(response.getContentAsString()).contains(McpErrorCodes.msgServerDisabled());
    }

    @Test
    void readOnlyModeOverrideThenEmThenFalseAndItsFilter() throws Exception {
        SystemParametersService sps = mock(SystemParametersService.class);
        when(sps.find(any(), any(), any(Boolean.class))).thenReturn(Optional.of("true"));
        assertThat(McpReadOnlyMode.isReadOnly("false", sps, null)).isFalse();
        assertThat(McpReadOnlyMode.isReadOnly("", sps, null)).isTrue();
        when(sps.find(SystemParameter.McpServerReadOnly, null, true)).thenReturn(Optional.empty());
        assertThat(McpReadOnlyMode.isReadOnly(null, sps, null)).isFalse();
        when(sps.find(SystemParameter.McpServerReadOnly, null, true)).thenThrow(new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "EM down"));
        assertThat(McpReadOnlyMode.isReadOnly(null, sps, null)).isFalse();

        ToolSpec get = new ToolSpec("getUsageJobs", "usageJobs", "GET", "/usage/jobs", List.of(), List.of(), false);
        ToolSpec post = new ToolSpec("doLogin", "sessionLogin", "POST", "/session/login", List.of(), List.of("body"), true);
        assertThat(McpReadOnlyMode.filterAdvertisedSpecs(List.of(get, post), true)).containsExactly(get);
        assertThat(McpReadOnlyMode.filterAdvertisedSpecs(List.of(get, post), false)).containsExactly(get, post);
    }

    @Test
    void toolsetsAreTheFirstTwoPathSegmentsAndTheFilterExposesThem() {
        assertThat(ToolSpecFactory.toolsetOf("/usage/report")).isEqualTo("usageReport");
        assertThat(ToolSpecFactory.toolsetOf("/run/alerts/stream/open")).isEqualTo("runAlerts");
        assertThat(ToolSpecFactory.toolsetOf("/deploy")).isEqualTo("deploy");

        List<ToolSpec> specs = List.of(new ToolSpec("runJob", "runJob", "POST", "/run/job", List.of(), List.of(), false),
                new ToolSpec("getUsageJobs", "usageJobs", "GET", "/usage/jobs", List.of(), List.of(), false));
        assertThat(McpStatelessServerConfiguration.filterExposedSpecs(specs, new ExposedToolsetFilter("", false)))
                .extracting(ToolSpec::name).containsExactly("runJob");
        assertThat(McpStatelessServerConfiguration.filterExposedSpecs(specs, new ExposedToolsetFilter("*", false))).hasSize(2);
    }
}
