/*
 * Adapts one CtmEmService connection to IClient. Each call resolves the caller's token from the
 * request and forwards it to the EM. Each EmException is translated into an ApiException whose
 * HTTP status comes from the EM's error code. Token lookup tries the API key header, then a Bearer
 * session token, then the "unified_token" request attribute, and fails with 401 when all are
 * absent. credentialsMap is static, so every instance shares it across threads.
 */
package com.zaldetra.controlm.services.server.comm;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.ctmem.thrift.CtmEmService;
import com.zaldetra.ctmem.thrift.EmException;

import io.swagger.api.ApiException;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpStatus;

/**
 * The client that talks to the EM on one connection. A request's credential is its API token
 * (x-api-key), else its session token (Authorization: Bearer), else the token of a login made
 * in the same request.
 */
public class CommonClient implements IClient {
    public static final String HEADER_API_KEY = "x-api-key";
    public static final String BEARER_PREFIX = "Bearer ";

    /** The credentials of each session token, kept at login. */
    public static final Map<String, LoginCredentials> credentialsMap = new ConcurrentHashMap<>();

    private final CtmEmService em;

    public CommonClient(CtmEmService em) {
        this.em = em;
    }

    public static String getApiKeyFromRequest(HttpServletRequest request) {
        String apiKey = request == null ? null : request.getHeader(HEADER_API_KEY);
        // A blank header counts as absent, so the lookup goes on to the Authorization header.
        return apiKey == null || apiKey.isBlank() ? null : apiKey;
    }

    /** The request's credential, or 401 when it has none. */
    public static String tryGetTokenFromRequest(HttpServletRequest request) throws ApiException {
        String token = getApiKeyFromRequest(request);
        if (token == null && request != null) {
            String authorization = request.getHeader("Authorization");
            // The prefix check is case-sensitive. A blank remainder makes the Bearer header count
            // as absent.
            if (authorization != null && authorization.startsWith(BEARER_PREFIX) && !authorization.substring(BEARER_PREFIX.length()).isBlank()) {
                // Surrounding spaces are trimmed. Example: "Bearer  abc " gives "abc".
                token = authorization.substring(BEARER_PREFIX.length()).trim();
            } else if (request.getAttribute("unified_token") != null) {
                token = request.getAttribute("unified_token").toString();
            }
        }
        // Also the result for a null request.
        if (token == null) {
            throw new ApiException(HttpStatus.UNAUTHORIZED, "Authentication required: send a session token (Authorization: Bearer) or an API token (x-api-key)");
        }
        return token;
    }

    private static ApiException toApiException(EmException e) {
        // An EM code that is a known HTTP status keeps it: 404 stays 404. An unknown code, such as
        // 0 or 1001, becomes 500.
        HttpStatus status = HttpStatus.resolve(e.getCode());
        return new ApiException(status != null ? status : HttpStatus.INTERNAL_SERVER_ERROR, e.getMessage());
    }

    @Override
    public String getEmVersion() {
        return em.getVersion();
    }

    @Override
    public Map<String, String> getSystemParameters() {
        return em.getSystemParameters();
    }

    @Override
    public LoginResult ctmLogin(String username, String password, String clientHost) throws ApiException {
        try {
            LoginResult result = new LoginResult();
            // No token is needed to log in; the EM's new session token goes into the result.
            result.setToken(em.login(username, password, clientHost));
            result.setUsername(username);
            return result;
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public String ctmLogout(HttpServletRequest request) throws ApiException {
        // With no token, the 401 comes before the EM is called.
        String token = tryGetTokenFromRequest(request);
        try {
            em.logout(token);
        } catch (EmException e) {
            throw toApiException(e);
        }
        // Runs only after a successful EM logout. If the EM fails, the entry stays.
        credentialsMap.remove(token);
        return token;
    }

    @Override
    public AuthInfo getUserAuthorizations(HttpServletRequest request) throws ApiException {
        try {
            return em.getAuthorizations(tryGetTokenFromRequest(request));
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public void createAuditOperation(String operationName, Annotation annotation, HttpServletRequest request) throws ApiException {
        try {
            em.createAudit(tryGetTokenFromRequest(request), operationName,
                    annotation == null ? null : annotation.getSubject(), annotation == null ? null : annotation.getDescription());
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public void updatePassword(String user, String currentPassword, String newPassword, HttpServletRequest request) throws ApiException {
        try {
            em.updatePassword(tryGetTokenFromRequest(request), user, currentPassword, newPassword);
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public String getAIUrl(String token) throws ApiException {
        try {
            return em.getAiServiceUrl(token);
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public List<CtmEmService.JobExecutions> getJobExecutions(HttpServletRequest request) throws ApiException {
        try {
            return em.getJobExecutions(tryGetTokenFromRequest(request));
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public List<CtmEmService.AiCreditTerm> getAiCreditTerms(HttpServletRequest request) throws ApiException {
        try {
            return em.getAiCreditTerms(tryGetTokenFromRequest(request));
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public List<CtmEmService.AiCreditUsage> getAiCreditUsage(HttpServletRequest request) throws ApiException {
        try {
            return em.getAiCreditUsage(tryGetTokenFromRequest(request));
        } catch (EmException e) {
            throw toApiException(e);
        }
    }

    @Override
    public String invokeCmsRequest(String requestXml, String token, HttpServletRequest request) throws ApiException {
        try {
            // An explicit token wins over the request's own; the request is read only when the
            // token is null.
            return em.invokeCmsRequest(token != null ? token : tryGetTokenFromRequest(request), requestXml);
        } catch (EmException e) {
            throw toApiException(e);
        }
    }
}
