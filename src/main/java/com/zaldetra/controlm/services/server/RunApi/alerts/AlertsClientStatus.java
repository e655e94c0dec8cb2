/*
 * The client states that AlertsServiceState maps to a stream status.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

/** The last thing that happened to the alerts listener. */
public enum AlertsClientStatus {
    CONNECTED, DISCONNECTED, ACKNOWLEDGED, SEND_FAILED, UNREGISTERED
}
