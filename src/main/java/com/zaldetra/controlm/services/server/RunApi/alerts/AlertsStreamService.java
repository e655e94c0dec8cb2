/*
 * Describes the operations of the alerts stream. openStream and closeStream register and
 * deregister the listener's token. The gateway then calls connectToStream, acknowledgeAlert and
 * disconnectFromStream as the websocket lives. streamStatus and setJSONTemplate let callers read
 * the status and choose the fields that are sent. The changing calls take an Annotation from the
 * caller.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.zaldetra.controlm.services.server.annotation.Annotation;

import io.swagger.api.ApiException;
import io.swagger.model.AlertEventId;
import io.swagger.model.AlertsStreamStatus;
import io.swagger.model.AlertsStreamTemplate;

import jakarta.servlet.http.HttpServletRequest;

/**
 * The external alerts stream: one API token registers as the listener, its websocket connection
 * (through the API Gateway) attaches to the stream, and it acknowledges the alert events it gets.
 */
public interface AlertsStreamService {
    /** Registers the request's API token as the listener; answers the websocket URL as JSON. */
    String openStream(HttpServletRequest request, Annotation annotation) throws Exception;

    /** Deregisters the listener and drops its connection; force lets a configuration admin close another's stream. */
    void closeStream(HttpServletRequest request, Boolean force, Annotation annotation) throws Exception;

    /**
     * Declares only ApiException, unlike the other calls, which declare Exception.
     */
    AlertsStreamStatus streamStatus(HttpServletRequest request) throws ApiException;

    String setJSONTemplate(AlertsStreamTemplate templateFile, HttpServletRequest request, Annotation annotation) throws Exception;

    /** The gateway's call when the listener's websocket connects (header connectionid). */
    String connectToStream(HttpServletRequest request) throws Exception;

    /** The gateway's call when the listener's websocket disconnects (header connectionid). */
    String disconnectFromStream(HttpServletRequest request) throws Exception;

    /** The gateway's call when the listener acknowledges an event: the event is deleted. */
    String acknowledgeAlert(AlertEventId eventId, HttpServletRequest request) throws Exception;
}
