/*
 * Predicate helpers: negation of a given predicate and shared always-true and always-false
 * instances, cast to the caller's element type since they ignore their input.
 */
package com.quadafen.util;

import com.quadafen.functional.Predicate;

public class Predicates {
  private static final Predicate<?> TRUE = x -> true;
  private static final Predicate<?> FALSE = x -> false;

  public static <T> Predicate<T> not(Predicate<T> pred) { return x -> !pred.test(x); }

  @SuppressWarnings("unchecked")
  public static <T> Predicate<T> TRUE() { return (Predicate<T>) TRUE; }

  @SuppressWarnings("unchecked")
  public static <T> Predicate<T> FALSE() { return (Predicate<T>) FALSE; }

  private Predicates() {}
}
