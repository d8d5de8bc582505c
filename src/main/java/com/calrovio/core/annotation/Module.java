/*
 * Runtime-visible package annotation giving a module name and a jar name; both must be supplied.
 */
package com.calrovio.core.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the module and jar a package of stored classes belongs to.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PACKAGE)
public @interface Module {

	String moduleName();

	String jarName();
}
