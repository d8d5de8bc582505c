/*
 * Base for invokers that run custom code instead of a reflected method: getTail is null, the
 * result type is String, and the attribute name may be null.
 */
package com.calrovio.core;

import java.lang.reflect.Method;

public abstract class CustomMethodInvoker implements MethodInvoker {
  private final String attributeName;
  
  public CustomMethodInvoker() {
    this(null);
  }
  
  public CustomMethodInvoker(String attributeName) {
    this.attributeName = attributeName;
  }
 
  @Override
  public String getAttributeName() {
    return attributeName;
  }

  @Override
  public Method getTail() {
    return null;
  }

  @Override
  public Class<?> getReturnType() {
    return String.class;
  }
  
  /**
   * logError is dropped; the one-argument invoke does the work.
   */
  @Override
  public Object invoke(Object object, boolean logError) {
    return invoke(object);
  }

}
