/*
 * Method annotation kept at run time, with a required name in value and a conflict strategy that
 * defaults to OVERWRITE.
 */
package com.rentalio.json;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsMethod {
    enum ConflictResolutionStrategy {
        OVERWRITE,
        SKIP
    }

    String value();
    ConflictResolutionStrategy conflictResolution() default ConflictResolutionStrategy.OVERWRITE;
}
