/*
 * Holds an operation key and its field values for ApiValidationService. Fields keep their
 * insertion order, so errors name fields in the order they were added.
 */
package com.zaldetra.controlm.services.server.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/** The input of one API operation: its key (such as UsageApi.getUsageReport) and named field values. */
public class ValidationApiObject {
    private final String key;
    private final Map<String, String> fields = new LinkedHashMap<>();

    public ValidationApiObject(String key) {
        this.key = key;
    }

    public void addField(String name, String value) {
        // Adding a name again replaces its value but keeps its first position.
        fields.put(name, value);
    }

    public String getKey() {
        return key;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
