/*
 * Repository over the alert_events table, active only under the SaaS run condition. It counts the
 * pending events, reads them all in id order, turning the JSON alert_fields column into a map, and
 * deletes one event by id once it has been acknowledged.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import java.io.UncheckedIOException;
import java.time.OffsetDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Conditional;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * The alert events that the platform stores (table alert_events) and that wait for the listener's
 * acknowledgement; an acknowledged event is deleted.
 */
@Repository
@Conditional(RunOnConditionSaaS.class)
public class AlertEventsStorageClient {
    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;

    public AlertEventsStorageClient(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
    }

    public Integer getCount() {
        // COUNT(*) always returns one row, so queryForObject does not fail on an empty table.
        return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM alert_events", Integer.class);
    }

    /** The stored events, oldest id first. */
    public List<EventRecord> getEvents() {
        // Every row is read in one pass with no paging; event_time is read as an OffsetDateTime
        // and converted to an Instant.
        return jdbcTemplate.query("SELECT id, event_type, event_time, alert_fields FROM alert_events ORDER BY id",
                (rs, rowNum) -> new EventRecord(rs.getInt("id"), rs.getString("event_type"),
                        rs.getObject("event_time", OffsetDateTime.class).toInstant(), readFields(rs.getString("alert_fields"))));
    }

    public void deleteEvent(Integer eventId) {
        // An id that is not in the table deletes nothing and raises no error.
        jdbcTemplate.update("DELETE FROM alert_events WHERE id = ?", eventId);
    }

    private Map<String, Object> readFields(String json) {
        try {
            // The JSON must be an object; malformed JSON throws UncheckedIOException, which aborts
            // the whole getEvents query.
            return objectMapper.readValue(json, new TypeReference<>() { });
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
