/*
 * Wraps the AWS API Gateway Management API client for the listener's websocket connections. The
 * client is built once, from the configured endpoint, region and static key pair, and every call
 * reuses it. GoneException is treated per call: getConnection turns it into null, deleteConnection
 * ignores it, and postToConnection lets it reach the caller. The service also holds the websocket
 * URL handed out to listeners and the header check that tells gateway-forwarded requests apart.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import jakarta.servlet.http.HttpServletRequest;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.apigatewaymanagementapi.ApiGatewayManagementApiClient;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.GetConnectionResponse;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.GoneException;

/** The websocket connections of the alerts listener, managed through the API Gateway's management API. */
@Service
@Conditional(RunOnConditionSaaS.class)
public class ApiGatewayManagementService {
    private static final Logger log = LoggerFactory.getLogger(ApiGatewayManagementService.class);

    private final ApiGatewayManagementApiClient client;
    private final String websocketUrl;
    private final String sourceHeader;
    private final String sourceValue;

    public ApiGatewayManagementService(@Value("${alerts.gateway.endpoint}") String endpoint,
                                       @Value("${alerts.gateway.region}") String region,
                                       @Value("${alerts.gateway.access-key-id}") String accessKeyId,
                                       @Value("${alerts.gateway.secret-access-key}") String secretAccessKey,
                                       @Value("${alerts.gateway.websocket-url}") String websocketUrl,
                                       @Value("${alerts.gateway.source-header}") String sourceHeader,
                                       @Value("${alerts.gateway.source-value}") String sourceValue) {
        // The endpoint override points the SDK at the gateway's own management endpoint rather
        // than a default regional one.
        this.client = ApiGatewayManagementApiClient.builder()
                .endpointOverride(URI.create(endpoint))
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKeyId, secretAccessKey)))
                .build();
        this.websocketUrl = websocketUrl;
        this.sourceHeader = sourceHeader;
        this.sourceValue = sourceValue;
    }

    /** The connection, or null when the gateway no longer has it. */
    public GetConnectionResponse getConnection(String connectionId) {
        try {
            // The SDK's consumer-builder form; any error other than GoneException propagates.
            return client.getConnection(r -> r.connectionId(connectionId));
        } catch (GoneException e) {
            log.debug("Connection {} is gone", connectionId);
            // Null means gone, so callers must test for null before reading the response.
            return null;
        }
    }

    /** Sends the data to the connection; a GoneException tells that the connection is gone. */
    public void postToConnection(String connectionId, String data) {
        // The data is sent as UTF-8 bytes. A GoneException is not caught here, so the caller
        // decides what a lost connection means for the event it sent.
        client.postToConnection(r -> r.connectionId(connectionId).data(SdkBytes.fromUtf8String(data)));
    }

    /** Closes the connection; one already gone needs no closing. */
    public void deleteConnection(String connectionId) {
        try {
            // Deleting twice is harmless: the second call hits GoneException and only logs.
            client.deleteConnection(r -> r.connectionId(connectionId));
        } catch (GoneException e) {
            log.debug("Connection {} was already gone", connectionId);
        }
    }

    public String getWebsocketUrl() {
        return websocketUrl;
    }

    /** True only for a request that carries what the gateway adds to the requests it forwards. */
    public boolean isRequestFromAllowedSource(HttpServletRequest request) {
        // If sourceValue is empty, every request is refused. Without that test, a request carrying
        // the header with an empty value would match an empty setting. A missing header gives
        // null, which never equals the value.
        return !sourceValue.isEmpty() && sourceValue.equals(request.getHeader(sourceHeader));
    }
}
