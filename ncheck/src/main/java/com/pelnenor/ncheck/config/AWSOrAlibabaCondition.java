/*
 * Matches when application.instance is AWS or ALIBABA, because AnyNestedCondition passes as soon
 * as any one nested class's condition passes.
 */
package com.pelnenor.ncheck.config;

import org.springframework.boot.autoconfigure.condition.AnyNestedCondition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

/**
 * Combine Two or More conditions using OR Logic in Springboot
 */
public class AWSOrAlibabaCondition extends AnyNestedCondition {

    public AWSOrAlibabaCondition() {
        // The nested conditions are evaluated while configuration classes are parsed, so this
        // condition can guard @Configuration classes.
        super(ConfigurationPhase.PARSE_CONFIGURATION);
    }

    @ConditionalOnProperty(name = "application.instance", havingValue = "AWS")
    static class Value1Condition {}

    @ConditionalOnProperty(name = "application.instance", havingValue = "ALIBABA")
    static class Value2Condition {}

}
