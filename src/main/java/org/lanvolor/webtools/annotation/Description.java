package org.lanvolor.webtools.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * Describes an endpoint (on its Parameters class) or one of its parameters (on a field, or on an
 * annotation type used on fields), for logging and the html usage page.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD, ElementType.ANNOTATION_TYPE})
public @interface Description {

	String[] name() default {};

	String value() default "";

	String[] example() default {};

	String[] defaultValue() default {};

	String required() default "false";
}
