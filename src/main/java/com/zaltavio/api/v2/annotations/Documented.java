/*
 * Kept at run time, so reflection on a model class can read both its description and its name.
 */
package com.zaltavio.api.v2.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes an API model class and gives its lowerCamel name; documentation only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Documented {
    String description();

    String name();
}
