/*
 * Signals an application whose classes or packages are put together wrongly.
 */
package com.calrovio.core;

/**
 * The classes or packages of the application are put together wrongly.
 */
public class Design_Error extends Error {

	/**
	 * It extends Error, so it is unchecked and passes through catch (Exception) blocks.
	 */
	private static final long serialVersionUID = 6316999487492915344L;

	public Design_Error(String message) {
		super(message);
	}
}
