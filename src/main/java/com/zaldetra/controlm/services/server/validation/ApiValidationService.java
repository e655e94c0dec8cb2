/*
 * Loads validation rules from the classpath once, when the service is built. Each field of a
 * ValidationApiObject is then checked against its rule. The first failing field throws 400 with
 * its value and name.
 */
package com.zaldetra.controlm.services.server.validation;

import io.swagger.api.ApiException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Checks each field of an operation against the rule kept for operation and field in
 * validation/rules.properties: a pattern of the allowed values. A null field, or one with no
 * rule, passes.
 */
@Service
public class ApiValidationService {
    private final Properties rules = new Properties();

    public ApiValidationService() throws IOException {
        try (InputStream in = getClass().getResourceAsStream("/validation/rules.properties")) {
            // A missing resource gives a null stream, which load rejects, so the bean is not
            // created.
            rules.load(in);
        }
    }

    public void validateAndThrow(ValidationApiObject validationData) throws ApiException {
        for (Map.Entry<String, String> field : validationData.getFields().entrySet()) {
            String rule = rules.getProperty(validationData.getKey() + "." + field.getKey());
            // The rule key is "<operation key>.<field>". Example: rule "[0-9]+" for
            // UsageApi.getUsageReport.days lets "30" pass and fails "30d", because matches needs
            // the whole value to match.
            if (rule != null && field.getValue() != null && !field.getValue().matches(rule)) {
                throw new ApiException(HttpStatus.BAD_REQUEST,
                        String.format("Invalid value '%s' for field '%s'", field.getValue(), field.getKey()));
            }
        }
    }
}
