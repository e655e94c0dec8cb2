/*
 * Sends the stream's status cast as a JSON POST of message and source to a configured URL. It
 * reports success as a boolean instead of throwing. The bean exists only when
 * alerts.gateway.status-cast-url is set, so callers must treat it as optional.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClient;
import org.springframework.web.client.RestClientException;

/** Posts the status cast of the alerts stream to the gateway's private endpoint; a bean only when its URL is set. */
@Component
@Conditional(RunOnConditionSaaS.class)
@ConditionalOnExpression("'${alerts.gateway.status-cast-url:}' != ''")
public class ApiGatewayPrivateInvokeClient {
    private static final Logger log = LoggerFactory.getLogger(ApiGatewayPrivateInvokeClient.class);

    private final RestClient restClient = RestClient.create();
    private final String statusCastUrl;

    public ApiGatewayPrivateInvokeClient(@Value("${alerts.gateway.status-cast-url}") String statusCastUrl) {
        this.statusCastUrl = statusCastUrl;
    }

    /** True when the endpoint took the status cast. */
    public boolean notifyStatusCast(String message, String source) {
        try {
            restClient.post().uri(statusCastUrl).contentType(MediaType.APPLICATION_JSON)
                    .body(Map.of("message", message, "source", source)).retrieve().toBodilessEntity();
            return true;
        } catch (RestClientException e) {
            log.error("Status cast to {} failed: {}", statusCastUrl, e.getMessage());
            return false;
        }
    }
}
