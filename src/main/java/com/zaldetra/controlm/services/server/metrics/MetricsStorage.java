/*
 * Tracks the current thread's request start time and request count, and sends timing, error and
 * total metrics tagged with API and operation. The calls go in order on one thread: startTiming,
 * any number of incrementTotalReq, then printExecutionTime and clearMetrics. A scheduled job also
 * calls sample() on every ScheduledMetricsContributor bean.
 */
package com.zaldetra.controlm.services.server.metrics;

import com.zaldetra.ctmem.thrift.METRIC_TYPE;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * The request metrics of the calling thread, sent to DogStatsD tagged with API and operation,
 * and the schedule that samples every ScheduledMetricsContributor.
 */
@Service
public class MetricsStorage {
    private final DogStatsDService dogStatsD;
    private final ObjectProvider<ScheduledMetricsContributor> contributors;
    /**
     * The methods here send regardless; isMeasureMetrics only reports this setting.
     */
    private final boolean measureMetrics;
    /**
     * Index 0 is the start time in milliseconds and index 1 is the request count; each thread has
     * its own array, starting at zeros.
     */
    private final ThreadLocal<long[]> startAndTotal = ThreadLocal.withInitial(() -> new long[2]);

    public MetricsStorage(DogStatsDService dogStatsD, ObjectProvider<ScheduledMetricsContributor> contributors,
                          @Value("${metrics.enabled}") boolean measureMetrics) {
        this.dogStatsD = dogStatsD;
        this.contributors = contributors;
        this.measureMetrics = measureMetrics;
    }

    public boolean isMeasureMetrics() {
        return measureMetrics;
    }

    public void startTiming() {
        startAndTotal.get()[0] = System.currentTimeMillis();
    }

    public void incrementTotalReq() {
        startAndTotal.get()[1]++;
    }

    public void sendErrorMetric(String api, String operation) {
        dogStatsD.sendLongMetric(METRIC_TYPE.COUNT, Metric.REQUESTS_ERRORS.name, 1, tags(api, operation));
    }

    public void printExecutionTime(String api, String operation) {
        // Needs startTiming on the same thread first; otherwise the start is 0 and the elapsed
        // time is the whole clock value.
        long elapsed = System.currentTimeMillis() - startAndTotal.get()[0];
        dogStatsD.sendLongMetric(METRIC_TYPE.DISTRIBUTION, Metric.REQUEST_TIME.name, elapsed, tags(api, operation));
    }

    /** Sends the requests counted on this thread and clears its metrics. */
    public void clearMetrics(String api, String operation) {
        long total = startAndTotal.get()[1];
        // Example: after three incrementTotalReq calls, one COUNT of 3 is sent; with no calls,
        // nothing is sent.
        if (total > 0) {
            dogStatsD.sendLongMetric(METRIC_TYPE.COUNT, Metric.REQUESTS_TOTAL.name, total, tags(api, operation));
        }
        // Removing the array means a pooled thread's next request starts from zeros.
        startAndTotal.remove();
    }

    /**
     * Fixed delay: each run starts one interval after the previous run ends, and the first run
     * waits one interval.
     */
    @Scheduled(initialDelayString = "${metrics.sample.interval.ms}", fixedDelayString = "${metrics.sample.interval.ms}")
    public void sampleContributors() {
        // orderedStream honours Spring ordering, and it is empty when no contributor beans exist.
        contributors.orderedStream().forEach(ScheduledMetricsContributor::sample);
    }

    private static String[] tags(String api, String operation) {
        return new String[]{"api:" + api, "operation:" + operation};
    }
}
