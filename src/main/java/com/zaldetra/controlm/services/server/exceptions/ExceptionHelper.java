/*
 * Creates ApiExceptions with a chosen status. As controller advice, it also answers any
 * ApiException thrown by a controller with that status and a body of {"message": ...}.
 * Unauthorized refusals and wrapped failures share this one response shape.
 */
package com.zaldetra.controlm.services.server.exceptions;

import io.swagger.api.ApiException;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Builds ApiExceptions and turns a thrown ApiException into its status with a JSON body that
 * carries the message.
 */
@RestControllerAdvice
public class ExceptionHelper {

    /** A refusal of the caller's credentials or input: 401 with the message. */
    public static ApiException getApiException(String message) {
        return new ApiException(HttpStatus.UNAUTHORIZED, message);
    }

    /** An ApiException keeps its status; any other failure becomes 500 with the message. */
    public static ApiException getApiException(Exception exception, String message) {
        if (exception instanceof ApiException apiException) {
            // Keeps the status of the caught ApiException but replaces its message with the one
            // given.
            return new ApiException(apiException.getStatus(), message);
        }
        return new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, message);
    }

    @ExceptionHandler(ApiException.class)
    public ResponseEntity<Map<String, String>> handleApiException(ApiException e) {
        // String.valueOf turns a null message into "null", because Map.of throws
        // NullPointerException on a null value.
        return ResponseEntity.status(e.getStatus()).contentType(MediaType.APPLICATION_JSON)
                .body(Map.of("message", String.valueOf(e.getMessage())));
    }
}
