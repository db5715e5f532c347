/*
 * Static helpers for null-tolerant calls, exception-catching wrappers, collection matching and
 * iteration, and shared instances. Most return their input for chaining or a wrapped lambda; allOf
 * chains several iterables into one lazy sequence.
 */
package com.quadafen.util;

import com.quadafen.functional.Consumer;
import com.quadafen.functional.Consumer2;
import com.quadafen.functional.Consumer3;
import com.quadafen.functional.Function;
import com.quadafen.functional.Function2;
import com.quadafen.functional.Predicate;
import com.quadafen.functional.Supplier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * static methods to ease generics workarounds
 */
public final class Generics {
  /**
   * cast to arbitrary type without compiler complaint
   */
  @SuppressWarnings("unchecked")
  public static <T> T cast(Object x) { return (T) x; }

  @SuppressWarnings("unchecked")
  public static <T> T notNull(T t) {
    // Unlike cast, this checks rather than converts: a null argument raises IllegalStateException,
    // otherwise the same reference comes back.
    if(t == null) throw new IllegalStateException("Not yet initialized");
    return t;
  }

  public static <T> void addNotNull(Collection<T> coll, T t) { if (t != null) coll.add(t); }

  public static <T> boolean equal(T lhs, T rhs) {
    // The identity check also covers two nulls, so equal(null, null) is true while equal(null, x)
    // is false without calling equals.
    return lhs == rhs || (lhs != null && rhs != null && lhs.equals(rhs));
  }

  public static <T> T with(T t, Consumer<? super T> consumer) {
    // The consumer runs only for a non-null value; the value is returned unchanged either way so
    // the call can be chained.
    if(t != null) consumer.accept(t);
    return t;
  }
  public static <T> T with(T t, Predicate<? super T> pred, Consumer<? super T> consumer) {
    if(t != null && pred.test(t)) consumer.accept(t);
    return t;
  }
  public static <T> T supply(Supplier<T> sup) { return sup.get(); }
  public static <T> T supply(Supplier<T> sup, Function<? super Exception, T> exhandler) {
    T result;
    try {
      result = sup.get();
    } catch(Exception ex) {
      // Any Exception from the supplier, checked or not, goes to the handler, whose result becomes
      // the return value; Errors still propagate.
      result = exhandler.apply(ex);
    }
    return result;
  }

  public static <T extends CharSequence> T withNonblank(T t, Consumer<? super T> consumer) {
    // Runs the consumer only when the sequence is non-null and non-empty; a string of spaces still
    // counts, since only length is checked.
    return with(t, x -> (x.length() > 0), consumer);
  }

  public static <I, O> O transform(I i, Function<? super I, O> f) {
    return (i == null)? null : f.apply(i);
  }

  public static <K, V> Consumer2<K, V> withHandler(Consumer2<K, V> action, Consumer3<K, V, RuntimeException> errHandler) {
    // Only RuntimeExceptions are caught; the handler receives the same arguments plus the
    // exception, and anything it throws escapes.
    return (k, v) -> {
      try {
        action.accept(k, v);
      } catch(RuntimeException ex) {
        errHandler.accept(k, v, ex);
      }
    };
  }

  public static <T> Consumer<T> withHandler(Consumer<T> action, Consumer2<T, RuntimeException> errHandler) {
    return (t) -> {
      try {
        action.accept(t);
      } catch(RuntimeException ex) {
        errHandler.accept(t, ex);
      }
    };
  }

  public static <I, O> Function<I, O> withHandler(Function<I, O> action, Function2<I, RuntimeException, O> errHandler) {
    return (i) -> {
      O o;
      try {
        o = action.apply(i);
      } catch(RuntimeException ex) {
        // On failure the handler's result stands in for the function's result, so a
        // RuntimeException from action never leaves the wrapper.
        o = errHandler.apply(i, ex);
      }
      return o;
    };
  }

  public static <T> boolean matchAny(Collection<T> coll, Predicate<T> pred) {
    // On an empty collection matchAny is false and matchAll below is true; both stop at the first
    // deciding element.
    for(T t: coll) { if(pred.test(t)) return true; }
    return false;
  }

  public static <T> boolean matchAll(Collection<T> coll, Predicate<T> predicate) {
    for(T t: coll) { if(!predicate.test(t)) return false; }
    return true;
  }

