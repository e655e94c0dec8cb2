/*
 * Runs the External Alerts stream for one registered API token: REST calls open and close the
 * stream, report its status and set the JSON template, while websocket connect and disconnect
 * calls bind one gateway connection to the stream. Every entry point first passes guards for token
 * presence, alert privileges, token registration and the EnableExternalAlerts system parameter.
 * All stream state (registered token hash and name, connected client id, last acked event,
 * timestamps) lives in AlertsStreamStatusService and is re-read on each call. A scheduled job then
 * pushes stored alert events to the connected client, records the last sent id, and may send a
 * status-cast notice when disconnection or send failures outlast a threshold.
 */
package com.zaldetra.controlm.services.server.RunApi.alerts;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.helpers.AuthorizationHelper;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.AuthLevelEnum;
import com.zaldetra.ctmem.thrift.PrivilegeTypeEnum;
import com.zaldetra.saas.RunEnvironment;
import com.zaldetra.saas.auth.TokenEncryption;
import com.zaldetra.saas.model.TokenDBRecord;
import com.zaldetra.saas.model.TokenType;
import com.zaldetra.saas.token.storage.TokenStorageClient;

import io.swagger.api.ApiException;
import io.swagger.model.AlertEventId;
import io.swagger.model.AlertsStreamStatus;
import io.swagger.model.AlertsStreamTemplate;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.services.apigatewaymanagementapi.model.GetConnectionResponse;
import software.amazon.awssdk.services.apigatewaymanagementapi.model.GoneException;

/**
 * Created only when RunOnConditionSaaS matches, so every collaborator below is assumed to exist in
 * SaaS runs, except the optional private invoke client.
 */
@Service
@Conditional(RunOnConditionSaaS.class)
public class AlertsStreamServiceImpl implements AlertsStreamService {

    private static final Logger log = LoggerFactory.getLogger(AlertsStreamServiceImpl.class.getName());

    private final IClientFactory clientFactory;
    private final SystemParametersService systemParametersService;
    private final AlertEventsStorageClient alertEventsStorageClient;
    private final AlertsStreamStatusService alertsStreamStatusService;
    private final ApiGatewayManagementService apiGatewayManagementService;
    private final ApiGatewayPrivateInvokeClient apiGatewayPrivateInvokeClient;
    private final TokenStorageClient tokenStorageClient;
    private final TokenEncryption tokenEncryption;

    /**
     * Set while checkNewAlert is sending events, so an overlapping scheduled run exits instead of
     * sending the same events twice.
     */
    private final AtomicBoolean sendingAlerts = new AtomicBoolean();

    /**
     * Posted as plain text to the live connection just before it is deleted when the registered
     * token no longer matches its stored record.
     */
    static final String REVOKED_TOKEN_MESSAGE = "Connection closed: the API token of this Alerts listener was revoked";

    @Autowired
    public AlertsStreamServiceImpl(IClientFactory clientFactory, SystemParametersService systemParametersService,
                                   AlertEventsStorageClient alertEventsStorageClient,
                                   AlertsStreamStatusService alertsStreamStatusService,
                                   ApiGatewayManagementService apiGatewayManagementService,
                                   @Autowired(required = false) ApiGatewayPrivateInvokeClient apiGatewayPrivateInvokeClient,
                                   @Lazy TokenStorageClient tokenStorageClient) {
        this.clientFactory = clientFactory;
        this.systemParametersService = systemParametersService;
        this.alertEventsStorageClient = alertEventsStorageClient;
        this.alertsStreamStatusService = alertsStreamStatusService;
        this.apiGatewayManagementService = apiGatewayManagementService;
        // May be null because injection is optional; notifyStatusCast checks for null before every
        // use.
        this.apiGatewayPrivateInvokeClient = apiGatewayPrivateInvokeClient;
        // Marked lazy, so the token storage bean is resolved on first use rather than at
        // construction.
        this.tokenStorageClient = tokenStorageClient;
        this.tokenEncryption = new TokenEncryption();
    }

