/*
 * An error known by its code string: equals and hashCode use code alone, so instances with the
 * same code but different messages or resource ids are equal and act as one map key.
 */
package com.quadafen.util;

public class ErrorCode {
  public static final ErrorCode GENERAL_ERROR = new ErrorCode("GENERAL_ERROR", "General error");

  public final String code;
  public final String internalMessage;
  public final int resourceId; //string shown to the user; 0 for the general one

  public ErrorCode(String code, String internalMessage) { this(code, internalMessage, 0); }

  public ErrorCode(String code, String internalMessage, int resourceId) {
    this.code = code;
    this.internalMessage = internalMessage;
    this.resourceId = resourceId;
  }

  @Override public boolean equals(Object o) {
    return this == o || o instanceof ErrorCode && code.equals(((ErrorCode) o).code);
  }

  @Override public int hashCode() { return code.hashCode(); }
}
