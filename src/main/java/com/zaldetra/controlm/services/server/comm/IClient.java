/*
 * Declares the calls to the EM that the rest of the server goes through, from sessions and user
 * authorizations to AI usage data and raw XML requests. Callers get an implementation from an
 * IClientFactory. The calls that take no request, or only a token, can run on a client with no
 * user's session. Failures reach the caller as ApiException.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.CtmEmService;

import io.swagger.api.ApiException;
import io.swagger.model.LoginResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;

/** A client of the EM. Calls that take a request act with the request's credential. */
public interface IClient {
    String getEmVersion();

    Map<String, String> getSystemParameters();

    LoginResult ctmLogin(String username, String password, String clientHost) throws ApiException;

    /** Closes the request's session and returns its token. */
    String ctmLogout(HttpServletRequest request) throws ApiException;

    AuthInfo getUserAuthorizations(HttpServletRequest request) throws ApiException;

    void createAuditOperation(String operationName, Annotation annotation, HttpServletRequest request) throws ApiException;

    void updatePassword(String user, String currentPassword, String newPassword, HttpServletRequest request) throws ApiException;

    /**
     * Takes a token instead of a request, so WebServers can call it on the server's own client
     * without holding a per-request connection.
     */
    String getAIUrl(String token) throws ApiException;

    List<CtmEmService.JobExecutions> getJobExecutions(HttpServletRequest request) throws ApiException;

    List<CtmEmService.AiCreditTerm> getAiCreditTerms(HttpServletRequest request) throws ApiException;

    List<CtmEmService.AiCreditUsage> getAiCreditUsage(HttpServletRequest request) throws ApiException;

    /** Sends an XML request with the given token (the request's credential when null). */
    String invokeCmsRequest(String requestXml, String token, HttpServletRequest request) throws ApiException;
}