    @Override
    public String openStream(HttpServletRequest request, Annotation annotation) throws Exception {
        log.info("streamOpened called");

        // Guards run in order, so a missing token gives 401 before any permission or enablement
        // check can give 403 or 503.
        checkApiTokenExists(request);
        checkAlertUpdatePermissions(request);
        checkExternalAlertsEnabled(request);

        String requestApiKey = CommonClient.getApiKeyFromRequest(request);
        String apiTokenName = getApiTokenName(requestApiKey);
        // Only the PBKDF2 hash is stored and compared; the raw key is never kept in the stream
        // state.
        String requestApiKeyHash = tokenEncryption.pbkdf2Hash(requestApiKey);

        AlertsServiceState serviceState = alertsStreamStatusService.currentState();

        String registeredApiTokenHash = serviceState.getRegisteredApiTokenHash();
        // A stream belongs to one token at a time: a different token gets 403 until the stream is
        // closed, for example registered hash X and request hash Y fails.
        if (registeredApiTokenHash != null && !registeredApiTokenHash.equals(requestApiKeyHash)) {
            throw new ApiException(HttpStatus.FORBIDDEN, "Another API Token is already registered for External Alerts Service");
        }

        // No token registered yet means a fresh registration; the same token with a renamed record
        // only updates the stored name; the same token and same name changes nothing, so repeating
        // the call is harmless.
        if (!Objects.equals(registeredApiTokenHash, requestApiKeyHash)) {
            alertsStreamStatusService.streamOpened(requestApiKeyHash, apiTokenName);
        } else if (!Objects.equals(apiTokenName, serviceState.getRegisteredApiTokenName())) {
            alertsStreamStatusService.apiTokenNameRegistered(apiTokenName);
        }
        createUserAnnotation("REGISTER USER FOR EXTERNAL ALERTS", annotation, request);
        log.info("streamOpened finished successfully");

        // The client is told where to open the websocket; the connection itself is bound later by
        // connectToStream.
        return String.format("{\"url\":\"%s\"}", apiGatewayManagementService.getWebsocketUrl());
    }

    @Override
    public void closeStream(HttpServletRequest request, Boolean force, Annotation annotation) throws Exception {
        log.info("streamClosed called with force param: {}", force);

        checkApiTokenExists(request);
        checkExternalAlertsEnabled(request);

        // A forced close by a holder of configuration-update rights skips the alert-privilege and
        // token-registration checks, letting an admin close a stream owned by another token;
        // without force, or without that right, both checks apply. The configuration check runs
        // only when force is true.
        if (!force || !hasConfigUpdatePermissions(request)) {
            checkAlertUpdatePermissions(request);
            checkApiTokenRegistered(request);
        }

        String clientConnectionId = alertsStreamStatusService.connectedClientId();
        // The live gateway connection is dropped before the state is cleared, so the client cannot
        // keep receiving events after deregistration.
        if (clientConnectionId != null) {
            apiGatewayManagementService.deleteConnection(clientConnectionId);
        }
        alertsStreamStatusService.streamClosed();
        createUserAnnotation("DEREGISTER USER FOR EXTERNAL ALERTS", annotation, request);
        log.info("closeAlertsStream finished successfully");
    }

    @Override
    public AlertsStreamStatus streamStatus(HttpServletRequest request) throws ApiException {
        log.info("streamStatus called");

        // Status needs only browse access and no API token, unlike the other operations.
        checkAlertBrowsePermissions(request);
        checkExternalAlertsEnabled(request);

        AlertsStreamStatus alertsStreamStatus = new AlertsStreamStatus();

        AlertsStreamStatus.StatusEnum serviceStatus;
        String serviceMessage;
        Instant serviceLastUpdatedAt = null;
        // A failure reading state yields an UNAVAILABLE status instead of an error, and
        // lastUpdated is then left unset.
        try {
            AlertsServiceState serviceState = alertsStreamStatusService.currentState();
            serviceStatus = serviceState.getServiceStatus();
            serviceMessage = serviceState.getServiceMessage();
            serviceLastUpdatedAt = serviceState.getServiceLastUpdatedAt();
        } catch (Exception e) {
            log.debug("Cannot read alerts stream status", e);
            serviceStatus = AlertsStreamStatus.StatusEnum.UNAVAILABLE;
            serviceMessage = "External Alerts Service is not available";
        }

        alertsStreamStatus.setStatus(serviceStatus);
        alertsStreamStatus.setMessage(serviceMessage);
        if (serviceLastUpdatedAt != null) {
            alertsStreamStatus.setLastUpdated(serviceLastUpdatedAt.toString());
        }

        log.info("streamStatus finished successfully");
        return alertsStreamStatus;
    }

