/*
 * Runtime-visible type annotation giving a table name and a base flag; an empty name stands for
 * the simple class name.
 */
package com.calrovio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names a stored class's table; an empty name means the simple class name. A base table gets no
 * foreign keys.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

	String name() default "";

	boolean base() default false;
}
