package com.quadafen.functional;

/**
 * Represents an operation that accepts two input arguments and returns no
 * result. Unlike most other functional interfaces, {@code Consumer2} is expected
 * to operate via side-effects.
 *
 * <p>This is a functional interface whose functional method is
 * {@link #accept(Object, Object)}.
 * 
 * @param <T1> the type of the first input to the operation
 * @param <T2> the type of the second input to the operation
 *
 *
 */
@FunctionalInterface
public interface Consumer2<T1, T2> {

    /**
     * Performs this operation on the given arguments.
     *
     * @param t1 the first input argument
     * @param t2 the second input argument
     */
    void accept(T1 t1, T2 t2);

}