    @Override
    public String setJSONTemplate(AlertsStreamTemplate templateFile, HttpServletRequest request, Annotation annotation) throws Exception {
        checkApiTokenExists(request);
        checkAlertUpdatePermissions(request);
        checkExternalAlertsEnabled(request);

        // Whatever message setTemplate returns is passed back to the caller unchanged.
        String resultMessage = alertsStreamStatusService.setTemplate(templateFile);

        createUserAnnotation("SET JSON TEMPLATE FOR EXTERNAL ALERTS", annotation, request);

        return resultMessage;
    }

    @Override
    public String connectToStream(HttpServletRequest request) throws Exception {
        // The connection id is read before the guards, so a request without the header fails with
        // 400 before any authorization check.
        String newConnectionId = extractConnectionId(request);
        log.info("connectToStream called for connectionId {}", newConnectionId);

        checkApiTokenExists(request);
        checkAlertUpdatePermissions(request);
        checkApiTokenRegistered(request);
        checkExternalAlertsEnabled(request);

        // Fails with 409 only when a different connection is still alive; reconnecting with the
        // same id, or replacing a dead one, goes through.
        checkExistingConnection(newConnectionId);

        String apiTokenName = getApiTokenName(CommonClient.getApiKeyFromRequest(request));
        alertsStreamStatusService.clientConnected(newConnectionId, apiTokenName);
        log.info("connectToStream finished successfully for connectionId {}", newConnectionId);

        return "Connected";
    }

    @Override
    public String disconnectFromStream(HttpServletRequest request) throws Exception {
        // Disconnect runs the same guards as connect, so only the registered token can release the
        // connection.
        String connectionId = extractConnectionId(request);
        log.info("disconnectFromStream called for connectionId {}", connectionId);

        checkApiTokenExists(request);
        checkAlertUpdatePermissions(request);
        checkApiTokenRegistered(request);
        checkExternalAlertsEnabled(request);

        alertsStreamStatusService.clientDisconnected(connectionId);
        log.info("disconnectFromStream finished successfully for connectionId {}", connectionId);

        return "Disconnected";
    }

    @Override
    public String acknowledgeAlert(AlertEventId eventId, HttpServletRequest request) throws Exception {
        log.info("acknowledgeAlert called for event id: {}", eventId);

        // Acknowledgement is authorized only by request source; no API token or privilege is
        // checked here.
        if (!apiGatewayManagementService.isRequestFromAllowedSource(request)) {
            throw new ApiException(HttpStatus.FORBIDDEN, "Access Denied: Unauthorized Source");
        }

        alertEventsStorageClient.deleteEvent(eventId.getEventId());

        return "Deleted successfully";
    }

