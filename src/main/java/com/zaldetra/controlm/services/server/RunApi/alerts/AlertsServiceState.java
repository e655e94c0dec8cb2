/*
 * Holds the stored state of the alerts stream and derives the public status from it. Jackson sees
 * the fields only, never the getters, so the computed getServiceStatus, getServiceMessage and
 * getServiceLastUpdatedAt never enter the stored JSON. All three switch on clientStatus(), so a
 * status, its message and its time always describe the same last event. The switches are
 * exhaustive without a default. A new AlertsClientStatus constant therefore does not compile until
 * each switch has a case for it.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;

import io.swagger.model.AlertsStreamStatus.StatusEnum;

import java.time.Instant;

/**
 * The stored state of the alerts stream: the registered API token, the connected listener and
 * when each thing last happened. Stored as JSON of its fields; the service status, message and
 * time are worked out from them.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE)
public class AlertsServiceState {
    private String registeredApiTokenHash;
    private String registeredApiTokenName;
    private String connectedClientId;
    private AlertsClientStatus alertsClientStatus;
    /**
     * Starts at 0, so the ACKNOWLEDGED message has a number even before any acknowledgement is
     * recorded.
     */
    private Integer lastAckedEvent = 0;
    private Integer lastFailedEvent;
    private Instant lastConnectedAt;
    private Instant lastDisconnectedAt;
    private Instant lastAcknowledgedAt;
    private Instant lastSendFailedAt;
    /**
     * Not used by any derived getter; it only records when the status was last cast.
     */
    private Instant lastNotifiedStatusCastAt;
    private Instant lastUnregisteredAt;

    public StatusEnum getServiceStatus() {
        return switch (clientStatus()) {
            case CONNECTED, ACKNOWLEDGED -> StatusEnum.UP;
            case SEND_FAILED -> StatusEnum.ERROR;
            case DISCONNECTED, UNREGISTERED -> StatusEnum.DOWN;
        };
    }

    public String getServiceMessage() {
        return switch (clientStatus()) {
            case CONNECTED -> "The Alerts listener is connected";
            // Example: lastAckedEvent 42 gives "The Alerts listener is connected, last event sent:
            // 42".
            case ACKNOWLEDGED -> "The Alerts listener is connected, last event sent: " + lastAckedEvent;
            case SEND_FAILED -> "Sending alerts to the Alerts listener failed at event " + lastFailedEvent;
            case DISCONNECTED -> "The Alerts listener is not connected";
            case UNREGISTERED -> "No Alerts listener is registered";
        };
    }

    public Instant getServiceLastUpdatedAt() {
        // The time comes from the timestamp that matches the current status. For a state never
        // stored (UNREGISTERED, no lastUnregisteredAt) it is null.
        return switch (clientStatus()) {
            case CONNECTED -> lastConnectedAt;
            case ACKNOWLEDGED -> lastAcknowledgedAt;
            case SEND_FAILED -> lastSendFailedAt;
            case DISCONNECTED -> lastDisconnectedAt;
            case UNREGISTERED -> lastUnregisteredAt;
        };
    }

    /** A state never stored yet has no listener registered. */
    private AlertsClientStatus clientStatus() {
        // A null status (a new or fully empty state) reads as UNREGISTERED.
        return alertsClientStatus != null ? alertsClientStatus : AlertsClientStatus.UNREGISTERED;
    }

    public String getRegisteredApiTokenHash() {
        return registeredApiTokenHash;
    }

    public void setRegisteredApiTokenHash(String registeredApiTokenHash) {
        this.registeredApiTokenHash = registeredApiTokenHash;
    }

    public String getRegisteredApiTokenName() {
        return registeredApiTokenName;
    }

    public void setRegisteredApiTokenName(String registeredApiTokenName) {
        this.registeredApiTokenName = registeredApiTokenName;
    }

    public String getConnectedClientId() {
        return connectedClientId;
    }

    public void setConnectedClientId(String connectedClientId) {
        this.connectedClientId = connectedClientId;
    }

    public AlertsClientStatus getAlertsClientStatus() {
        return alertsClientStatus;
    }

    public void setAlertsClientStatus(AlertsClientStatus alertsClientStatus) {
        this.alertsClientStatus = alertsClientStatus;
    }

    public Integer getLastAckedEvent() {
        return lastAckedEvent;
    }

    public void setLastAckedEvent(Integer lastAckedEvent) {
        this.lastAckedEvent = lastAckedEvent;
    }

    public void setLastFailedEvent(Integer lastFailedEvent) {
        this.lastFailedEvent = lastFailedEvent;
    }

    public void setLastConnectedAt(Instant lastConnectedAt) {
        this.lastConnectedAt = lastConnectedAt;
    }

    public Instant getLastDisconnectedAt() {
        return lastDisconnectedAt;
    }

    public void setLastDisconnectedAt(Instant lastDisconnectedAt) {
        this.lastDisconnectedAt = lastDisconnectedAt;
    }

    public Instant getLastAcknowledgedAt() {
        return lastAcknowledgedAt;
    }

    public void setLastAcknowledgedAt(Instant lastAcknowledgedAt) {
        this.lastAcknowledgedAt = lastAcknowledgedAt;
    }

    public void setLastSendFailedAt(Instant lastSendFailedAt) {
        this.lastSendFailedAt = lastSendFailedAt;
    }

    public Instant getLastNotifiedStatusCastAt() {
        return lastNotifiedStatusCastAt;
    }

    public void setLastNotifiedStatusCastAt(Instant lastNotifiedStatusCastAt) {
        this.lastNotifiedStatusCastAt = lastNotifiedStatusCastAt;
    }

    public void setLastUnregisteredAt(Instant lastUnregisteredAt) {
        this.lastUnregisteredAt = lastUnregisteredAt;
    }
}
