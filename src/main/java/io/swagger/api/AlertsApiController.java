/*
 * Serves the external alerts stream routes, registered only in SaaS modes. Every route goes
 * through respond. It reloads the EM system parameters, runs the operation and returns 200 with
 * its result. It then always releases the request's EM connection back to the pool. The user
 * routes that change state first build an audit annotation, which needs the request's credential
 * and the EM version. A thrown ApiException reaches ExceptionHelper, which answers with its status
 * and a JSON message.
 */
package io.swagger.api;

import com.zaldetra.controlm.services.server.RunApi.alerts.AlertsStreamService;
import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.annotation.AnnotationValidationService;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.comm.thrift.ThriftSessionPool;
import com.zaldetra.controlm.services.server.configuration.RunOnConditionSaaS;
import com.zaldetra.controlm.services.server.configuration.SystemParametersService;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.controlm.services.server.validation.ValidationApiObject;

import io.swagger.model.AlertEventId;
import io.swagger.model.AlertsStreamStatus;
import io.swagger.model.AlertsStreamTemplate;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.Callable;

import org.springframework.context.annotation.Conditional;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The routes of the external alerts stream (SaaS modes): open, close, status and template for the
 * user; connect, disconnect and acknowledge for the API Gateway.
 */
@RestController
@Conditional(RunOnConditionSaaS.class)
public class AlertsApiController {
    private final AlertsStreamService alertsStreamService;
    private final AnnotationValidationService annotationValidationService;
    private final SystemParametersService systemParametersService;
    /**
     * Used only to read the EM version for annotations.
     */
    private final CmsApi cmsApi;

    public AlertsApiController(AlertsStreamService alertsStreamService, AnnotationValidationService annotationValidationService,
                               SystemParametersService systemParametersService, CmsApi cmsApi) {
        this.alertsStreamService = alertsStreamService;
        this.annotationValidationService = annotationValidationService;
        this.systemParametersService = systemParametersService;
        this.cmsApi = cmsApi;
    }

    @PostMapping(value = "/run/alerts/stream/open", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<String> openStream(HttpServletRequest request) throws Exception {
        // Returns the service's string as the JSON response body.
        return respond(request, () -> alertsStreamService.openStream(request, getAnnotation("RunApi.openStream", request)));
    }

    @PostMapping("/run/alerts/stream/close")
    public ResponseEntity<SuccessData> closeStream(@RequestParam(value = "force", required = false, defaultValue = "false") Boolean force,
                                                   HttpServletRequest request) throws Exception {
        return respond(request, () -> {
            // The annotation is built before closeStream runs, so a request without a credential
            // fails before anything is closed.
            alertsStreamService.closeStream(request, force, getAnnotation("RunApi.closeStream", request));
            return ResponseHelper.buildSuccessData("External Alerts stream closed");
        });
    }

    @GetMapping("/run/alerts/stream/status")
    public ResponseEntity<AlertsStreamStatus> streamStatus(HttpServletRequest request) throws Exception {
        // Status reads need no annotation.
        return respond(request, () -> alertsStreamService.streamStatus(request));
    }

    @PostMapping("/run/alerts/stream/template")
    public ResponseEntity<SuccessData> setTemplate(@RequestBody AlertsStreamTemplate template, HttpServletRequest request) throws Exception {
        return respond(request, () -> {
            Annotation annotation = getAnnotation("RunApi.setJSONTemplate", request);
            try {
                return ResponseHelper.buildSuccessData(alertsStreamService.setJSONTemplate(template, request, annotation));
            } catch (IllegalArgumentException e) {
                throw new ApiException(HttpStatus.BAD_REQUEST, e.getMessage());
            }
        });
    }

    @PostMapping("/run/alerts/stream/connect")
    public ResponseEntity<SuccessData> connectToStream(HttpServletRequest request) throws Exception {
        // Connect, disconnect and acknowledge take no annotation.
        return respond(request, () -> ResponseHelper.buildSuccessData(alertsStreamService.connectToStream(request)));
    }

    @PostMapping("/run/alerts/stream/disconnect")
    public ResponseEntity<SuccessData> disconnectFromStream(HttpServletRequest request) throws Exception {
        return respond(request, () -> ResponseHelper.buildSuccessData(alertsStreamService.disconnectFromStream(request)));
    }

    @PostMapping("/run/alerts/stream/acknowledge")
    public ResponseEntity<SuccessData> acknowledgeAlert(@RequestBody AlertEventId eventId, HttpServletRequest request) throws Exception {
        return respond(request, () -> ResponseHelper.buildSuccessData(alertsStreamService.acknowledgeAlert(eventId, request)));
    }

    /** Runs the operation with the request's EM parameters read afresh, and releases its EM client after. */
    private <T> ResponseEntity<T> respond(HttpServletRequest request, Callable<T> operation) throws Exception {
        try {
            // Reads the parameters on the server's own connection, so the operation sees current
            // EM settings.
            systemParametersService.init(request);
            return ResponseEntity.ok(operation.call());
        } finally {
            // In finally, so the connection that the pool holds for this request goes back even
            // when the operation throws.
            ThriftSessionPool.getInstance().releaseClient(request);
        }
    }

    /** The annotation of a user's change; the request must carry a credential. */
    private Annotation getAnnotation(String hashString, HttpServletRequest request) throws ApiException {
        // Runs only to enforce that the request carries a credential; its result is not used.
        CommonClient.tryGetTokenFromRequest(request);
        // The hash string serves as both the annotation key and the validation key. Reading the EM
        // version takes the request's client, which respond later releases.
        return annotationValidationService.getAnnotation(hashString, request, new ValidationApiObject(hashString), cmsApi.getEmVersion(request));
    }
}
