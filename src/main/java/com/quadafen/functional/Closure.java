/*
 * Declares an empty abstract base class with no members of its own.
 */
package com.quadafen.functional;

public abstract class Closure {
}
