/*
 * Exposes, through one method, the java.util.Currency that an implementing object stands for.
 */
package com.calrovio.core;

/**
 * A currency of the system, standing for a java.util.Currency.
 */
public interface SystemCurrency {

	java.util.Currency get();
}
