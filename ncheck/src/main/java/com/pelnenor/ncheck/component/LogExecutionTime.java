/*
 * Runtime-retained marker for methods whose calls LoggingAspect times and summarizes.
 */
package com.pelnenor.ncheck.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface LogExecutionTime {
}
