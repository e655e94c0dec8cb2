/*
 * Declares the three session endpoints as Spring POST mappings. Login takes JSON credentials and
 * returns the opened session. Logout takes only the request. Password update takes the JSON
 * passwords. All three answer with JSON and may throw ApiException.
 */
package io.swagger.api;

import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;
import io.swagger.model.PasswordsObject;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

public interface SessionApi {

    @PostMapping(value = "/session/login", produces = "application/json", consumes = "application/json")
    ResponseEntity<LoginResult> doLogin(@RequestBody LoginCredentials body, HttpServletRequest request) throws ApiException;

    /**
     * Logout reads no body, so no consumes type is declared.
     */
    @PostMapping(value = "/session/logout", produces = "application/json")
    ResponseEntity<SuccessData> doLogout(HttpServletRequest request) throws ApiException;

    @PostMapping(value = "/session/user/password/update", produces = "application/json", consumes = "application/json")
    ResponseEntity<SuccessData> updateMyPassword(@RequestBody PasswordsObject body, HttpServletRequest request) throws ApiException;
}
