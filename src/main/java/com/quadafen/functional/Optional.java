package com.quadafen.functional;

import com.quadafen.util.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A container object which may or may not contain a non-null value.
 * If a value is present, {@code isPresent()} will return {@code true} and
 * {@code get()} will return the value.
 * 
 * <p>Additional methods that depend on the presence or absence of a contained
 * value are provided, such as {@link #orElse(Object) orElse()}
 * (return a default value if value not present) and
 * {@link #with(Consumer) with()} (execute a block
 * of code if the value is present).
 *
 * @param <T> the type of value
 */
public class Optional<T> {

    /**
     * The single empty instance, and the only Optional whose value is null. It overrides every
     * method that reads the value, so the base class methods can assume a value is present.
     */
    private static final Optional<?> EMPTY = new Optional<Object>(null) {
        @Override
        public Optional<Object> with(Consumer<Object> consumer) {
            return Optional.empty();
        }

        @Override
        public Optional<Object> filter(Predicate<Object> predicate) {
            return Optional.empty();
        }

        @Override
        public Optional<Object> filter(Predicate<Object> predicate, Consumer<Object> castoffHandler) {
            return Optional.empty();
        }

        @Override
        public <O> Optional<O> transform(Function<Object, O> function) {
            return Optional.empty();
        }

        @Override
        public <O> Optional<O> follow(Function<Object, Optional<O>> function) {
            return Optional.empty();
        }

        @Override
        public <O> Optional<O> follow(Supplier<Optional<O>> operation) {
            return Optional.empty();
        }

        @Override
        public <O> Optional<O> tryFollow(Function<Object, Optional<O>> function, Consumer<? super RuntimeException> handler) {
            return Optional.empty();
        }

        @Override
        public Object get() {
            // Reading an empty Optional always fails; check isPresent() first or use orElse.
            throw new NoSuchElementException("");
        }

        @Override
        public boolean isPresent() {
            return false;
        }

        @Override
        public Object orElse(Object other) {
            return other;
        }

        @Override
        public Object orElseGet(Supplier<Object> supplier) {
            // The supplier is called only for the empty instance, and a null supplier throws
            // NullPointerException here.
            return supplier.get();
        }

        @Override
        public <X extends Throwable> Object orElseThrow(Supplier<X> exceptionSupplier) throws X {
            // The exception comes from the supplier, so each empty call may throw a fresh
            // instance.
            throw exceptionSupplier.get();
        }

        @Override
        public Optional<Object> orElseDo(Runnable action) {
            action.run();
            // Returns this so a call chain can continue after the action runs.
            return this;
        }

        @Override
        public boolean equals(Object o) {
            // Equality is by identity. There is exactly one EMPTY, so all empty Optionals compare
            // equal.
            return o == this;
        }

        @Override
        public int hashCode() {
            // A fixed hash is consistent with identity equality on the single instance.
            return 0;
        }

        @Override
        public String toString() {
            return "Optional.empty()";
        }
    };

    /**
     * Returns an empty {@code Optional} instance.  No value is present for this
     * {@code Optional}.
     *
     * <p>To test whether an {@code Optional} is empty, use {@link #isPresent()}.
     *
     * @param <T> Type of the non-existant value
     * @return an empty {@code Optional}
     */
    public static<T> Optional<T> empty() {
        // The unchecked cast holds because EMPTY never hands out a value of type T.
        @SuppressWarnings("unchecked")
        final Optional<T> t = (Optional<T>) EMPTY;
        return t;
    }

    /**
     * Returns an {@code Optional} with the specified present non-null value.
     *
     * @param <T> the class of the value
     * @param value the value to be present, which must be non-null
     * @return an {@code Optional} with the value present
     * @throws NullPointerException if value is null
     */
    public static <T> Optional<T> of(T value) {
        // Null goes to Utils.requireArgument. Use ofNullable when null should become an empty
        // Optional.
        return new Optional<>(Utils.requireArgument("value", value));
    }

    /**
     * Returns an {@code Optional} describing the specified value, if non-null,
     * otherwise returns an empty {@code Optional}.
     *
     * @param <T> the class of the value
     * @param value the possibly-null value to describe
     * @return an {@code Optional} with a present value if the specified value
     * is non-null, otherwise an empty {@code Optional}
     */
    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }
    
    /**
     * Returns the first value which was not {@code null}.
     * 
     * If all arguments are {@code null} an empty {@code Optional} will be returned 
     *
     * @param <T> the class of the value
     * @param value array of values
     * @return an {@code Optional} with a present value containing the first non-{@code null} 
     * value it encountered, if such was found, or an empty {@code Optional} otherwise
     */
    
    @SafeVarargs
    public static <T> Optional<T> or(T... value) {
    	// Scans in argument order and returns the first non-null value. An empty array or all
    	// nulls gives empty, and a null array throws NullPointerException.
    	for(T t : value) {
        	if(t != null)	return of(t);
        }
        return empty();
    }
    
    public static <K,V> Optional<V> from(Map<K,V> map, K key) {
		// Gives empty both for a missing key and for a key mapped to null.
		return Optional.ofNullable(map.get(key));
	}
    
    /**
     * Returns an {@code Optional} containing the non-{@code null} value 
     * at the specified index, or an empty {@code Optional} 
     * if the index points to a {@code null} value.
     *
     * <p>Caution should be exercised when using this as it may well 
     * return an empty {@code Optional} at any time.
     *
     * @param <V> the class of the value
     * @param arr the array to search
     * @param idx the searchable index
     * @return an {@code Optional} with a present value if the specified index
     * exists in the specified array and points to a non-{@code null} value,
     * or an empty {@code Optional} otherwise
     */
	public static <V> Optional<V> from(V[] arr, int idx) {
		// Arrays.asList wraps the array, and the list overload does the bounds check. An
		// out-of-range index therefore gives empty instead of throwing.
		return Optional.from(Arrays.asList(arr), idx);
	}
	
	/**
	 * Returns an {@code Optional} containing the non-{@code null} value 
     * at the specified index, or an empty {@code Optional} 
     * if the index points to a {@code null} value.
     *
	 * <p>Caution should be exercised when using this as it may well 
     * return an empty {@code Optional} at any time.
     * 
     * @param <V> the class of the value
	 * @param list the list to search
	 * @param idx the searchable index
	 * @return an {@code Optional} with a present value if the specified index
     * exists in the specified list and points to a non-{@code null} value,
     * or an empty {@code Optional} otherwise
	 */
	public static <V> Optional<V> from(List<V> list, int idx) {
		// Negative or too-large indexes give empty. With size 3, idx 3 gives empty and idx 2 reads
		// the last element.
		return idx >= 0 && list.size() > idx
				? Optional.ofNullable(list.get(idx))
				: Optional.empty();
	}
	
	/**
	 * Returns an {@code Optional} containing the non-{@code null} value 
     * from a {@code Supplier}, or an empty {@code Optional} 
     * if it returns {@code null}.
     *
	 * <p>Caution should be exercised when using this as it may well 
     * return an empty {@code Optional} at any time.
     * 
     * @param <V> the class of the value
	 * @param supplier the supplying object
	 * @return an {@code Optional} with a present value if the specified supplier
     * yielded a result, or an empty {@code Optional} otherwise
	 */
	public static <V> Optional<V> from(Supplier<V> supplier) {
		// Calls the supplier exactly once, and a null result becomes empty.
		return Optional.ofNullable(supplier.get());
	}

    /**
     * Null only in EMPTY. Every other instance is built from a non-null value.
     */
    private final T value;

    /**
     * Constructs an instance with the value present.
     *
     * @param value the non-null value to be present
     */
    private Optional(T value) {
        this.value = value;
    }

    /**
     * If a value is present in this {@code Optional}, returns the value,
     * otherwise throws {@code NoSuchElementException}.
     *
     * @return the non-null value held by this {@code Optional}
     * @throws NoSuchElementException if there is no value present
     *
     * @see Optional#isPresent()
     */
    public T get() {
        // Only present instances reach this body, because EMPTY overrides get().
        return value;
    }

    /**
     * Returns {@code true} if there is a value present, otherwise {@code false}.
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        // Present by construction. The empty answer comes from the EMPTY override.
        return true;
    }

    /**
     * Returns the value if present, otherwise returns {@code other}.
     *
     * @param other the value to be returned, if no value is present.
     *        May be null.
     *
     * @return the value, if present, otherwise {@code other}
     */
    public T orElse(T other) {
        // other is ignored, because only present instances run this body.
        return value;
    }

    /**
     * Returns the value if present, otherwise calls
     * {@code supplier} and returns the value returned by that function
     *
     * @param supplier a {@code Supplier} whose result is returned
     *
     * @return the value, if present, otherwise the return value of calling {@code supplier}
     * @throws NullPointerException if no value is present and supplier function is null
     */
    public T orElseGet(Supplier<T> supplier) {
        // The supplier is never called when a value is present.
        return value;
    }

    /**
     * Returns the contained value if present, otherwise throw an exception
     * to be created by the provided supplier.
     *
     * @param <X> Type of the exception to be thrown
     * @param exceptionSupplier The supplier which will return the exception to
     * be thrown
     * 
     * @return the present value
     * @throws X if there is no value present
     * @throws NullPointerException if no value is present and the exception
     *          supplier is null
     *
     * @see Optional#isPresent()
     */
    public <X extends Throwable> T orElseThrow(Supplier<X> exceptionSupplier) throws X {
        // The exception supplier is never called when a value is present.
        return value;
    }

    /**
     * If no value is present, runs the given action,
     * otherwise does nothing. Returns this {@code Optional} in either case.
     *
     * @param action the action to be run, if no value is present
     * @throws NullPointerException if no value is present and the given action is
     * {@code null}
     */
    public Optional<T> orElseDo(Runnable action) {
        // The action runs only in the EMPTY override.
        return this;
    }

    /**
     * If a value is present, perform the given consumer with the value
     * and return this {@code Optional}, otherwise does nothing and returns an empty {@code Optional}
     *
     * @param consumer the consumer to use with value, if a value is present
     * @throws NullPointerException if value is present and the given consumer function is
     * {@code null}
     * 
     * @return an {@code Optional} describing the value of this {@code Optional} 
     * if a value is present, otherwise an empty {@code Optional}
     */
    public Optional<T> with(Consumer<T> consumer) {
        // The consumer runs before returning, and any exception it throws propagates to the
        // caller.
        consumer.accept(get());
    	return this;
    }
    
    /**
     * If a value is present, and the value matches the given predicate,
     * return an {@code Optional} describing the value, otherwise return an
     * empty {@code Optional}.
     *
     * @param predicate a predicate to apply to the value, if present
     * @return an {@code Optional} describing the value of this {@code Optional}
     * if a value is present and the value matches the given predicate,
     * otherwise an empty {@code Optional}
     * @throws NullPointerException if the predicate is null
     */
    public Optional<T> filter(Predicate<T> predicate) {
    	// A passing predicate returns this same instance, not a copy.
    	return predicate.test(get()) ? this : Optional.<T>empty(); 
    }
    
    /**
     * If a value is present, and the value matches the given predicate,
     * return an {@code Optional} describing the value, otherwise return an
     * empty {@code Optional}.
     * 
     * <p>If a value is present, but the value does not match the given predicate,
     * offer the value to the specified {@code castoffHandler}.
     *
     * @param predicate a predicate to apply to the value, if present
     * @param castoffHandler a handler to offer the value (if present) that does not match the predicate
     * @return an {@code Optional} describing the value of this {@code Optional}
     * if a value is present and the value matches the given predicate,
     * otherwise an empty {@code Optional}
     * @throws NullPointerException if the predicate or castoffHandler is null
     */
    public Optional<T> filter(Predicate<T> predicate, Consumer<T> castoffHandler) {
    	Optional<T> optional = this;
    	// The predicate is evaluated once. A rejected value goes to the handler first, and the
    	// result becomes empty only if the handler returns normally.
    	if(!predicate.test(get())) {
    		castoffHandler.accept(get());
    		optional = Optional.<T>empty(); 
    	}
    	return optional;
    }
    
    /**
     * If a value is present, apply the provided mapping function to it,
     * and if the result is non-null, return an {@code Optional} describing the
     * result.  Otherwise return an empty {@code Optional}.
     *
     * <p>This method supports post-processing on {@code Optional} values, without
     * the need to explicitly check for a return status.
     * @param <O> The type of the result of the mapping function
     * @param function a mapping function to apply to the value, if present
     * @return an {@code Optional} describing the result of applying a mapping
     * function to the value of this {@code Optional}, if a value is present,
     * otherwise an empty {@code Optional}
     * @throws NullPointerException if the mapping function is null
     *
     * @apiNote This method supports the composable handling of Optionals.
     * 
     */
    public <O> Optional<O> transform(Function<T,O> function) {
        // A null result becomes empty, so a mapped Optional never holds null.
        return Optional.ofNullable(function.apply(get()));
    }
    
    /**
	 * If a value is present, apply the provided {@code Optional}-bearing
     * mapping function to it and return its result.
     * Otherwise return an empty {@code Optional}.
     *
     * <p>This method supports composing Optionals without
     * the need to explicitly check for a return status.
     *
     * @param <O> The type of the result of the mapping function
     * @param function a mapping function to apply to the value, if present
     * @return the result of applying an {@code Optional}-bearing mapping
     * function to the value of this {@code Optional}, if a value is present,
     * otherwise an empty {@code Optional}
     * @throws NullPointerException if the mapping function is null
     */
    public <O> Optional<O> follow(Function<T, Optional<O>> function) {
        return function.apply(get());
    }
    
    /**
     * If a value is present, return the {@code Optional} supplied by
     * {@code operation}. Otherwise, returns an empty {@code Optional}.
     *
     * <p>This method composes {@code Optional}s as part of a chaining mechanism where one
     * {@code Optional} would follow the following operation that is not dependent on a value
     * present in the first Optional 
     * 
     * @param <O> The type of the supplied {@code Operation}
     * @param operation A supplier of an {@code Optional}
     * @return the {@code Optional} supplied by {@code operation}, if a value is present,
     * otherwise an empty {@code Optional}
     * 
     * @throws NullPointerException if a value is present and the supplier is null
     */
    public <O> Optional<O> follow(Supplier<Optional<O>> operation) {
        // The supplier does not receive the value. It is called only because this Optional is
        // present.
        return operation.get();
    }
    
    /**
     * If a value is present, apply the provided {@code Optional}-bearing
     * mapping function to it and return its result.
     * Otherwise return an empty {@code Optional}.
     * 
     * <p>If a {@code RuntimeException} is thrown, offer it to the specified
     * {@code handler} and return an empty {@code Optional}.
     *
     * <p>This method supports post-processing on {@code Optional} values, without
     * the need to explicitly check for a return status as well as encapsulating any exceptions.
     * 
     * @param <O> The type of the result of the mapping function
     * @param function a mapping function to apply to the value, if present
     * @param handler a handler to offer any thrown exceptions to
     * @return the result of applying the mapping
     * function to the value of this {@code Optional}, if a value is present,
     * otherwise an empty {@code Optional}
     *
     * @apiNote This method supports the composable handling of Optionals.
     */
    public <O> Optional<O> tryFollow(Function<T, Optional<O>> function, Consumer<? super RuntimeException> handler) {
        Optional<O> optional;
    	try {
        	// Only RuntimeException is caught. Errors, and any exception the handler throws,
        	// propagate.
        	optional = function.apply(get());
        } catch (RuntimeException e) {
        	handler.accept(e);
        	optional = Optional.<O>empty(); 
        }
        return optional;
    }
    
    @Override
    public String toString() {
        return "Optional{" + value + "}";
    }

    @Override
    public boolean equals(Object o) {
        if(this == o) return true;
        // getClass differs between EMPTY and present instances, so a present Optional never equals
        // EMPTY.
        if(o == null || getClass() != o.getClass()) return false;

        Optional<?> optional = (Optional<?>) o;

        // value is non-null for every instance reaching here, so no null check is needed.
        return value.equals(optional.value);
    }

    @Override
    public int hashCode() {
        // Matches equals: present Optionals with equal values hash the same.
        return value.hashCode();
    }
}
