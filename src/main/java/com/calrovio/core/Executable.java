/*
 * Contract for objects that run an action through a no-argument execute.
 */
package com.calrovio.core;

public interface Executable {
  public void execute();
}
