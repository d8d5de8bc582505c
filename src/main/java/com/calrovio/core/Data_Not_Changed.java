/*
 * SOException subtype that adds no state; callers go by its type alone.
 */
package com.calrovio.core;

public class Data_Not_Changed extends SOException {

	private static final long serialVersionUID = -7078540339031390739L;

}
