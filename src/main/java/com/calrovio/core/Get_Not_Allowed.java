/*
 * Runtime exception that can be raised with or without a message.
 */
package com.calrovio.core;

public class Get_Not_Allowed extends SORuntimeException {
  private static final long serialVersionUID = -3694156207899244632L;

  public Get_Not_Allowed() {
  }

  public Get_Not_Allowed(String message) {
    super(message);
  }
}
