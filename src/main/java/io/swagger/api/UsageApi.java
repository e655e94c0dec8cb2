/*
 * Spring mapping of two GET endpoints. One answers with JSON of any shape. The other answers with
 * CSV text filtered by six plain string parameters.
 */
package io.swagger.api;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/** The usage operations: the job executions per server, and the usage report as CSV. */
public interface UsageApi {

    /**
     * The body is declared as Object, so any value that Jackson can serialise may be returned.
     */
    @RequestMapping(value = "/usage/jobs", produces = { "application/json" }, method = RequestMethod.GET)
    ResponseEntity<Object> getUsageJobs(HttpServletRequest request) throws ApiException;

    @RequestMapping(value = "/usage/report", produces = { "text/csv" }, method = RequestMethod.GET)
    ResponseEntity<String> getUsageReport(String reportBy, String year, String server, String mode, String type, String view, HttpServletRequest request) throws ApiException;
}
