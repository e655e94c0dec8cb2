/*
 * Sends metric points to a DogStatsD agent. The host, port and name prefix come from the settings.
 * A METRIC_TYPE picks which kind of point each value is sent as.
 */
package com.zaldetra.controlm.services.server.metrics;

import com.timgroup.statsd.NonBlockingStatsDClientBuilder;
import com.timgroup.statsd.StatsDClient;
import com.zaldetra.ctmem.thrift.METRIC_TYPE;

import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/** Sends metric points over UDP to the DogStatsD agent at a host and port from the settings. */
@Service
public class DogStatsDService {
    private final StatsDClient client;

    public DogStatsDService(@Value("${metrics.dogstatsd.host}") String host, @Value("${metrics.dogstatsd.port}") int port,
                            @Value("${metrics.prefix}") String prefix) {
        // The non-blocking client queues points, so callers don't wait on the network.
        this.client = new NonBlockingStatsDClientBuilder().prefix(prefix).hostname(host).port(port).build();
    }

    public void sendLongMetric(METRIC_TYPE type, String name, long value, String... tags) {
        // A type that is not one of the four cases sends nothing.
        switch (type) {
            case COUNT -> client.count(name, value, tags);
            case GAUGE -> client.gauge(name, value, tags);
            case HISTOGRAM -> client.histogram(name, value, tags);
            case DISTRIBUTION -> client.distribution(name, value, tags);
        }
    }

    public void sendDoubleMetric(METRIC_TYPE type, String name, double value, String... tags) {
        switch (type) {
            case COUNT -> client.count(name, value, tags);
            case GAUGE -> client.gauge(name, value, tags);
            case HISTOGRAM -> client.histogram(name, value, tags);
            case DISTRIBUTION -> client.distribution(name, value, tags);
        }
    }

    /**
     * Closes the client when Spring destroys the bean.
     */
    @PreDestroy
    public void close() {
        client.close();
    }
}
