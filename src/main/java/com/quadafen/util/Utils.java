/*
 * Static helpers: log tags, null checks and defaults, unit conversion of nullable milliseconds,
 * reflective proxies with a base handler that answers Object methods by identity, and a fluent map
 * builder.
 */
package com.quadafen.util;

import com.quadafen.functional.Optional;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.concurrent.TimeUnit;

public final class Utils {

  //PLog cuts tags at '@', so all instances of a class share its log switch
  public static String generateTagFor(Object object) {
    // An ErrorCode instance, for example, gives ErrorCode@ followed by its identity hash in hex.
    return object.getClass().getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(object));
  }

  public static <T> T requireArgument(String name, T value) {
    if(value == null) throw new IllegalArgumentException(name + " must not be null");
    return value;
  }

  public static <T> T withDefault(T value, T dflt) { return value != null ? value : dflt; }

  /**
   * A key that is present with a null value also gives dflt.
   */
  public static <K, V> V withDefault(Map<K, V> map, K key, V dflt) { return withDefault(map.get(key), dflt); }

  public static Optional<Long> ofNullableMillis(Long millis, TimeUnit unit) {
    // unit.convert truncates: 1500 ms in SECONDS gives 1.
    return millis == null ? Optional.<Long>empty() : Optional.of(unit.convert(millis, TimeUnit.MILLISECONDS));
  }

  public static <K, V> NavigableMap<K, V> unmodifiableNavigableMap(NavigableMap<K, V> map) {
    return Collections.unmodifiableNavigableMap(map);
  }

  @SuppressWarnings("unchecked")
  public static <T> T simpleProxy(Class<T> type, InvocationHandler handler) {
    // The proxy implements only type and is defined in type's class loader.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler);
  }

  //does nothing and returns null for every call but equals/hashCode/toString
  public static InvocationHandler emptyInvocationHandler() {
    return new ObjectInvocationHandler() {
      @Override protected Object doInvoke(Object proxy, Method method, Object... args) { return null; }
    };
  }

  //answers the Object methods for the proxy itself; every other call goes to doInvoke
  public static abstract class ObjectInvocationHandler implements InvocationHandler {
    @Override public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      if(method.getDeclaringClass() == Object.class) {
        switch(method.getName()) {
          // Identity: a proxy equals only itself, not even another proxy with the same handler.
          case "equals": return proxy == args[0];
          case "hashCode": return System.identityHashCode(proxy);
          // getInterfaces()[0] is the interface that simpleProxy passed when it built the proxy.
          case "toString": return proxy.getClass().getInterfaces()[0].getSimpleName() + '@' + Integer.toHexString(System.identityHashCode(proxy));
        }
      }
      // Every interface method call reaches doInvoke, with args null for methods that take no
      // arguments.
      return doInvoke(proxy, method, args);
    }

    protected abstract Object doInvoke(Object proxy, Method method, Object... args) throws Throwable;
  }

  public static <K, V> MapBuilder<K, V> buildMap() { return buildMap(new HashMap<K, V>()); }

  public static <K, V> MapBuilder<K, V> buildMap(Map<K, V> map) { return new MapBuilder<>(map); }

  public static final class MapBuilder<K, V> {
    private final Map<K, V> map;

    /**
     * Package-private, so builders come only from buildMap.
     */
    MapBuilder(Map<K, V> map) { this.map = map; }

    public MapBuilder<K, V> put(K key, V value) {
      // Writes straight into the given map, so buildMap(map) fills the caller's map and build
      // returns that same map.
      map.put(key, value);
      return this;
    }

    //typed by the assignment, since buildMap() alone can't know the key and value types
    @SuppressWarnings("unchecked")
    public <RK, RV> Map<RK, RV> build() { return (Map<RK, RV>) (Map<?, ?>) map; }
  }

  private Utils() {}
}
