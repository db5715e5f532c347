/*
 * Declares a collection that is also a sticky signal whose payload is a list of add and remove
 * operations, each pairing an operation type with the affected element.
 */
package com.quadafen.concurrent;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public interface SignallingCollection<T> extends Collection<T>, StickySignal<List<SignallingCollection.Operation<T>>> {
    enum OperationType {
        ADD,
        REMOVE,
        ;
    }

    /**
     * Immutable record of one change; removeOf and addOf are shorthands for operation.
     */
    class Operation<T> {
        public final OperationType type;
        public final T value;

        public static <T> Operation<T> removeOf(T value) {
            return operation(OperationType.REMOVE, value);
        }

        public static <T> Operation<T> addOf(T value) {
            return operation(OperationType.ADD, value);
        }

        public static <T> Operation<T> operation(OperationType type, T value) {
            return new Operation<>(type, value);
        }

        public Operation(OperationType type, T value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Requires the exact same class, so an instance of a subclass never equals a plain
            // Operation.
            if (o == null || getClass() != o.getClass()) return false;

            Operation<?> operation = (Operation<?>) o;

            // Values are compared null-safely with Objects.equals, so operations on null elements
            // compare correctly.
            return type == operation.type && Objects.equals(value, operation.value);

        }

        @Override
        public int hashCode() {
            // Example: two REMOVE operations with null values hash alike, since
            // Objects.hashCode(null) is 0, matching equals.
            int result = type.hashCode();
            result = 31 * result + Objects.hashCode(value);
            return result;
        }

        @Override
        public String toString() {
            return "Operation{" +
                    "type=" + type +
                    ", value=" + value +
                    '}';
        }
    }
}
