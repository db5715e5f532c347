/*
 * Static factories that adapt between the project's functional interfaces: holder objects for
 * values and suppliers, a Runnable seen as a Supplier yielding null, a consumer bound to a fixed
 * argument, and throwing or no-op lambdas.
 */
package com.quadafen.util;

import com.quadafen.functional.Consumer;
import com.quadafen.functional.Supplier;
import com.quadafen.mgmt.Lazy;
import com.quadafen.mgmt.Singleton;

public final class Functional {
  public static <T> Singleton<T> singleton(T value) { return new Singleton<>(value); }
  /**
   * The same exception instance is thrown on every get(), so its stack trace shows where it was
   * created.
   */
  public static <T> Supplier<T> thrower(final RuntimeException exception) { return () -> { throw exception; }; }
  public static <T> Lazy<T> lazy(Supplier<T> supplier) { return new Lazy<>(supplier); }

  public static Supplier<Void> supplierFor(final Runnable runnable) {
    return () -> { runnable.run(); return null; };
  }

  public static <T> Runnable runnableFor(final Consumer<T> consumer, final T t) {
    return () -> consumer.accept(t);
  }

  public static <T> Consumer<T> noOpConsumer() { return t -> {}; }

  private Functional() {}
}
