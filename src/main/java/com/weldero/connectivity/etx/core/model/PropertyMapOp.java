package com.weldero.connectivity.etx.core.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a settings field that is stored as a "Class.field" key/value row.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertyMapOp {

    /** The label of the field in the UI. */
    String uiTextField() default "";
}