    /**
     * First run one minute after start-up, then ten seconds after each run finishes, so runs of
     * this bean never start on a fixed clock.
     */
    @Scheduled(initialDelay = 60 * 1000, fixedDelay = 10 * 1000)
    public void checkNewAlert() throws ApiException {
        String origThreadName = Thread.currentThread().getName();
        // The thread is renamed for the job's log lines, and every exit path below restores the
        // original name.
        Thread.currentThread().setName("checkNewAlert");

        if (RunEnvironment.isOnPrem() || sendingAlerts.get()) {
            log.trace("checkNewAlert exits. OnPrem: {}, sending alerts: {}", RunEnvironment.isOnPrem(), sendingAlerts.get());
            Thread.currentThread().setName(origThreadName);
            return;
        }

        // No real request exists in a scheduled run, so an empty mock request is used to read the
        // system parameter.
        if (isExternalAlertsDisabled(new MockHttpServletRequest())) {
            log.trace("checkNewAlert will be skipped: ExternalAlertsService is disabled");
            Thread.currentThread().setName(origThreadName);
            return;
        }

        AlertsServiceState serviceState = alertsStreamStatusService.currentState();
        String currentConnectionId = serviceState.getConnectedClientId();
        // The stream counts as closed when no token hash is registered, and as disconnected when
        // no client id is bound; either way nothing is sent, though a status cast may be due.
        boolean streamClosed = serviceState.getRegisteredApiTokenHash() == null;
        boolean clientDisconnected = serviceState.getConnectedClientId() == null;
        if (streamClosed || clientDisconnected) {
            notifyClientDisconnection(serviceState, streamClosed, clientDisconnected);
            Thread.currentThread().setName(origThreadName);
            return;
        }

        // A null response means the gateway no longer knows the connection, so the stored client
        // id is cleared and sending waits for a new connect.
        GetConnectionResponse connectionInfo = apiGatewayManagementService.getConnection(currentConnectionId);
        if (connectionInfo == null) {
            alertsStreamStatusService.clientDisconnected(currentConnectionId);
            log.trace("checkNewAlert exits. client already disconnected: {}", currentConnectionId);
            Thread.currentThread().setName(origThreadName);
            return;
        }

        // Checked before sending, so events never go to a listener whose token was revoked or
        // regenerated.
        if (isRegisteredApiTokenRevoked(serviceState)) {
            try {
                closeStreamOfRevokedApiToken(currentConnectionId);
            } finally {
                Thread.currentThread().setName(origThreadName);
            }
            return;
        }

        // Claims the sending flag atomically; the earlier get() is only a quick early exit, and
        // this compare-and-set is what stops two runs overlapping.
        if (!sendingAlerts.compareAndSet(false, true)) {
            log.trace("checkNewAlert exits. Already active process: {}", sendingAlerts.get());
            Thread.currentThread().setName(origThreadName);
            return;
        }

        // Default expected id for error reporting: with last acked event 41, a failure before any
        // record is read reports 42.
        Integer currentEventId = serviceState.getLastAckedEvent() + 1;
        Integer lastAckedEventId = null;
        try {
            Integer eventsCount = alertEventsStorageClient.getCount();
            // With nothing stored, the flag is released at once; the finally block also releases
            // it, so both paths leave it false.
            if (eventsCount == null || eventsCount == 0) {
                log.trace("checkNewAlert exits. No new alerts: {}", eventsCount);
                sendingAlerts.set(false);
                return;
            }
            log.info("Not acked events {}. Start sending alerts to the client: {}", eventsCount, currentConnectionId);

            EventRecord lastAckedEvent = null;
            // Events are posted one by one in the order getEvents returns; only the last sent
            // record is passed to eventsAcked, and that happens after the loop ends.
            for (EventRecord eventRecord : alertEventsStorageClient.getEvents()) {
                currentEventId = eventRecord.getId();
                sendAlert(eventRecord, currentConnectionId);
                lastAckedEvent = eventRecord;
                lastAckedEventId = currentEventId;
            }
            if (lastAckedEvent != null) {
                alertsStreamStatusService.eventsAcked(lastAckedEvent.getId());
                log.info("Alerts sent successfully to the client: {}. Last acked - event_id: {}, event_type: {}, time: {}, alert_id: {}",
                        alertsStreamStatusService.connectedClientId(),
                        lastAckedEvent.getId(), lastAckedEvent.getType(), lastAckedEvent.getTime(),
                        lastAckedEvent.getAlertFields().get(AlertFieldsTemplate.AlertField.alert_id.getFieldName()));
            }
        } catch (Exception ex) {
            // currentEventId holds the id of the record that failed, and lastAckedEventId the last
            // one posted in this run, or null if none was.
            log.error("Sending alerts failed, current expected event id: {}, last acked event id {}", currentEventId, lastAckedEventId, ex);
            // A closed connection (GoneException) is not reported as a send failure
            if (!(ex instanceof GoneException)) {
                // Any other failure is recorded as a send failure and may raise a status cast.
                notifyInternalServerError(serviceState, currentEventId);
            }
        } finally {
            sendingAlerts.set(false);
            Thread.currentThread().setName(origThreadName);
        }
    }

