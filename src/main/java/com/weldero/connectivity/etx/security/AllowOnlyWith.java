package com.weldero.connectivity.etx.security;

import com.weldero.connectivity.etx.core.model.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Restricts a method to roles holding at least one of the listed permissions (checked by
 * AccessBlocker); Unrestricted roles always pass.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AllowOnlyWith {

    Permission[] value();
}
