/*
 * Records the lifecycle of one alert stream and the client connected to it, and stores JSON field
 * templates for each alert type. Every state change is a read-modify-write: it loads the whole
 * AlertsServiceState from AlertsManagementStorage, changes a few fields, stamps a time and status,
 * and writes the whole state back. streamOpened registers a token and waits in DISCONNECTED;
 * clientConnected, eventsAcked and sendEventFailed move the status while a client is attached;
 * clientDisconnected and streamClosed detach it.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import io.swagger.model.AlertsStreamTemplate;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Service;

@Service
@Conditional(RunOnConditionSaaS.class)
public class AlertsStreamStatusService {

    private static final Logger log = LoggerFactory.getLogger(AlertsStreamStatusService.class.getName());
    private final AlertsManagementStorage alertsManagementStorageClient;

    @Autowired
    public AlertsStreamStatusService(AlertsManagementStorage alertsManagementStorageClient) {
        this.alertsManagementStorageClient = alertsManagementStorageClient;
    }

    /**
     * Each mutator starts from this stored state, so its edits build on whatever the last write
     * left.
     */
    public AlertsServiceState currentState() {
        log.debug("Calling currentState");
        return alertsManagementStorageClient.getServiceState();
    }

    /**
     * This is null after clientDisconnected, streamOpened or streamClosed, because each of them
     * writes null into the field.
     */
    public String connectedClientId() {
        return currentState().getConnectedClientId();
    }

    /**
     * Whatever client was recorded before is replaced without a check, so the most recent caller
     * becomes the connected client. apiTokenName may be null and overwrites the stored name as is.
     */
    public void clientConnected(String connectionId, String apiTokenName) {
        Objects.requireNonNull(connectionId, "Required parameter 'connectionId' is missing");
        log.debug("Set connectionId {}", connectionId);
        AlertsServiceState serviceState = currentState();
        serviceState.setConnectedClientId(connectionId);
        serviceState.setRegisteredApiTokenName(apiTokenName);
        serviceState.setLastConnectedAt(Instant.now());
        serviceState.setAlertsClientStatus(AlertsClientStatus.CONNECTED);
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    public void eventsAcked(Integer lastAckedEventId) {
        log.debug("Events acknowledged, last event id: {}", lastAckedEventId);
        AlertsServiceState serviceState = currentState();
        // A null id keeps the previously acknowledged id but still stamps the time and sets the
        // ACKNOWLEDGED status.
        if (lastAckedEventId != null) {
            serviceState.setLastAckedEvent(lastAckedEventId);
        }
        serviceState.setLastAcknowledgedAt(Instant.now());
        serviceState.setAlertsClientStatus(AlertsClientStatus.ACKNOWLEDGED);
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    public void sendEventFailed(Integer eventId) {
        log.debug("Failed to send event: {}", eventId);
        AlertsServiceState serviceState = currentState();
        // A null id keeps the last failed id, while the failure time and SEND_FAILED status are
        // still written.
        if (eventId != null) {
            serviceState.setLastFailedEvent(eventId);
        }
        serviceState.setLastSendFailedAt(Instant.now());
        serviceState.setAlertsClientStatus(AlertsClientStatus.SEND_FAILED);
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    public void clientDisconnected(String connectionId) {
        Objects.requireNonNull(connectionId, "Required parameter 'connectionId' is missing");
        AlertsServiceState serviceState = currentState();
        String clientConnectionId = serviceState.getConnectedClientId();
        // Only the recorded client can detach itself. If "a" is stored and a late disconnect
        // arrives for "b", nothing changes. After streamClosed the UNREGISTERED status is never
        // downgraded to DISCONNECTED.
        if (connectionId.equals(clientConnectionId) && serviceState.getAlertsClientStatus() != AlertsClientStatus.UNREGISTERED) {
            log.debug("clientDisconnected {}", connectionId);
            serviceState.setConnectedClientId(null);
            serviceState.setAlertsClientStatus(AlertsClientStatus.DISCONNECTED);
            serviceState.setLastDisconnectedAt(Instant.now());
            alertsManagementStorageClient.setServiceState(serviceState);
        }
    }

    /**
     * A new registration clears any connected client and leaves the stream DISCONNECTED until
     * clientConnected is called. Each timestamp takes its own Instant.now() call, so the two may
     * differ slightly.
     */
    public void streamOpened(String apiKeyHash, String apiTokenName) {
        Objects.requireNonNull(apiKeyHash, "Required parameter 'apiKey' is absent");
        log.debug("Open stream");
        AlertsServiceState serviceState = currentState();
        serviceState.setConnectedClientId(null);
        serviceState.setRegisteredApiTokenHash(apiKeyHash);
        serviceState.setRegisteredApiTokenName(apiTokenName);
        serviceState.setAlertsClientStatus(AlertsClientStatus.DISCONNECTED);
        serviceState.setLastNotifiedStatusCastAt(Instant.now());
        serviceState.setLastDisconnectedAt(Instant.now());
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    /**
     * Changes only the token name and leaves the status and connection fields as they are.
     */
    public void apiTokenNameRegistered(String apiTokenName) {
        log.debug("Register API token name {}", apiTokenName);
        var serviceState = currentState();
        serviceState.setRegisteredApiTokenName(apiTokenName);
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    /**
     * Clears the whole registration, and the UNREGISTERED status makes later clientDisconnected
     * calls do nothing.
     */
    public void streamClosed() {
        log.debug("Close stream");
        AlertsServiceState serviceState = currentState();
        serviceState.setRegisteredApiTokenHash(null);
        serviceState.setRegisteredApiTokenName(null);
        serviceState.setConnectedClientId(null);
        serviceState.setAlertsClientStatus(AlertsClientStatus.UNREGISTERED);
        serviceState.setLastUnregisteredAt(Instant.now());
        alertsManagementStorageClient.setServiceState(serviceState);
    }

    public String setTemplate(AlertsStreamTemplate templateFile) {
        // A null template, null fields or an empty field list is rejected before storage is
        // touched. When the template has no alert type, null is used as the type key for both
        // building and storing the template.
        if (templateFile != null && templateFile.getFields() != null && !templateFile.getFields().isEmpty()) {
            log.debug("Set template to: {}", templateFile.getFields());
            String alertType = templateFile.getAlertType() != null ? templateFile.getAlertType().toString() : null;
            log.debug("alertType is: {}", alertType);
            Map<String, String> newTemplate = AlertFieldsTemplate.getCustomTemplate(templateFile.getFields(), alertType);
            alertsManagementStorageClient.setJSONTemplate(newTemplate, alertType);
            return "JSON template updated successfully";
        } else {
            throw new IllegalArgumentException("JSON template file not found or is empty");
        }
    }

    public Map<String, String> getTemplate(String alertType) {
        log.debug("Get template");
        return alertsManagementStorageClient.getJSONTemplate(alertType);
    }

    public void notifiedStatusCast() {
        try {
            log.debug("Status cast notification");
            AlertsServiceState serviceState = currentState();
            serviceState.setLastNotifiedStatusCastAt(Instant.now());
            alertsManagementStorageClient.setServiceState(serviceState);
        } catch (Exception e) {
            log.error("Status cast notification failed", e);
            throw e;
        }
    }
}
