/*
 * Executable that supplies a content stream with its type, file name and extension, and takes a
 * TransactionManager.
 */
package com.calrovio.core;

import java.io.InputStream;

public interface ContentProducer extends Executable {
  public String getContentType();
  public String getFileName();
  public String getFileExtension();
  public void setTransactionManager(TransactionManager transactionManager);
  public InputStream getContent() throws Exception;
}
