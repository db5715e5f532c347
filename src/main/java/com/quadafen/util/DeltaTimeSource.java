package com.quadafen.util;

@FunctionalInterface
public interface DeltaTimeSource {
  //milliseconds since the previous call
  public long getDeltaTime();
}
