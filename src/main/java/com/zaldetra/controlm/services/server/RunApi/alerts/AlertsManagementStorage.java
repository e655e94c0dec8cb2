/*
 * Persists the alerts stream state and the per-type JSON templates as JSON text in two tables,
 * through JdbcTemplate and the shared ObjectMapper. The state lives in the single row with id 1.
 * Templates are keyed by alert type, with a null type stored as the empty string. The write and
 * read helpers turn Jackson's checked failures into UncheckedIOException, so callers see no
 * checked exception.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.context.annotation.Conditional;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

/**
 * Stores the alerts stream state (one row, as JSON) and the JSON template of each alert type (a
 * template set without a type is kept under the empty type).
 */
@Repository
@Conditional(RunOnConditionSaaS.class)
public class AlertsManagementStorage {
    private final JdbcTemplate jdbcTemplate;
    private final ObjectMapper objectMapper;

    public AlertsManagementStorage(JdbcTemplate jdbcTemplate, ObjectMapper objectMapper) {
        this.jdbcTemplate = jdbcTemplate;
        this.objectMapper = objectMapper;
    }

    public AlertsServiceState getServiceState() {
        List<String> rows = jdbcTemplate.queryForList("SELECT state FROM alerts_service_state WHERE id = 1", String.class);
        // With no row stored yet, a fresh state is returned: status UNREGISTERED, lastAckedEvent
        // 0.
        return rows.isEmpty() ? new AlertsServiceState() : read(rows.get(0), new TypeReference<AlertsServiceState>() { });
    }

    public void setServiceState(AlertsServiceState serviceState) {
        // The MERGE ... KEY (id) form inserts row 1 or replaces it, so every save overwrites the
        // whole state.
        jdbcTemplate.update("MERGE INTO alerts_service_state (id, state) KEY (id) VALUES (1, ?)", write(serviceState));
    }

    public void setJSONTemplate(Map<String, String> template, String alertType) {
        // Same upsert by alert type; setting a template again for a type replaces the old one.
        jdbcTemplate.update("MERGE INTO alerts_templates (alert_type, template) KEY (alert_type) VALUES (?, ?)",
                Objects.toString(alertType, ""), write(template));
    }

    /** The type's own template, else the one set without a type, else the default template. */
    public Map<String, String> getJSONTemplate(String alertType) {
        // For type "JOB" the query can return the "JOB" row and the "" row. Sorting DESC puts any
        // non-empty type before the empty one, so rows.get(0) is the type's own template. A null
        // type asks only for ''.
        List<String> rows = jdbcTemplate.queryForList(
                "SELECT template FROM alerts_templates WHERE alert_type IN (?, '') ORDER BY alert_type DESC",
                String.class, Objects.toString(alertType, ""));
        // The JSON is read back into a LinkedHashMap, so the field order written by
        // setJSONTemplate is kept for toJson.
        return rows.isEmpty() ? AlertFieldsTemplate.getDefaultTemplate() : read(rows.get(0), new TypeReference<LinkedHashMap<String, String>>() { });
    }

    private String write(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }

    private <T> T read(String json, TypeReference<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