    private void notifyClientDisconnection(AlertsServiceState serviceState, boolean streamClosed, boolean clientDisconnected) {
        // A status cast is due only when the latest disconnection is newer than the last cast and
        // at least the threshold in minutes old; a null on either timestamp blocks it. With a
        // 5-minute threshold, a disconnection 7 minutes ago and a cast before that triggers; at 3
        // minutes it does not.
        boolean shouldTriggerStatusCast = serviceState.getLastDisconnectedAt() != null &&
                serviceState.getLastNotifiedStatusCastAt() != null &&
                serviceState.getLastDisconnectedAt().isAfter(serviceState.getLastNotifiedStatusCastAt()) &&
                serviceState.getLastDisconnectedAt().until(Instant.now(), ChronoUnit.MINUTES) >=
                        RunEnvironment.alertsServiceErrorThresholdMin;
        log.trace("checkNewAlert will be skipped. Stream is closed: {}, client is disconnected: {}, " +
                        "last disconnected: {}, last notified status cast: {}, should trigger status cast: {}, " +
                        "disconnected in minutes: {}, error threshold in minutes: {}",
                streamClosed, clientDisconnected,
                serviceState.getLastDisconnectedAt(), serviceState.getLastNotifiedStatusCastAt(),
                shouldTriggerStatusCast,
                serviceState.getLastDisconnectedAt() != null
                        ? serviceState.getLastDisconnectedAt().until(Instant.now(), ChronoUnit.MINUTES) : null,
                RunEnvironment.alertsServiceErrorThresholdMin);

        if (shouldTriggerStatusCast) {
            notifyStatusCast(serviceState);
        }
    }

    /**
     * Records the failed event id, then applies the same newer-than-last-cast and threshold rule,
     * measured from the last acknowledgement instead of the last disconnection.
     */
    private void notifyInternalServerError(AlertsServiceState serviceState, Integer failedEventId) {
        alertsStreamStatusService.sendEventFailed(failedEventId);

        Instant lastAcknowledgedAt = serviceState.getLastAcknowledgedAt();
        boolean shouldTriggerStatusCast = lastAcknowledgedAt != null &&
                serviceState.getLastNotifiedStatusCastAt() != null &&
                lastAcknowledgedAt.isAfter(serviceState.getLastNotifiedStatusCastAt()) &&
                lastAcknowledgedAt.until(Instant.now(), ChronoUnit.MINUTES) >=
                        RunEnvironment.alertsServiceErrorThresholdMin;
        log.trace("sendAlert failed. Connection id: {}, Current event id: {}, last send failed: {}, " +
                        "last notified status cast: {}, should trigger status cast: {}, send failed in minutes: {}, error threshold in minutes: {}",
                serviceState.getConnectedClientId(), failedEventId, lastAcknowledgedAt,
                serviceState.getLastNotifiedStatusCastAt(), shouldTriggerStatusCast,
                lastAcknowledgedAt != null ? lastAcknowledgedAt.until(Instant.now(), ChronoUnit.MINUTES) : null,
                RunEnvironment.alertsServiceErrorThresholdMin);

        if (shouldTriggerStatusCast) {
            // Passes a freshly read state instead of the snapshot taken at the start of the run,
            // so the message reflects state after sendEventFailed.
            notifyStatusCast(alertsStreamStatusService.currentState());
        }
    }

    /**
     * Sends the current service message as a status cast for the Alerts listener;
     * notifiedStatusCast is recorded only when the call returns true, so a failed notice can be
     * retried on a later run while the conditions still hold.
     */
    private void notifyStatusCast(AlertsServiceState serviceState) {
        // The client is optional: a missing client is logged as a warning in real SaaS and at
        // debug level otherwise, and the cast is skipped.
        if (apiGatewayPrivateInvokeClient == null) {
            if (RunEnvironment.isSaas()) {
                log.warn("Status cast notification skipped: ApiGatewayPrivateInvokeClient is unavailable in real SaaS (possible wiring/configuration issue)");
            } else {
                log.debug("Status cast notification skipped (not available in SaaS_Mock)");
            }
            return;
        }
        if (apiGatewayPrivateInvokeClient.notifyStatusCast(serviceState.getServiceMessage(), "Alerts listener")) {
            alertsStreamStatusService.notifiedStatusCast();
        }
    }

