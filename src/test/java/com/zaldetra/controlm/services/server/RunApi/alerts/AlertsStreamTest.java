package com.zaldetra.controlm.services.server.RunApi.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;
import static org.springframework.http.HttpStatus.BAD_REQUEST;
import static org.springframework.http.HttpStatus.CONFLICT;
import static org.springframework.http.HttpStatus.FORBIDDEN;
import static org.springframework.http.HttpStatus.GONE;
import static org.springframework.http.HttpStatus.OK;
import static org.springframework.http.HttpStatus.SERVICE_UNAVAILABLE;
import static org.springframework.http.HttpStatus.UNAUTHORIZED;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.zaldetra.controlm.services.server.configuration.SystemParameter;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.bean.override.mockito.MockitoSpyBean;

/**
 * The alerts stream in SaaS_Mock mode, through its routes, the API Gateway stand-in and an in-memory database, with
 * EM data of its own, whose API tokens are the token store's.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:alerts-test;DB_CLOSE_DELAY=-1", "em.address=target/em-data-alerts.json"})
class AlertsStreamTest {
    private static final Path SHIPPED = Path.of("stubs/em/em-data.json");
    private static final Path EM_DATA = Path.of("target/em-data-alerts.json");

    static {
        // Set in a static block so the mode and port are in place before Spring builds this
        // class's context; restoreMode clears both after the class so later test classes don't
        // inherit them.
        System.setProperty("run.environment", "SaaS_Mock");
        // Port 0 asks the OS for a free port, which is read, released with the socket and handed
        // to server.port for the DEFINED_PORT environment.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("server.port", String.valueOf(socket.getLocalPort()));
            // A fresh copy on each run, because the forwarder test rewrites the copy; em.address
            // points the server at it, so the shipped file is never touched.
            Files.copy(SHIPPED, EM_DATA, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String EMUSER = "emuser-api-token-1";
    private static final String OPERATOR = "operator-api-token-1";
    private static final String STREAM = "/run/alerts/stream/";
    private static final String CLIENTS = "/gateway-standin/clients/";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private AlertsStreamServiceImpl service;
    @Autowired
    private JdbcTemplate jdbc;
    @MockitoSpyBean
    private SystemParametersService systemParameters;
    @MockitoSpyBean
    private ApiGatewayManagementService gateway;

    @AfterAll
    static void restoreMode() {
        System.clearProperty("run.environment");
        System.clearProperty("server.port");
    }

    @BeforeEach
    void clearStorage() {
        // Emptied before each test so every test sees only its own events, templates and stream
        // state; the acknowledge test expects 102 to be the only event left.
        jdbc.update("DELETE FROM alerts_service_state");
        jdbc.update("DELETE FROM alerts_templates");
        jdbc.update("DELETE FROM alert_events");
    }

    // headers holds name, value pairs in turn, so its length must be even. A null apiKey sends no
    // x-api-key, as the gateway's own calls and the 401 case need. TestRestTemplate returns error
    // statuses instead of throwing, so tests can assert them.
    private ResponseEntity<String> call(HttpMethod method, String path, String apiKey, String body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.setContentType(MediaType.APPLICATION_JSON);
        if (apiKey != null) {
            httpHeaders.set("x-api-key", apiKey);
        }
        for (int i = 0; i < headers.length; i += 2) {
            httpHeaders.set(headers[i], headers[i + 1]);
        }
        return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class);
    }

    private HttpStatusCode post(String path, String apiKey, String body, String... headers) {
        return call(HttpMethod.POST, path, apiKey, body, headers).getStatusCode();
    }

    private String status() {
        return call(HttpMethod.GET, STREAM + "status", EMUSER, null).getBody();
    }

    /** Opens the stream with emuser's token and connects a new listener at the gateway. */
    private void connect(String connectionId) {
        // The answer to open is ignored, so connect also serves where emuser's stream is already
        // open; only the connect itself must answer OK.
        post(STREAM + "open", EMUSER, null);
        post(CLIENTS + connectionId, null, null);
        assertThat(post(STREAM + "connect", EMUSER, null, "connectionid", connectionId)).isEqualTo(OK);
    }

    @Test
    void listenerGetsStoredAlertsThroughTheTemplateAndAcknowledgesThem() throws Exception {
        assertThat(call(HttpMethod.POST, STREAM + "open", EMUSER, null).getBody()).contains("\"url\":\"http://localhost:");
        post(CLIENTS + "c1", null, null);
        assertThat(post(STREAM + "connect", EMUSER, null, "connectionid", "c1")).isEqualTo(OK);
        // Event 101 has a field, host, that the template below leaves out; 102 has alert_id only.
        jdbc.update("INSERT INTO alert_events (event_type, alert_fields) VALUES ('Alert', ?), ('Alert', ?)",
                "{\"alert_id\": \"101\", \"message\": \"Job failed\", \"host\": \"h1\"}", "{\"alert_id\": \"102\"}");
        assertThat(post(STREAM + "template", EMUSER, "{\"alertType\": \"Alert\", \"fields\": [\"alert_id\", \"message\"]}")).isEqualTo(OK);

        service.checkNewAlert();

        ObjectMapper mapper = new ObjectMapper();
        JsonNode received = mapper.readTree(call(HttpMethod.GET, CLIENTS + "c1", null, null).getBody());
        assertThat(received).hasSize(2);
        // Each message is itself JSON text inside the array, hence the second readTree.
        JsonNode first = mapper.readTree(received.get(0).asText());
        // Compared as text: the template kept alert_id and message and dropped host.
        assertThat(first.get("alertFields").toString()).isEqualTo("{\"alert_id\":\"101\",\"message\":\"Job failed\"}");

        assertThat(post(STREAM + "acknowledge", null, "{\"eventId\": " + first.get("eventId") + "}",
                "X-Alerts-Gateway-Source", "alerts-gateway-standin")).isEqualTo(OK);
        assertThat(jdbc.queryForList("SELECT alert_fields FROM alert_events", String.class)).containsExactly("{\"alert_id\": \"102\"}");
        assertThat(call(HttpMethod.GET, STREAM + "status", EMUSER, null).getBody()).contains("\"status\":\"UP\"");

        assertThat(post(STREAM + "close", EMUSER, null)).isEqualTo(OK);
        assertThat(call(HttpMethod.GET, CLIENTS + "c1", null, null).getStatusCode()).isEqualTo(GONE);
        assertThat(call(HttpMethod.GET, STREAM + "status", EMUSER, null).getBody()).contains("\"status\":\"DOWN\"");
    }

    @Test
    void oneTokenAndOneListenerAtATime() {
        // No token gives 401 and the viewer's token lacks the privilege (403); once operator holds
        // the stream, even emuser's open is 403.
        assertThat(post(STREAM + "open", null, null)).isEqualTo(UNAUTHORIZED);
        assertThat(post(STREAM + "open", "viewer-api-token-1", null)).isEqualTo(FORBIDDEN);
        assertThat(post(STREAM + "open", OPERATOR, null)).isEqualTo(OK);
        assertThat(post(STREAM + "open", EMUSER, null)).isEqualTo(FORBIDDEN);

        assertThat(post(STREAM + "connect", OPERATOR, null)).isEqualTo(BAD_REQUEST);
        post(CLIENTS + "c2", null, null);
        post(CLIENTS + "c3", null, null);
        assertThat(post(STREAM + "connect", OPERATOR, null, "connectionid", "c2")).isEqualTo(OK);
        assertThat(post(STREAM + "connect", OPERATOR, null, "connectionid", "c3")).isEqualTo(CONFLICT);

        // Another user closes the stream only by force, with the configuration privilege.
        assertThat(post(STREAM + "close", EMUSER, null)).isEqualTo(FORBIDDEN);
        assertThat(post(STREAM + "close?force=true", EMUSER, null)).isEqualTo(OK);
        assertThat(call(HttpMethod.GET, CLIENTS + "c2", null, null).getStatusCode()).isEqualTo(GONE);
    }

    @Test
    void refusesOutsideAcknowledgementsEmptyTemplatesAndADisabledService() throws Exception {
        assertThat(post(STREAM + "acknowledge", null, "{\"eventId\": 1}", "X-Alerts-Gateway-Source", "other")).isEqualTo(FORBIDDEN);
        assertThat(post(STREAM + "template", EMUSER, "{\"alertType\": \"Alert\", \"fields\": []}")).isEqualTo(BAD_REQUEST);
        // This body lacks alertType as well as naming an unknown field, so either may be the cause
        // of the 400.
        assertThat(post(STREAM + "template", EMUSER, "{\"fields\": [\"no_such_field\"]}")).isEqualTo(BAD_REQUEST);
        String template = "{\"alertType\": \"Alert\", \"fields\": [\"alert_id\"]}";
        assertThat(post(STREAM + "template", "viewer-api-token-1", template)).isEqualTo(FORBIDDEN);

        // doReturn stubs the spy without calling the real get. The spy is reset after each test,
        // so the other tests see the real value.
        doReturn("false").when(systemParameters).get(eq(SystemParameter.EnableExternalAlerts), any(), anyBoolean());
        assertThat(post(STREAM + "open", EMUSER, null)).isEqualTo(SERVICE_UNAVAILABLE);
        assertThat(post(STREAM + "template", EMUSER, template)).isEqualTo(SERVICE_UNAVAILABLE);
    }

    @Test
    void listenerDisconnectsOnlyItself() {
        connect("c4");
        // A disconnect naming another connection id answers OK but leaves c4 connected.
        assertThat(post(STREAM + "disconnect", EMUSER, null, "connectionid", "stale")).isEqualTo(OK);
        assertThat(status()).contains("\"status\":\"UP\"");
        assertThat(post(STREAM + "disconnect", EMUSER, null, "connectionid", "c4")).isEqualTo(OK);
        assertThat(status()).contains("\"status\":\"DOWN\"", "The Alerts listener is not connected");
        // c4 is still open at the gateway, but no longer the stream's listener
        connect("c5");
    }

    @Test
    void forwarderFollowsTheGatewayAndTheTokenStoreAndRecordsAFailedSend() throws Exception {
        connect("c6");
        call(HttpMethod.DELETE, "/gateway-standin/@connections/c6", null, null);
        service.checkNewAlert();
        assertThat(status()).contains("\"status\":\"DOWN\"", "The Alerts listener is not connected");

        connect("c7");
        ObjectMapper mapper = new ObjectMapper();
        JsonNode data = mapper.readTree(EM_DATA.toFile());
        ((ArrayNode) data.get("apiTokens")).removeIf(token -> token.path("value").asText().equals(EMUSER));
        try {
            mapper.writeValue(EM_DATA.toFile(), data);
            service.checkNewAlert();
        } finally {
            // Restored in finally so later tests see emuser's token even if the check throws.
            Files.copy(SHIPPED, EM_DATA, StandardCopyOption.REPLACE_EXISTING);
        }
        // Besides closing c7, the forwarder drops the registration, which status reports as no
        // listener registered rather than not connected.
        verify(gateway).postToConnection("c7", AlertsStreamServiceImpl.REVOKED_TOKEN_MESSAGE);
        assertThat(call(HttpMethod.GET, CLIENTS + "c7", null, null).getStatusCode()).isEqualTo(GONE);
        assertThat(status()).contains("\"status\":\"DOWN\"", "No Alerts listener is registered");

        connect("c8");
        jdbc.update("INSERT INTO alert_events (event_type, alert_fields) VALUES ('Alert', ?)", "{\"alert_id\": \"103\"}");
        // Sends to c8 now throw, so the pass that forwards event 103 must record an error naming
        // the event.
        doThrow(new IllegalStateException("gateway down")).when(gateway).postToConnection(eq("c8"), anyString());
        service.checkNewAlert();
        assertThat(status()).contains("\"status\":\"ERROR\"", "Sending alerts to the Alerts listener failed at event");
    }
}
