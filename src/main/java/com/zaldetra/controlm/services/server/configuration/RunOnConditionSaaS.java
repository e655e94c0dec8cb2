/*
 * Spring condition that registers a bean only when RunEnvironment reports a SaaS or SaaS mock run.
 * AlertsApiController uses it, so its routes exist only in those modes.
 */
package com.zaldetra.controlm.services.server.configuration;

import com.zaldetra.saas.RunEnvironment;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

/** Matches in the SaaS and SaaS_Mock run modes. */
public class RunOnConditionSaaS implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        // Checked when Spring decides which beans to create, not on every request.
        return RunEnvironment.isSaaSOrMock();
    }
}
