/*
 * Lets the session user change their own password through the EM client that the factory gives for
 * the request.
 */
package com.zaldetra.controlm.services.server.SessionApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.IClientFactory;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;

import io.swagger.api.ApiException;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/** Changes of the session user's own account. */
@Service
public class SessionService {
    private final IClientFactory clientFactory;

    public SessionService(IClientFactory clientFactory) {
        this.clientFactory = clientFactory;
    }

    /** The EM changes the password when the current one matches, and records the change. */
    public SuccessData updateMyPassword(String user, String currentPassword, String newPassword, HttpServletRequest request, Annotation annotation) throws ApiException {
        // The client sends the request's own token with the change. An EM refusal, such as a wrong
        // current password, arrives as an ApiException with the EM's status, and the success data
        // below is then never built.
        clientFactory.getClientInstance(request).updatePassword(user, currentPassword, newPassword, request);
        return ResponseHelper.buildSuccessData("Successfully updated the password of user " + user);
    }
}
