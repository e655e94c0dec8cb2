/*
 * Serves two usage REST endpoints, a jobs listing and a usage report, by running every call
 * through the same fixed sequence before handing it to a backend. That sequence is: start metrics,
 * extract the token, resolve the EM version (with a fallback), run the future-API gate, initialise
 * system parameters, validate the request, and look up the annotation rule set. The backend is
 * then chosen per call, local or remote, by the run environment. A fresh HttpStatusHolder is
 * passed to the backend, and its status becomes the response status. The finally block sends an
 * error metric on a thrown exception or a 5xx status, and releases the request's Thrift client on
 * every exit.
 */
package io.swagger.api;

import com.zaldetra.controlm.services.server.UsageApi.LocalUsageApiImpl;
import com.zaldetra.controlm.services.server.UsageApi.RemoteUsageApiImpl;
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
import com.zaldetra.saas.RunEnvironment;

import io.swagger.annotations.ApiParam;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UsageApiController implements UsageApi {


    /**
     * Contract shared by the local and remote backends; each handler calls it only after
     * validation and annotation lookup have succeeded.
     */
    public static abstract class Impl extends BaseRequestImpl {
        /**
         * The status holder arrives empty from the controller and its status is read back for the
         * response; the annotation is the rule set resolved for "UsageApi.getUsageJobs".
         */
        public abstract Object getUsageJobs(HttpServletRequest request, HttpStatusHolder resultHolder, Annotation annotation) throws ApiException;
        /**
         * Receives the six query values in the same order they were validated, plus the holder and
         * the rule set for "UsageApi.getUsageReport".
         */
        public abstract String getUsageReport(String reportBy, String year, String server, String mode, String type, String view, HttpServletRequest request, HttpStatusHolder resultHolder, Annotation annotation) throws ApiException;
    }

    private Impl getImpl() {
        // Evaluated on every call rather than cached, so each request is routed by the environment
        // as it stands at that moment.
        return RunEnvironment.isLocal() ? localImpl : remoteImpl;
    }

    @Autowired
    private LocalUsageApiImpl localImpl;

    @Autowired
    private RemoteUsageApiImpl remoteImpl;

    @Autowired
    private ApiValidationService validationService;

    @Autowired
    private AnnotationValidationService annotationValidationService;

    @Autowired
    private SystemParametersService systemParametersService;

    @Autowired
    private CmsApi cmsApi;

    /**
     * Unlike the other dependencies, this one is not set by the constructor, so it can be null
     * when the class is built directly; every metrics call is guarded by a null check.
     */
    @Autowired
    MetricsStorage ms;

    private static final Logger log = LoggerFactory.getLogger(UsageApiController.class);

    @org.springframework.beans.factory.annotation.Autowired
    public UsageApiController(LocalUsageApiImpl localImpl, RemoteUsageApiImpl remoteImpl, ApiValidationService validationService, AnnotationValidationService annotationValidationService, CmsApi cmsApi, SystemParametersService systemParametersService) {
        // Assigns the same collaborators the field injections name, so the controller is fully
        // wired as soon as it is constructed.
        this.localImpl = localImpl;
        this.remoteImpl = remoteImpl;
        this.validationService = validationService;
        this.annotationValidationService = annotationValidationService;
        this.cmsApi = cmsApi;
        this.systemParametersService = systemParametersService;
    }


    @Override
    public ResponseEntity<Object> getUsageJobs(HttpServletRequest request) throws ApiException {
        request.getHeader("Accept");
        // Created before the try block so that the finally block and the final ResponseEntity can
        // both read its status.
        HttpStatusHolder statusHolder = new HttpStatusHolder();

        // Set only in the catch block, so the finally block can tell a thrown failure apart from a
        // normal return.
        boolean errorInExecution = false;
        Object o = null;
        try {
            log.info("starting: getUsageJobs");
            // Timing starts before any other step, so the measured time also covers token
            // extraction, the version lookup and validation.
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
                ms.incrementTotalReq();
            }
            boolean isSecuredApi = !"true".equals("");

            if (isSecuredApi) {
                CommonClient.tryGetTokenFromRequest(request);
            }

            // Fallback value used when cmsApi.getEmVersion throws; the failure is logged and the
            // request carries on with this version instead of failing.
            String emVersion = "9.0.21.000";
            try {
                emVersion = cmsApi.getEmVersion(request);
            } catch (Exception ex) {
                log.error("Failed to get EM version", ex);
            }

            String futureApiFromVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            String apiMinVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            String apiMaxVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            // Gate check against the resolved EM version; this endpoint passes "onPrem", while
            // getUsageReport passes "SaaS".
            FutureApiEnabler.isApiAllowed(futureApiFromVersion, apiMinVersion, "onPrem", emVersion, apiMaxVersion, request, systemParametersService);

            systemParametersService.init(request);

            // One key serves both the validation object and the annotation lookup, in the form
            // "UsageApi.<operation>".
            String hashString = "UsageApi.getUsageJobs";

            ValidationApiObject validationData = new ValidationApiObject(hashString);
            // No fields are added because this endpoint takes no query parameters; if validation
            // throws, the backend is never called.
            validationService.validateAndThrow(validationData);

            // The rule set depends on emVersion, so when the lookup fails the fallback version
            // decides which rules apply.
            Annotation ruleSet = annotationValidationService.getAnnotation(hashString, request, validationData, emVersion);
            o = getImpl().getUsageJobs(request, statusHolder, ruleSet);
        } catch (Exception ex) {
            errorInExecution = true;
            // The exception is rethrown unchanged; the flag only affects the metrics recorded in
            // finally.
            throw ex;
        } finally {
            if (ms != null && ms.isMeasureMetrics()) {
                // An error metric is sent if an exception was thrown, or if the backend left a 5xx
                // status, for example 500, in the holder.
                if (errorInExecution || (statusHolder != null && statusHolder.getStatus().is5xxServerError())) {
                    ms.sendErrorMetric("UsageApi", "getUsageJobs");
                }
                ms.printExecutionTime("UsageApi", "getUsageJobs");
                // Cleared after printing so the next request starts its own timing rather than
                // adding to this one.
                ms.clearMetrics("UsageApi", "getUsageJobs");
            }
            // Runs on every exit path, including validation failures, so the request's Thrift
            // client is always returned to the pool.
            ThriftSessionPool.getInstance().releaseClient(request);
        }

        log.info("ending: getUsageJobs");
        // The body is whatever the backend returned, which may be null, paired with the status
        // from the holder.
        return new ResponseEntity<>(o, statusHolder.getStatus());
    }


    @Override
    public ResponseEntity<String> getUsageReport(@ApiParam(value = "Aggregation grain. day and month apply when type is EXECUTIONS. month and year apply when type is AI_CREDITS and view is USAGE.", allowableValues = "day, month, year", defaultValue = "month") @Valid @RequestParam(value = "reportBy", required = false, defaultValue = "month") String reportBy, @ApiParam(value = "") @Valid @RequestParam(value = "year", required = false) String year, @ApiParam(value = "") @Valid @RequestParam(value = "server", required = false) String server, @ApiParam(value = "Supported from version 9.0.22.0", allowableValues = "basic, full", defaultValue = "basic") @Valid @RequestParam(value = "mode", required = false, defaultValue = "basic") String mode, @ApiParam(value = "The SKU the usage is reported for.", allowableValues = "EXECUTIONS, AI_CREDITS", defaultValue = "EXECUTIONS") @Valid @RequestParam(value = "type", required = false, defaultValue = "EXECUTIONS") String type, @ApiParam(value = "Selects the AI Credits report. Applies only when type is AI_CREDITS.", allowableValues = "TERM, USAGE", defaultValue = "TERM") @Valid @RequestParam(value = "view", required = false, defaultValue = "TERM") String view, HttpServletRequest request) throws ApiException {
        request.getHeader("Accept");
        HttpStatusHolder statusHolder = new HttpStatusHolder();

        boolean errorInExecution = false;
        String o = null;
        try {
            log.info("starting: getUsageReport");
            if (ms != null && ms.isMeasureMetrics()) {
                ms.startTiming();
                ms.incrementTotalReq();
            }
            boolean isSecuredApi = !"true".equals("");

            if (isSecuredApi) {
                CommonClient.tryGetTokenFromRequest(request);
            }

            String emVersion = "9.0.21.000";
            try {
                emVersion = cmsApi.getEmVersion(request);
            } catch (Exception ex) {
                log.error("Failed to get EM version", ex);
            }

            String futureApiFromVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            String apiMinVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            String apiMaxVersion = RunEnvironment.isSaaSOrMock() ? "" : "";
            FutureApiEnabler.isApiAllowed(futureApiFromVersion, apiMinVersion, "SaaS", emVersion, apiMaxVersion, request, systemParametersService);

            systemParametersService.init(request);

            String hashString = "UsageApi.getUsageReport";

            ValidationApiObject validationData = new ValidationApiObject(hashString);
            // Each query value is recorded under its parameter name before validateAndThrow, with
            // year and server passed even when they are null.
            validationData.addField("reportBy", reportBy);
            validationData.addField("year", year);
            validationData.addField("server", server);
            validationData.addField("mode", mode);
            validationData.addField("type", type);
            validationData.addField("view", view);
            validationService.validateAndThrow(validationData);

            Annotation ruleSet = annotationValidationService.getAnnotation(hashString, request, validationData, emVersion);
            // Arguments follow the order of the Impl signature, so reordering the parameters on
            // either side would silently swap values between them.
            o = getImpl().getUsageReport(reportBy, year, server, mode, type, view, request, statusHolder, ruleSet);
        } catch (Exception ex) {
            errorInExecution = true;
            throw ex;
        } finally {
            if (ms != null && ms.isMeasureMetrics()) {
                if (errorInExecution || (statusHolder != null && statusHolder.getStatus().is5xxServerError())) {
                    ms.sendErrorMetric("UsageApi", "getUsageReport");
                }
                ms.printExecutionTime("UsageApi", "getUsageReport");
                ms.clearMetrics("UsageApi", "getUsageReport");
            }
            ThriftSessionPool.getInstance().releaseClient(request);
        }

        log.info("ending: getUsageReport");
        // The report string may be null if the backend returns none; the status again comes from
        // the holder.
        return new ResponseEntity<>(o, statusHolder.getStatus());
    }


}
