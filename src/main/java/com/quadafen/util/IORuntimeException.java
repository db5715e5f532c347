/*
 * Unchecked exception for I/O failures; Io wraps caught IOExceptions in it so callers need not
 * declare checked exceptions.
 */
package com.quadafen.util;

//wrapper for a normally checked IOException
public class IORuntimeException extends RuntimeException {
  public IORuntimeException() { super(); }

  public IORuntimeException(String detailMessage) {
    super(detailMessage);
  }

  public IORuntimeException(String detailMessage, Throwable throwable) {
    super(detailMessage, throwable);
  }

  public IORuntimeException(Throwable throwable) {
    super(throwable);
  }
}
