/*
 * Contract for objects that supply a filter condition as text.
 */
package com.calrovio.core;

public interface FilterProvider {
  public String getFilterCondition();
}
