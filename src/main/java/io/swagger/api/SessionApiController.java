/*
 * Serves login, logout and the caller's own password change by running each one through a single
 * shared pipeline. Each endpoint method wraps its Impl call in a lambda and passes it to handle,
 * together with the operation name and whether the operation is secured. handle times and counts
 * the request when metrics are on, resolves the EM version, gates and validates the call, looks up
 * its annotation and then runs the lambda. In its finally block it sends error metrics and
 * releases the request's Thrift client whether or not the call threw. The response status is
 * whatever the Impl set on the HttpStatusHolder.
 */
package io.swagger.api;

import com.zaldetra.controlm.services.server.SessionApi.RemoteSessionApiImpl;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.annotation.AnnotationValidationService;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionPool;
import com.zaldetra.controlm.services.server.configuration.BaseRequestImpl;
import com.zaldetra.controlm.services.server.configuration.FutureApiEnabler;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.metrics.MetricsStorage;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;
import com.zaldetra.controlm.services.server.validation.ApiValidationService;
import com.zaldetra.controlm.services.server.validation.ValidationApiObject;

import io.swagger.model.LoginCredentials;
import io.swagger.model.LoginResult;
import io.swagger.model.PasswordsObject;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class SessionApiController implements SessionApi {

    /**
     * Contract for the three request handlers. Implementations set the HTTP status on
     * statusHolder, and the controller copies that status into the response.
     */
    public static abstract class Impl extends BaseRequestImpl {
        /**
         * Each handler receives the request body where there is one, the raw request, the holder
         * it must set the status on, and the annotation that handle found for the operation.
         */
        public abstract LoginResult doLogin(LoginCredentials credentials, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException;
        public abstract SuccessData doLogout(HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException;
        public abstract SuccessData updateMyPassword(PasswordsObject passwordsObject, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException;
    }

    /**
     * Binds one Impl method to its body and request, so that handle can run every operation the
     * same way. ApiException passes through unchanged.
     */
    private interface ImplCall<T> {
        T call(HttpStatusHolder statusHolder, Annotation annotation) throws ApiException;
    }

    private static final Logger log = LoggerFactory.getLogger(SessionApiController.class);

    private final RemoteSessionApiImpl impl;
    private final ApiValidationService validationService;
    private final AnnotationValidationService annotationValidationService;
    private final SystemParametersService systemParametersService;
    private final CmsApi cmsApi;

    /**
     * This field is injected by field injection, not through the constructor, and handle checks it
     * for null before every metrics step.
     */
    @Autowired
    MetricsStorage ms;

    @Autowired
    public SessionApiController(RemoteSessionApiImpl impl, ApiValidationService validationService, AnnotationValidationService annotationValidationService, CmsApi cmsApi, SystemParametersService systemParametersService) {
        this.impl = impl;
        this.validationService = validationService;
        this.annotationValidationService = annotationValidationService;
        this.cmsApi = cmsApi;
        this.systemParametersService = systemParametersService;
    }

    @Override
    public ResponseEntity<LoginResult> doLogin(LoginCredentials body, HttpServletRequest request) throws ApiException {
        // Login is the only operation that is not secured, so passing false skips the token read
        // in handle.
        return handle("doLogin", false, request, (statusHolder, annotation) -> impl.doLogin(body, request, statusHolder, annotation));
    }

    @Override
    public ResponseEntity<SuccessData> doLogout(HttpServletRequest request) throws ApiException {
        // Secured, so handle reads the request token before any other step runs.
        return handle("doLogout", true, request, (statusHolder, annotation) -> impl.doLogout(request, statusHolder, annotation));
    }

    @Override
    public ResponseEntity<SuccessData> updateMyPassword(PasswordsObject body, HttpServletRequest request) throws ApiException {
        return handle("updateMyPassword", true, request, (statusHolder, annotation) -> impl.updateMyPassword(body, request, statusHolder, annotation));
    }

    /** The steps of every operation, as in UsageApiController: metrics, credential, version gate, validation, annotation, release. */
    private <T> ResponseEntity<T> handle(String operation, boolean isSecuredApi, HttpServletRequest request, ImplCall<T> implCall) throws ApiException {
        // A new holder is made for each call. The status the Impl sets on it becomes the response
        // status, and a 5xx status also triggers an error metric.
        HttpStatusHolder statusHolder = new HttpStatusHolder();
        // Set only when the try block throws, so the finally block can tell a failure apart from a
        // success whose status is not 5xx.
        boolean errorInExecution = false;
        T o;
        try {
            log.info("starting: {}", operation);
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
                ms.incrementTotalReq();
            }
            if (isSecuredApi) {
                CommonClient.tryGetTokenFromRequest(request);
            }
            // This fixed default stays in use if the CMS lookup fails. That failure is only
            // logged, so a lookup error never stops the call.
            String emVersion = "9.0.21.000";
            try {
                emVersion = cmsApi.getEmVersion(request);
            } catch (Exception ex) {
                log.error("Failed to get EM version", ex);
            }
            // The gate runs with the resolved version, and it runs before the system parameters
            // are initialised for this request.
            FutureApiEnabler.isApiAllowed("", "", "onPrem", emVersion, "", request, systemParametersService);
            systemParametersService.init(request);

            // One key, for example SessionApi.doLogin, names the operation for both validation and
            // the annotation lookup.
            String hashString = "SessionApi." + operation;
            ValidationApiObject validationData = new ValidationApiObject(hashString);
            // Validation comes first because the annotation lookup takes the same validation data.
            validationService.validateAndThrow(validationData);
            Annotation annotation = annotationValidationService.getAnnotation(hashString, request, validationData, emVersion);
            o = implCall.call(statusHolder, annotation);
        } catch (Exception ex) {
            errorInExecution = true;
            // The exception is rethrown unchanged; only the flag records the failure for the
            // finally block.
            throw ex;
        } finally {
            // Runs on both success and failure. The metrics for the operation are always printed
            // and cleared, and the Thrift client tied to the request is always released.
            if (ms != null && ms.isMeasureMetrics()) {
                if (errorInExecution || statusHolder.getStatus().is5xxServerError()) {
                    ms.sendErrorMetric("SessionApi", operation);
                }
                ms.printExecutionTime("SessionApi", operation);
                ms.clearMetrics("SessionApi", operation);
            }
            ThriftSessionPool.getInstance().releaseClient(request);
        }
        log.info("ending: {}", operation);
        // Reached only on success. The body is whatever the Impl returned, sent with the status
        // the Impl set.
        return new ResponseEntity<>(o, statusHolder.getStatus());
    }
}
