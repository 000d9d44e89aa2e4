/*
 * Spring condition that enables the annotated bean only when BuildConfigUtil lists the VISITOR
 * component for this build; it ignores the context and the annotation metadata.
 */
package com.pelnenor.ncheck.config;

import com.pelnenor.ncheck.util.BuildConfigUtil;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class VisitorBuildCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        return BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR);
    }
}
