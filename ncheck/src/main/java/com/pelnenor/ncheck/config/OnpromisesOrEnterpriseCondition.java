/*
 * Matches when application.instance is ON_PREMIS or ENTERPRISE, since AnyNestedCondition passes as
 * soon as one nested class's condition passes; the value must match exactly.
 */
package com.pelnenor.ncheck.config;

import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

public class OnpromisesOrEnterpriseCondition extends AnyNestedCondition {

    public OnpromisesOrEnterpriseCondition() {
        super(ConfigurationPhase.PARSE_CONFIGURATION);
    }

    @ConditionalOnProperty(name = "application.instance", havingValue = "ON_PREMIS")
    static class Value1Condition {
    }

    @ConditionalOnProperty(name = "application.instance", havingValue = "ENTERPRISE")
    static class Value2Condition {
    }
}
