/*
 * Runtime-visible annotation on getter methods that marks them as stored columns, with an order
 * value and a required flag.
 */
package com.calrovio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a getter as a stored column.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Column {

	/**
	 * Defaults to 0 when not given.
	 */
	int order() default 0;

	boolean required() default true;
}
