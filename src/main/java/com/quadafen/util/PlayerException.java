/*
 * Unchecked exception carrying an ErrorCode, a severity Level, an ordered message trail and a
 * sorted name-to-value context. make() reuses an existing PlayerException cause and unwraps
 * ExecutionException; a PlayerException wrapping another shares the inner one's message list and
 * context map, so details added at either layer appear in both. getMessage() renders all of this
 * on one line, and equality depends only on the error code.
 */
package com.quadafen.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class PlayerException extends RuntimeException {
  private Level level;
  private final ErrorCode code;
  private final LinkedList<String> messages;
  private final Map<String, Object> context;

  //only to be used as controlled by make()
  PlayerException(ErrorCode code, Throwable cause) {
    super(cause);
    level = Level.CRITICAL;
    // A null code falls back to GENERAL_ERROR, and the level starts as CRITICAL until setLevel
    // changes it.
    this.code = Utils.withDefault(code, ErrorCode.GENERAL_ERROR);
    //*using getCause() check works since faulting exception should be unpacked before PlayerException construction
    PlayerException causeEx = getPlayerCause();
    if(causeEx != null) {
      messages = causeEx.messages; //ensure only given errorcode at the top
      context = causeEx.context;
    } else {
      messages = new LinkedList<>();
      // TreeMap keeps context entries sorted by name, which fixes their order in getMessage().
      context = new TreeMap<>();
    }
  }
  PlayerException(ErrorCode code) { this(code, null); }

  public Level getLevel() { return level; }
  public ErrorCode getErrorCode() { return code; }
  public List<String> getMessages() { return Collections.unmodifiableList(messages); }
  public Map<String, Object> getContext() { return Collections.unmodifiableMap(context); }
  public PlayerException getPlayerCause() {
    Throwable cause = getCause();
    return (cause instanceof PlayerException)? (PlayerException) cause : null;
  }

  public PlayerException setLevel(Level level) {
    this.level = Utils.withDefault(level, Level.CRITICAL);
    return this;
  }
  public PlayerException addContext(String name, Object value) {
    if(name != null && value != null) context.put(name, value);
    return this;
  }
  public PlayerException addMessage(String message) {
    messages.addLast(message);
    return this;
  }

  //summary of _just_ this exception - not any causes
  //ex. toString() of a cause is more terse and not in a defined format
  @Override public String getMessage() {
    StringBuilder sb = new StringBuilder(256);
    sb.append(level.name()).append('/').
      append(code.code).append(": ").append(code.internalMessage);
    // Newest message first: after addMessage("a") then addMessage("b"), the text reads like
    // "CRITICAL/code: internal message / b / a { k=v }".
    Iterator<String> i = messages.descendingIterator();
    while(i.hasNext()) {
      sb.append(" / ").append(i.next());
    }
    if(!context.isEmpty()) {
      sb.append(" { ");
      for(Map.Entry<String, Object> e: context.entrySet()) {
          sb.append(e.getKey()).append('=').append(e.getValue()).append(", ");
      }
      // Swaps the trailing ", " after the last entry for " }".
      sb.replace(sb.length() - 2, sb.length(), " }");
    }
    return sb.toString();
  }

  @Override public synchronized PlayerException fillInStackTrace() {
    super.fillInStackTrace();
    return this;
  }

  public enum Level { FATAL, CRITICAL, NONFATAL, PREFETCH }

  public static PlayerException make(ErrorCode code, Throwable cause) {
    PlayerException ex;
    if(cause == null) {
      ex = make(code);
    } else if(cause instanceof PlayerException) {
      // An existing PlayerException is returned as-is, so the given code is ignored.
      ex = (PlayerException) cause;
    } else {
      // Only one ExecutionException layer is removed; a PlayerException found inside it becomes
      // the cause, whose messages and context the new one then shares.
      if(cause instanceof ExecutionException) cause = cause.getCause(); //unpack thread exception boundaries
      ex = new PlayerException(code, cause);
    }
    return ex;
  }
  public static PlayerException make(ErrorCode code) { return new PlayerException(code); }

  @Override public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PlayerException{");
    sb.append("message=").append(getMessage());
    sb.append('}');
    return sb.toString();
  }

  @Override public boolean equals(Object o) {
    if(this == o) return true;
    if(o == null || getClass() != o.getClass()) return false;
    PlayerException that = (PlayerException) o;
    // Level, messages and context are ignored, so two exceptions with equal codes are equal.
    return code.equals(that.code);
  }

  @Override public int hashCode() { return code.hashCode(); }
}
