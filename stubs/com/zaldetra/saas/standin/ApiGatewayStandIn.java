// Stand-in for the AWS API Gateway of the alerts websocket, served by this process under
// /gateway-standin (SaaS modes): the management API's @connections/{id} calls that the AWS SDK
// makes (GET, POST, DELETE; 410 for a connection it doesn't have); the websocket client, played by
// a person (POST /gateway-standin/clients/{id} opens the connection, GET reads what was posted to
// it); and the private status-cast endpoint, which logs what it gets.
package com.zaldetra.saas.standin;

import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Conditional(RunOnConditionSaaS.class)
@RequestMapping("/gateway-standin")
public class ApiGatewayStandIn {
    private static final Logger log = LoggerFactory.getLogger(ApiGatewayStandIn.class);

    private record Connection(Instant connectedAt, List<String> messages) {
    }

    /**
     * Connections stay until a DELETE removes them, and none ever times out here. AWS API Gateway
     * also closes a connection by itself when it has been idle too long or has reached its maximum
     * duration.
     */
    private final Map<String, Connection> connections = new ConcurrentHashMap<>();

    @PostMapping("/clients/{id}")
    public Map<String, String> openClient(@PathVariable String id) {
        connections.putIfAbsent(id, new Connection(Instant.now(), new CopyOnWriteArrayList<>()));
        log.info("Gateway stand-in: connection {} opened", id);
        return Map.of("connectionId", id);
    }

    @GetMapping("/clients/{id}")
    public ResponseEntity<?> readClient(@PathVariable String id) {
        Connection connection = connections.get(id);
        return connection == null ? gone(id) : ResponseEntity.ok(connection.messages());
    }

    @GetMapping("/@connections/{id}")
    public ResponseEntity<?> getConnection(@PathVariable String id) {
        Connection connection = connections.get(id);
        // Only connectedAt is returned here. AWS API Gateway's GetConnection also returns the
        // connection's identity and its lastActiveAt time.
        return connection == null ? gone(id) : ResponseEntity.ok(Map.of("connectedAt", connection.connectedAt().toString()));
    }

    @PostMapping("/@connections/{id}")
    public ResponseEntity<?> postToConnection(@PathVariable String id, @RequestBody String data) {
        Connection connection = connections.get(id);
        if (connection == null) {
            return gone(id);
        }
        connection.messages().add(data);
        log.info("Gateway stand-in: posted to {}: {}", id, data);
        return ResponseEntity.ok().build();
    }

    @DeleteMapping("/@connections/{id}")
    public ResponseEntity<?> deleteConnection(@PathVariable String id) {
        if (connections.remove(id) == null) {
            return gone(id);
        }
        log.info("Gateway stand-in: connection {} deleted", id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/status-cast")
    public void statusCast(@RequestBody String body) {
        log.warn("Gateway stand-in: status cast {}", body);
    }

    private static ResponseEntity<?> gone(String id) {
        return ResponseEntity.status(HttpStatus.GONE).header("x-amzn-ErrorType", "GoneException")
                .body(Map.of("message", "No connection " + id));
    }
}