    /**
     * Renders the event with the template for its event type and posts the JSON to the connection;
     * posting errors propagate to checkNewAlert's catch block.
     */
    private void sendAlert(EventRecord eventRecord, String connectionId) throws ApiException {
        log.debug("Sending event id {}", eventRecord.getId());
        String jsonResponse = AlertFieldsTemplate.toJson(eventRecord, alertsStreamStatusService.getTemplate(eventRecord.getType()));
        apiGatewayManagementService.postToConnection(connectionId, jsonResponse);
    }

    /**
     * Resolves the stored token record by its raw value; an IllegalArgumentException from the
     * lookup is treated as not found, so both give 401.
     */
    private String getApiTokenName(String apiKey) throws Exception {
        TokenDBRecord tokenRecord;
        try {
            tokenRecord = tokenStorageClient.getTokenByValue(apiKey);
        } catch (IllegalArgumentException e) {
            tokenRecord = null;
        }

        if (tokenRecord == null) {
            throw new ApiException(HttpStatus.UNAUTHORIZED, "The supplied token was not found");
        }

        return tokenRecord.getTokenName();
    }

    /**
     * The token counts as revoked when no record exists under the registered name, or when the
     * stored value no longer hashes to the registered hash, as after a regeneration under the same
     * name.
     */
    private boolean isRegisteredApiTokenRevoked(AlertsServiceState serviceState) {
        String apiTokenName = serviceState.getRegisteredApiTokenName();
        if (apiTokenName == null) {
            return false;
        }

        try {
            TokenDBRecord tokenRecord = tokenStorageClient.getTokenByName(apiTokenName, TokenType.user);
            return tokenRecord == null ||
                    !serviceState.getRegisteredApiTokenHash().equals(tokenEncryption.pbkdf2Hash(tokenRecord.getTokenValue()));
        } catch (Exception e) {
            log.error("Cannot check whether the registered API token {} still exists", apiTokenName, e);
            return false;
        }
    }

    /**
     * Each step is guarded on its own, so a failed notice still lets the delete run, and
     * streamClosed in the finally block clears the registration even when the delete fails.
     */
    private void closeStreamOfRevokedApiToken(String connectionId) {
        log.warn("Registered API token was revoked, closing the alerts stream of connection {}", connectionId);
        try {
            apiGatewayManagementService.postToConnection(connectionId, REVOKED_TOKEN_MESSAGE);
        } catch (Exception e) {
            log.error("Cannot notify connection {} about the revoked API token", connectionId, e);
        }
        try {
            apiGatewayManagementService.deleteConnection(connectionId);
        } catch (Exception e) {
            log.error("Cannot delete connection {} of the revoked API token", connectionId, e);
        } finally {
            alertsStreamStatusService.streamClosed();
        }
    }

    /**
     * Compares with the stored client id; a null stored id or the same id passes without a gateway
     * call.
     */
    private void checkExistingConnection(String newConnectionId) throws ApiException {
        String currentConnectionId = alertsStreamStatusService.connectedClientId();
        if (currentConnectionId != null && !currentConnectionId.equals(newConnectionId)) {
            GetConnectionResponse response = apiGatewayManagementService.getConnection(currentConnectionId);
            if (response != null) {
                throw new ApiException(HttpStatus.CONFLICT, "Another Alerts listener is already connected");
            }
        }
    }

    /**
     * Requires update access on alerts; the authorization data comes from the client matching this
     * request.
     */
    private void checkAlertUpdatePermissions(HttpServletRequest request) throws ApiException {
        IClient client = clientFactory.getClientInstance(request);
        AuthInfo authInfo = client.getUserAuthorizations(request);

        boolean authorized = AuthorizationHelper.isAuthorizedForPrivilege(
                authInfo, PrivilegeTypeEnum.ALERT_PRIV_TYPE, AuthLevelEnum.UPDATE_ACCESS
        );
        if (!authorized) {
            throw new ApiException(HttpStatus.FORBIDDEN, "User is not authorized to perform this operation");
        }
    }