  //consistent lambda forEach method for both collections and maps
  public static <K, V> Map<K, V> forEach(Map<K, V> map, Consumer2<? super K, ? super V> consumer) {
    for(Map.Entry<K, V> entry: map.entrySet()) consumer.accept(entry.getKey(), entry.getValue());
    return map;
  }
  public static <T, C extends Collection<T>> C forEach(C coll, Consumer<? super T> consumer) {
    for(T t: coll) consumer.accept(t);
    return coll;
  }

  public static <K, V> V getOrAdd(Map<K,V> map, K key, Supplier<V> valueSupplier) {
    // containsKey rather than a null check means a key already mapped to null keeps its null and
    // the supplier is not called.
    if(!map.containsKey(key)) map.put(key, valueSupplier.get());
    return map.get(key);
  }

  @SafeVarargs
  public static <T> Set<T> setOf(T ... elems) { return new HashSet<>(Arrays.asList(elems)); }
  @SafeVarargs
  public static <T> List<T> listOf(T ... elems) { return new ArrayList<>(Arrays.asList(elems)); }

  private static final Map<?, ?> SINK_MAP = newSinkMap();
  public static Map<?, ?> sinkMap() { return SINK_MAP; }
  private static <K, V> Map<K, V> newSinkMap() {
    // Every write is dropped and every read reports empty, so this can be passed to code that
    // requires a map nobody inspects.
    return new Map<K, V>() {
      @Override public void clear() { }

      @Override public boolean containsKey(Object key) { return false; }

      @Override public boolean containsValue(Object value) { return false; }

      @Override public Set<java.util.Map.Entry<K, V>> entrySet() { return Collections.emptySet(); }

      @Override public V get(Object key) { return null; }

      @Override public boolean isEmpty() { return true; }

      @Override public Set<K> keySet() { return Collections.emptySet(); }

      @Override public V put(K key, V value) { return null; }

      @Override public void putAll(Map<? extends K, ? extends V> m) { }

      @Override public V remove(Object key) { return null; }

      @Override public int size() { return 0; }

      @Override public Collection<V> values() { return Collections.emptySet(); }
    };
  }

  @SuppressWarnings("unchecked")
  public static <T> Iterable<T> allOf(Iterable<T> ... iterables) {
    NoSuchElementException noMoreItems = new NoSuchElementException();
    // With no arguments an empty list is returned; otherwise each iterator() call walks the array
    // afresh, skipping null and empty iterables, so allOf([a], null, [], [b, c]) yields a, b, c.
    return (iterables.length == 0)? Collections.emptyList() : new Iterable<T>() {
      @Override public Iterator<T> iterator() {
        final Iterator<Iterable<T>> allIterables = Arrays.asList(iterables).iterator();
        // !!! This Iterator code is not thread-safe !!!
        return new Iterator<T>() {
          Iterator<T> curIter;
          // atNext marks that hasNext() already fetched nextValue, which next() must hand out
          // before fetching again; exhausted is set once every iterable is used up.
          boolean atNext;
          T nextValue;
          boolean exhausted;

          @Override public boolean hasNext() {
            boolean found = !exhausted;
            if(found) {
              if(atNext) return true;
              try {
                nextValue = findNext();
                atNext = true;
              } catch(NoSuchElementException ex) {
                //exhausted already set
                return false;
              }
            }
            return found;
          }

          @Override public T next() {
            T next;
            if(atNext) {
              atNext = false;
              next = nextValue;
            } else {
              try {
                next = findNext();
              } catch(NoSuchElementException ex) {
                // The one NoSuchElementException created per allOf call is rethrown each time, so
                // its stack trace is refilled to point at this call.
                ex.fillInStackTrace();
                throw ex;
              }
            }
            return next;
          }

          private T findNext() {
            if(curIter == null || !(curIter.hasNext())) {
              while(allIterables.hasNext()) {
                Iterable<T> it = allIterables.next();
                if(it != null) {
                  Iterator<T> iter = it.iterator();
                  if(iter.hasNext()) {
                    curIter = iter;
                    return curIter.next();
                  }
                }
              }
              curIter = null;
              exhausted = true;
              // Both hasNext() and next() rely on this throw to learn that the sequence has ended.
              throw noMoreItems;
            } else {
              return curIter.next(); //guaranteed to have a next value
            }
          }
        };
      }
    };
  }

  private Generics() {}
}
