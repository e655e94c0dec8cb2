/*
 * Serves the session endpoints: login, logout and password change. Login checks that both
 * credentials are non-empty and resolves the caller's address. It then logs in through a client
 * that IClientFactory binds to the request and caches the credentials in the shared
 * CommonClient.credentialsMap, keyed by the returned token. It may also refresh an AI URL from the
 * new token. Login and logout always hand the request's client back in a finally block.
 */
package com.zaldetra.controlm.services.server.SessionApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.IClient;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.comm.rest.WebServers;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.services.server.helpers.OsHelper;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;
import com.zaldetra.controlm.services.server.utils.PassTimeService;
import com.zaldetra.saas.EnvironmentVars;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.api.ApiException;
import io.swagger.api.SessionApiController;
import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;
import io.swagger.model.PasswordsObject;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RemoteSessionApiImpl extends SessionApiController.Impl {
    private static final Logger logger = LoggerFactory.getLogger(RemoteSessionApiImpl.class.getName());
    @Autowired
    WebServers webServers;
    @Autowired
    IClientFactory clientFactory;
    @Autowired
    PassTimeService passTimeService;
    @Autowired
    SessionService sessionService;

    @Override
    public LoginResult doLogin(LoginCredentials credentials, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        IClient requestClient;
        try {
            // A null or empty username or password fails here with the same message as bad
            // credentials. The finally block still calls releaseClient, even though no client was
            // taken yet.
            if ((credentials.getUsername() == null || credentials.getUsername().isEmpty()) || (credentials.getPassword() == null || credentials.getPassword().isEmpty())) {
                logger.warn("user and password fields must have a value");
                throw ExceptionHelper.getApiException("Failed to login: Incorrect username or password");
            }
            // The forwarded header is preferred and passed through unchanged, so a comma-separated
            // proxy chain reaches ctmLogin whole. The socket address is used only when the header
            // is absent.
            String clientHost = request.getHeader("X-Forwarded-For");
            if (clientHost == null) {
                clientHost = request.getRemoteAddr();
            }
            requestClient = clientFactory.getClientInstance(request);
            LoginResult loginResult = requestClient.ctmLogin(credentials.getUsername(), credentials.getPassword(), clientHost);
            // The cache entry and the request attribute must exist before the AI URL call below
            // uses the token.
            postLogin(credentials, request, loginResult);
            loginResult.setVersion(RunEnvironment.appVersion);

            // Outside development this is always true. In development it is true only when the
            // always.get.ai.url system variable is set.
            boolean canSetAIUrl =
                    (
                            !OsHelper.isDev() ||
                                    EnvironmentVars.getSystemVariable("always.get.ai.url") != null
                    );

            // The lookup is further gated by passTimeService under the key "get-ai-url-from-login"
            // with a 60-second interval.
            if (canSetAIUrl && (passTimeService.isPass(60L, TimeUnit.SECONDS, "get-ai-url-from-login"))) {
                webServers.setAIUrlByToken(loginResult.getToken(), annotation);
            }

            return loginResult;
        } finally {
            clientFactory.releaseClient(request);
        }
    }

    /**
     * Sets the token as the unified_token request attribute and caches a fresh credentials object
     * under that token, replacing any entry with the same token. The password is copied only for
     * non-on-prem runs or when cached credentials are enabled. Otherwise only the username is
     * kept.
     */
    private void postLogin(LoginCredentials credentials, HttpServletRequest request, LoginResult loginResult) throws ApiException {
        request.setAttribute("unified_token", loginResult.getToken());
        LoginCredentials cred = new LoginCredentials();
        cred.setUsername(credentials.getUsername());
        if (!RunEnvironment.isOnPrem() || RunEnvironment.isUsingCachedCredentials) {
            logger.debug(" caching password");
            cred.setPassword(credentials.getPassword());
        }
        CommonClient.credentialsMap.put(loginResult.getToken(), cred);
    }

    @Override
    public SuccessData doLogout(HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        try {
            IClient requestClient = clientFactory.getClientInstance(request);
            // ctmLogout returns the token it ended, and that token is echoed back in the success
            // message.
            String token = requestClient.ctmLogout(request);
            return ResponseHelper.buildSuccessData("Successfully logged out from session " + token);
        } finally {
            clientFactory.releaseClient(request);
        }
    }

    @Override
    public SuccessData updateMyPassword(PasswordsObject passwordsObject, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        logger.debug("starting updateMyPassword...");
        try {
            // No client is taken here, so no release is needed. Any failure, including an
            // ApiException, is wrapped again with its own message.
            return sessionService.updateMyPassword(passwordsObject.getUser(), passwordsObject.getCurrentPassword(), passwordsObject.getNewPassword(), request, annotation);
        } catch (Exception e) {
            throw ExceptionHelper.getApiException(e, e.getMessage());
        }
    }
}
