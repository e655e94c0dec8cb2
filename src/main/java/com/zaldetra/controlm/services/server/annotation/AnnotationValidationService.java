/*
 * Reads the two annotation headers and checks their length. The request's other parameters take no
 * part in the check.
 */
package com.zaldetra.controlm.services.server.annotation;

import com.zaldetra.controlm.services.server.validation.ValidationApiObject;

import io.swagger.api.ApiException;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/** Reads the annotation that the caller sent in the Annotation-Subject and Annotation-Description headers. */
@Service
public class AnnotationValidationService {
    static final String HEADER_SUBJECT = "Annotation-Subject";
    static final String HEADER_DESCRIPTION = "Annotation-Description";
    private static final int MAX_LENGTH = 255;

    public Annotation getAnnotation(String hashString, HttpServletRequest request, ValidationApiObject validationData, String emVersion) throws ApiException {
        // A missing header gives null, which passes the check, so the annotation may be empty.
        String subject = request.getHeader(HEADER_SUBJECT);
        String description = request.getHeader(HEADER_DESCRIPTION);
        // Subject is checked first, so when both are too long the error names Annotation-Subject.
        // Example: 256 characters give "Annotation-Subject must not exceed 255 characters"; 255
        // pass.
        check(HEADER_SUBJECT, subject);
        check(HEADER_DESCRIPTION, description);
        return new Annotation(subject, description);
    }

    private static void check(String header, String value) throws ApiException {
        if (value != null && value.length() > MAX_LENGTH) {
            throw new ApiException(HttpStatus.BAD_REQUEST, header + " must not exceed " + MAX_LENGTH + " characters");
        }
    }
}
