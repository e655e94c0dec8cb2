/*
 * An immutable pair of subject and description. Either may be null when its header was not sent.
 */
package com.zaldetra.controlm.services.server.annotation;

/** The annotation that a caller attaches to a change: a subject and a description. */
public class Annotation {
    private final String subject;
    private final String description;

    public Annotation(String subject, String description) {
        this.subject = subject;
        this.description = description;
    }

    public String getSubject() {
        return subject;
    }

    public String getDescription() {
        return description;
    }
}
