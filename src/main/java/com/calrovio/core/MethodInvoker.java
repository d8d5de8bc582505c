/*
 * Describes reading one attribute from an object by reflection: the attribute's name, its result
 * type, the last getter used, and the call itself.
 */
package com.calrovio.core;

import java.lang.reflect.Method;

/**
 * Reads a value, possibly through a chain of getters, from an object.
 */
public interface MethodInvoker {

	String getAttributeName();

	/**
	 * The last method of the chain, or null when there is none.
	 */
	Method getTail();

	Class<?> getReturnType();

	Object invoke(Object object);

	Object invoke(Object object, boolean logError);
}
