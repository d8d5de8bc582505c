/*
 * Runtime-visible method annotation naming the S_ table that labels an int attribute's values; an
 * empty name stands for the attribute's own name.
 */
package com.calrovio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an int getter whose values are labelled in a static S_ table; an empty name means the
 * attribute's name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface StaticTable {

	String name() default "";
}