    private void checkAlertBrowsePermissions(HttpServletRequest request) throws ApiException {
        IClient client = clientFactory.getClientInstance(request);
        AuthInfo authInfo = client.getUserAuthorizations(request);

        boolean authorized = AuthorizationHelper.isAuthorizedForPrivilege(
                authInfo, PrivilegeTypeEnum.ALERT_PRIV_TYPE, AuthLevelEnum.BROWSE_ACCESS
        );
        if (!authorized) {
            throw new ApiException(HttpStatus.FORBIDDEN, "User is not authorized to perform this operation");
        }
    }

    /**
     * Returns the result instead of throwing, because closeStream uses it only to choose which
     * checks to skip.
     */
    private boolean hasConfigUpdatePermissions(HttpServletRequest request) throws ApiException {
        IClient client = clientFactory.getClientInstance(request);
        AuthInfo authInfo = client.getUserAuthorizations(request);

        return AuthorizationHelper.isAuthorizedForPrivilege(
                authInfo, PrivilegeTypeEnum.CMC_CONFIGURATION_PRIV_TYPE, AuthLevelEnum.UPDATE_ACCESS
        );
    }

    /**
     * Only presence is checked here; whether the token is known or registered is decided by later
     * checks.
     */
    private void checkApiTokenExists(HttpServletRequest request) throws Exception {
        String currentApiToken = CommonClient.getApiKeyFromRequest(request);
        if (currentApiToken == null) {
            throw new ApiException(HttpStatus.UNAUTHORIZED, "You must provide an API Token");
        }
    }

    private void checkApiTokenRegistered(HttpServletRequest request) throws Exception {
        String currentApiToken = CommonClient.getApiKeyFromRequest(request);
        String registeredApiTokenHash = alertsStreamStatusService.currentState().getRegisteredApiTokenHash();

        // The stored hash is compared with the PBKDF2 hash of the presented token; any null or
        // mismatch gives 403.
        if (currentApiToken == null || registeredApiTokenHash == null ||
            !registeredApiTokenHash.equals(tokenEncryption.pbkdf2Hash(currentApiToken))) {

            // Logs only which side was null, never the token or hash.
            log.error("checkApiTokenRegistered: currentApiToken is null? {}, registeredApiTokenHash is null? {}",
                currentApiToken == null, registeredApiTokenHash == null);
            throw new ApiException(HttpStatus.FORBIDDEN, "User is not authorized to perform this operation");
        }
    }

    private void checkExternalAlertsEnabled(HttpServletRequest request) throws ApiException {
        if (isExternalAlertsDisabled(request)) {
            throw new ApiException(HttpStatus.SERVICE_UNAVAILABLE, "External Alerts Service is disabled");
        }
    }

    /**
     * The service counts as disabled unless the parameter reads true, case-insensitive: an
     * unreadable parameter leaves null, which parses to false.
     */
    private boolean isExternalAlertsDisabled(HttpServletRequest request) {
        String isServiceEnabled = null;
        try {
            isServiceEnabled = systemParametersService.get(SystemParameter.EnableExternalAlerts, request, false);
        } catch (ApiException e) {
            log.error("Cannot read system variable EnableExternalAlerts: {}", e.getMessage());
        }

        boolean enabled = Boolean.parseBoolean(isServiceEnabled);
        log.debug("External Alerts Service is enabled: {}", enabled);
        return !enabled;
    }

    private String extractConnectionId(HttpServletRequest request) throws ApiException {
        // Servlet header lookup ignores case, so any casing of the header name matches.
        String connectionId = request.getHeader("connectionid");
        if (connectionId == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "Required header 'connectionid' is absent in the request");
        }
        return connectionId;
    }

    /**
     * Writes an audit record for the named operation through the client matching the request; it
     * runs after the state change, so a failed audit leaves the change in place but fails the
     * call.
     */
    private void createUserAnnotation(String operationName, Annotation annotation, HttpServletRequest request) throws Exception {
        IClient client = clientFactory.getClientInstance(request);
        client.createAuditOperation(operationName, annotation, request);
    }
}
