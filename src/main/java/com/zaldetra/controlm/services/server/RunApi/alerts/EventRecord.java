/*
 * Holds an alert event kept until the listener acknowledges it. AlertFieldsTemplate.toJson reads
 * its id, type, time and the alert fields named by a template.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import java.time.Instant;
import java.util.Map;

/** An alert event that waits for the listener's acknowledgement: its id, type, time and alert fields. */
public class EventRecord {
    private final Integer id;
    private final String type;
    private final Instant time;
    /**
     * Keyed by AlertField names. The map is held as given, not copied.
     */
    private final Map<String, Object> alertFields;

    public EventRecord(Integer id, String type, Instant time, Map<String, Object> alertFields) {
        this.id = id;
        this.type = type;
        this.time = time;
        this.alertFields = alertFields;
    }

    public Integer getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Instant getTime() {
        return time;
    }

    public Map<String, Object> getAlertFields() {
        return alertFields;
    }
}
