/*
 * Implemented by beans that publish metrics on a schedule; MetricsStorage calls sample() on each
 * at every interval.
 */
package com.zaldetra.controlm.services.server.metrics;

/** A bean whose metrics MetricsStorage samples at every metrics interval. */
public interface ScheduledMetricsContributor {
    void sample();
}
