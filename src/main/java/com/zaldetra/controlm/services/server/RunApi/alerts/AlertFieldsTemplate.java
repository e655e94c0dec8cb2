/*
 * Holds the fixed set of alert fields and builds templates, ordered maps from field name to JSON
 * key, that pick which of an event's fields are sent and in what order. getDefaultTemplate and
 * getCustomTemplate build the maps that AlertsManagementStorage stores and reads back, and toJson
 * applies one to an EventRecord to build the message text.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The alert fields that an event can carry, and the JSON templates that pick which of them the
 * listener gets. A template maps each field it sends, in order, to its key in the JSON.
 */
public class AlertFieldsTemplate {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public enum AlertField {
        alert_id("alert_id"),
        severity("severity"),
        status("status"),
        message("message"),
        server("server"),
        run_id("run_id"),
        job_name("job_name"),
        folder("folder"),
        application("application"),
        host("host");

        private final String fieldName;

        AlertField(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getFieldName() {
            return fieldName;
        }
    }

    /** The template of an alert type that has none set: every alert field. */
    public static Map<String, String> getDefaultTemplate() {
        // A new LinkedHashMap on each call, so the fields follow declaration order (alert_id
        // first, host last) and a caller may change its copy freely.
        Map<String, String> template = new LinkedHashMap<>();
        for (AlertField field : AlertField.values()) {
            template.put(field.getFieldName(), field.getFieldName());
        }
        return template;
    }

    /** The template of the given fields; a field that is not an alert field is refused. */
    public static Map<String, String> getCustomTemplate(List<String> fields, String alertType) {
        Map<String, String> template = new LinkedHashMap<>();
        for (String field : fields) {
            // The check scans all the constants; the first unknown name fails the whole list, so a
            // partial template is never returned.
            if (Arrays.stream(AlertField.values()).noneMatch(known -> known.getFieldName().equals(field))) {
                throw new IllegalArgumentException(String.format("Unknown alert field '%s' in the JSON template of alert type %s", field, alertType));
            }
            // Key and value are the same name. A repeated name only overwrites itself and keeps
            // its first position, so [status, status] gives one entry.
            template.put(field, field);
        }
        return template;
    }

    /** The message that the listener gets for an event: its id, type and time, and the template's alert fields. */
    public static String toJson(EventRecord eventRecord, Map<String, String> template) {
        ObjectNode json = MAPPER.createObjectNode();
        json.put("eventId", eventRecord.getId());
        json.put("eventType", eventRecord.getType());
        json.put("eventTime", String.valueOf(eventRecord.getTime()));
        ObjectNode alertFields = json.putObject("alertFields");
        // Each template field is looked up in the event's alert fields and written under its key.
        // A field the event lacks comes out as JSON null, because ObjectNode.set stores a null
        // value as a null node.
        template.forEach((field, key) -> alertFields.set(key, MAPPER.valueToTree(eventRecord.getAlertFields().get(field))));
        return json.toString();
    }
}
