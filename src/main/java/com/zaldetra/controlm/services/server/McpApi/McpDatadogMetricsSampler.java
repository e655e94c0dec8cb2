/*
 * Samples MCP usage on each scheduled call and sends it to Datadog, but only while metrics
 * measurement is switched on. readSnapshot chooses the inputs for McpUsageMetrics.calculate: a
 * disabled snapshot when the MCP server parameter is off, zero sessions when no streaming session
 * factory is wired, and otherwise the active session ids plus the owner hashes that the session
 * context maps them to. emit then sends five gauges and one distribution point per entry in
 * sessionsPerUser. Consecutive failures are counted so that warnings stay bounded.
 */
package com.zaldetra.controlm.services.server.McpApi;

import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.metrics.DogStatsDService;
import com.zaldetra.controlm.services.server.metrics.Metric;
import com.zaldetra.controlm.services.server.metrics.MetricsStorage;
import com.zaldetra.controlm.services.server.metrics.ScheduledMetricsContributor;
import com.zaldetra.ctmem.thrift.METRIC_TYPE;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

/**
 * Samples MCP business usage and forwards it to Datadog through
 * {@link DogStatsDService}. All cross-session aggregation happens in
 * {@link McpUsageMetrics#calculate(boolean, int, List)}; this bean only collects
 * inputs and emits metric points.
 */
@Component
public class McpDatadogMetricsSampler implements ScheduledMetricsContributor {
  private static final Logger log = LoggerFactory.getLogger(McpDatadogMetricsSampler.class);
  /**
   * Caps consecutive failure warnings at 100; after that, failures log nothing until a successful
   * sample resets the counter.
   */
  private static final int MAX_MSGS = 100;
  private static final String[] NO_EXTRA_TAGS = new String[0];

  private final MetricsStorage metricsStorage;
  private final DogStatsDService dataDog;
  private final SystemParametersService systemParametersService;
  private final ObjectProvider<McpStreamingServerConfiguration> streamingConfig;
  private final ObjectProvider<McpSessionContext> sessionContext;

  /**
   * Number of consecutive failed samples, bounded by MAX_MSGS and reset to 0 after each complete
   * emit.
   */
  private int errorsInARow;

  public McpDatadogMetricsSampler(MetricsStorage metricsStorage, DogStatsDService dataDog,
      SystemParametersService systemParametersService,
      ObjectProvider<McpStreamingServerConfiguration> streamingConfig,
      ObjectProvider<McpSessionContext> sessionContext) {
    this.metricsStorage = metricsStorage;
    this.dataDog = dataDog;
    this.systemParametersService = systemParametersService;
    this.streamingConfig = streamingConfig;
    this.sessionContext = sessionContext;
  }

  @Override
  public void sample() {
    if (!metricsStorage.isMeasureMetrics()) {
      return;
    }
    try {
      emit(readSnapshot());
      // Reset only after emit returns, so a failure partway through the sends still counts;
      // metrics sent before that failure have already gone out.
      errorsInARow = 0;
    } catch (Exception e) {
      warnSampleFailure(e);
    }
  }

  private McpUsageMetrics.Snapshot readSnapshot() {
    // A scheduled sample has no HTTP request, so null is passed as the request.
    boolean enabled = systemParametersService.isEnabled(SystemParameter.EnableMcpServer, null);
    if (!enabled) {
      return McpUsageMetrics.calculate(false, 0, List.of());
    }

    // getIfAvailable yields null when no streaming configuration bean exists, which falls through
    // to the zero-session snapshot.
    McpStreamingServerConfiguration streaming = streamingConfig.getIfAvailable();
    SessionAwareServerSessionFactory factory =
        streaming == null ? null : streaming.getSessionAwareServerSessionFactory();
    if (factory == null) {
      return McpUsageMetrics.calculate(true, 0, List.of());
    }

    Set<String> sessionIds = factory.getActiveSessionIds();
    McpSessionContext context = sessionContext.getIfAvailable();
    // Without a session context, an empty owner list is passed while the session count still comes
    // from the factory's ids.
    List<String> ownerHashes =
        context == null ? List.of() : context.ownerHashesForSessions(sessionIds);
    return McpUsageMetrics.calculate(true, sessionIds.size(), ownerHashes);
  }

  private void warnSampleFailure(Exception e) {
    // With MAX_MSGS of 100, the first failure logs the full stack trace, the 2nd to 100th log only
    // the message and their number, and the 101st onward log nothing.
    if (errorsInARow >= MAX_MSGS) {
      return;
    }
    errorsInARow++;
    if (errorsInARow == 1) {
      log.warn("MCP Datadog sample failed", e);
    } else {
      log.warn("MCP Datadog sample failed: {} (msg no:{})", e.getMessage(), errorsInARow);
    }
  }

  private void emit(McpUsageMetrics.Snapshot snapshot) {
    log.trace(
        "MCP metrics enabled={} activeUsers={} activeSessions={} maxSessionsPerUser={} avgSessionsPerUser={}",
        snapshot.enabled(), snapshot.activeUsers(), snapshot.activeSessions(),
        snapshot.maxSessionsPerUser(), snapshot.avgSessionsPerUser());

    dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.MCP_ENABLED.name, snapshot.enabled(),
        NO_EXTRA_TAGS);
    dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.MCP_ACTIVE_USERS.name,
        snapshot.activeUsers(), NO_EXTRA_TAGS);
    dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.MCP_ACTIVE_SESSIONS.name,
        snapshot.activeSessions(), NO_EXTRA_TAGS);
    dataDog.sendLongMetric(METRIC_TYPE.GAUGE, Metric.MCP_MAX_SESSIONS_PER_USER.name,
        snapshot.maxSessionsPerUser(), NO_EXTRA_TAGS);
    dataDog.sendDoubleMetric(METRIC_TYPE.GAUGE, Metric.MCP_AVG_SESSIONS_PER_USER.name,
        snapshot.avgSessionsPerUser(), NO_EXTRA_TAGS);

    // Sends one distribution point per entry, so a snapshot whose sessionsPerUser holds three
    // values sends three points.
    for (int sessionsForUser : snapshot.sessionsPerUser()) {
      dataDog.sendLongMetric(METRIC_TYPE.DISTRIBUTION, Metric.MCP_SESSIONS_PER_USER.name,
          sessionsForUser, NO_EXTRA_TAGS);
    }
  }
}
