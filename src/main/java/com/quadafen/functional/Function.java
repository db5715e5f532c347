package com.quadafen.functional;

/**
 * Represents a function that accepts one argument and produces a result.
 *
 * <p>This is a functional interface whose functional method is
 * {@link #apply(Object)}.
 *
 * @param <I> the type of the input to the function
 * @param <O> the type of the result of the function
 *
 */
@FunctionalInterface
public interface Function<I, O> {

    /**
     * Applies this function to the given argument.
     *
     * @param i the function argument
     * @return the function result
     */
    O apply(I i);

}
