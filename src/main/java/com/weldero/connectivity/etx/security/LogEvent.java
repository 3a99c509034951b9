/*
 * Runtime-retained marker annotation for methods, readable through reflection while the program
 * runs.
 */
package com.weldero.connectivity.etx.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD })
public @interface LogEvent {
}
