/*
 * One-method interface returning a long time value, so a lambda can supply it.
 */
package com.quadafen.util;

@FunctionalInterface
public interface JavaTimeSource {
  public long getJavaTime();
}
