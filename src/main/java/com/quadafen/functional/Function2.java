package com.quadafen.functional;

/**
 * Represents a function that accepts two arguments and produces a result.
 *
 * <p>This is a functional interface whose functional method is
 * {@link #apply(Object, Object)}.
 *
 * @param <I1> the type of the first input to the function
 * @param <I2> the type of the second input to the function
 * @param <O> the type of the result of the function
 *
 *
 */
@FunctionalInterface
public interface Function2<I1, I2, O> {

    /**
     * Applies this function to the given arguments.
     *
     * @param i1 the first function argument
     * @param i2 the second function argument
     * @return the function result
     */
    O apply(I1 i1, I2 i2);

}
