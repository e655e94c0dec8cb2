/*
 * Rate-limits actions by key: a key passes on its first call and then only after the interval has
 * elapsed since its last pass.
 */
package com.zaldetra.controlm.services.server.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.springframework.stereotype.Service;

/** Lets a keyed action through at most once per interval. */
@Service
public class PassTimeService {
    private final Map<String, Long> lastPassed = new ConcurrentHashMap<>();

    public boolean isPass(long interval, TimeUnit unit, String key) {
        long now = System.nanoTime();
        long intervalNanos = unit.toNanos(interval);
        boolean[] passed = {false};
        // compute runs atomically per key, so two threads can't both pass in the same interval.
        // Example: with one minute, a pass at 0s blocks a call at 30s and allows one at 60s. The
        // one-element array carries the result out of the lambda.
        lastPassed.compute(key, (k, last) -> {
            passed[0] = last == null || now - last >= intervalNanos;
            return passed[0] ? now : last;
        });
        return passed[0];
    }
}
