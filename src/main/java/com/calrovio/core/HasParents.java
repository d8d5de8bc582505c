/*
 * Marker interface with no methods; types opt in by implementing it.
 */
package com.calrovio.core;

public interface HasParents {
}
