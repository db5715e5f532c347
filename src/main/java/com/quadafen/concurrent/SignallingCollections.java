/*
 * Wraps sets and lists in collections that report every change to subscribers as a list of ADD and
 * REMOVE operations. Each wrapper copies its input into a private HashSet or ArrayList, so later
 * changes to the caller's collection are not seen. AbstractSignallingCollection holds that copy
 * and a BasicSignal. Mutators change the copy first and then raise one batch describing the
 * change, while reads go straight to the copy. Subscribers join through notify and can first
 * receive the current contents as ADD operations.
 */
package com.quadafen.concurrent;

import com.quadafen.functional.Consumer;
import com.quadafen.util.Generics;

import java.util.AbstractCollection;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Set;

public final class SignallingCollections {
    /**
     * Copying into a HashSet drops duplicates, so a collection holding a twice yields a set
     * holding it once.
     */
    public static <T> SignallingCollection<T> signallingCollection(Collection<T> coll) {
        return signallingSet(new HashSet<T>(coll));
    }

    public static <T> SignallingSet<T> signallingSet(Set<T> set) {
        return new SignallingSet<>(set);
    }

    public static <T> SignallingList<T> signallingList(List<T> list) {
        return new SignallingList<>(list);
    }

    private SignallingCollections() {}

    /**
     * List wrapper whose positional mutators, list iterators and sub-list views all raise
     * operations on the shared signal.
     */
    public static class SignallingList<T> extends AbstractSignallingCollection<T> implements List<T> {
        /**
         * The cast holds because the constructor always passes an ArrayList to the base class.
         */
        private List<T> delegate() {
            return (List<T>) delegate;
        }

        private SignallingList(List<T> delegate) {
            super(new ArrayList<T>(delegate));
        }

        @Override
        public boolean equals(Object o) {
            return o == this || delegate.equals(o);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }

        /**
         * Inserts without raising and returns the matching operation, so callers can batch several
         * into one signal.
         */
        private final Operation<T> addWithMarker(int index, T elem) {
            delegate().add(index, elem);
            return new Operation<T>(OperationType.ADD, elem);
        }
        private final Operation<T> removeWithMarker(int index) {
            return new Operation<>(OperationType.REMOVE, delegate().remove(index));
        }

        /**
         * Elements go in at consecutive positions: addAll(1, [x, y]) on [a, b] gives [a, x, y, b]
         * and one batch [ADD x, ADD y]. An empty c still raises an empty batch and returns false.
         */
        @Override
        public boolean addAll(int index, Collection<? extends T> c) {
            List<Operation<T>> out = new ArrayList<>(c.size());
            for (T t : c) {
                out.add(addWithMarker(index++, t));
            }
            signal.raise(out);
            return !c.isEmpty();
        }

        @Override
        public T get(int index) {
            return delegate().get(index);
        }

        /**
         * Reports a replacement as a removal of the old value followed by an addition: set(1, x)
         * on [a, b, c] raises [REMOVE b, ADD x] and returns b.
         */
        @Override
        public T set(int index, T element) {
            T old = delegate().get(index);
            delegate().set(index, element);
            signal.raise(Generics.listOf(Operation.operation(OperationType.REMOVE, old), Operation.operation(OperationType.ADD, element)));
            return old;
        }

        @Override
        public void add(int index, T element) {
            signal.raise(Collections.singletonList(addWithMarker(index, element)));
        }

        /**
         * Reads the element before removing it so it can be returned; the REMOVE operation carries
         * the element from the delegate's own removal.
         */
        @Override
        public T remove(int index) {
            T out = delegate().get(index);
            signal.raise(Collections.singletonList(removeWithMarker(index)));
            return out;
        }

        @Override
        public int indexOf(Object o) {
            return delegate().indexOf(o);
        }

        @Override
        public int lastIndexOf(Object o) {
            return delegate().lastIndexOf(o);
        }

        @Override
        public ListIterator<T> listIterator() {
            return new MyListIterator(delegate().listIterator());
        }

        @Override
        public ListIterator<T> listIterator(int index) {
            return new MyListIterator(delegate().listIterator(index));
        }

        /**
         * Returns a view offset by fromIndex whose writes go through this list's set, add and
         * remove, so they signal like direct calls. The view keeps its own size and changes it
         * only for its own add and remove.
         */
        @Override
        public List<T> subList(int fromIndex, final int toIndex) {
            if (fromIndex < 0 || toIndex > size()) {
                throw new IndexOutOfBoundsException(Integer.toString(toIndex));
            }
            return new AbstractList<T>() {
                private int size = toIndex - fromIndex;

                @Override
                public T get(int index) {
                    if (index < 0 || index >= size) {
                        throw new IndexOutOfBoundsException(Integer.toString(index));
                    }
                    return delegate().get(fromIndex + index);
                }

                @Override
                public int size() {
                    return size;
                }

                @Override
                public T set(int index, T element) {
                    return SignallingList.this.set(fromIndex + index, element);
                }

                @Override
                public void add(int index, T element) {
                    SignallingList.this.add(fromIndex + index, element);
                    size++;
                }

                @Override
                public T remove(int index) {
                    T out = SignallingList.this.remove(fromIndex + index);
                    size--;
                    return out;
                }
            };
        }

        /**
         * Remembers in cur the element last returned by next or previous, because remove and set
         * must report that element.
         */
        private class MyListIterator implements ListIterator<T> {
            private final ListIterator<T> iterator;
            private T cur;

            MyListIterator(ListIterator<T> iterator) {
                this.iterator = iterator;
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                T next;
                try {
                    next = iterator.next();
                    cur = next;
                    return next;
                } catch (NoSuchElementException e) {
                    cur = null;
                    throw e;
                }
            }

            @Override
            public boolean hasPrevious() {
                return iterator.hasPrevious();
            }

            @Override
            public T previous() {
                T next;
                try {
                    next = iterator.previous();
                    cur = next;
                    return next;
                } catch (NoSuchElementException e) {
                    cur = null;
                    throw e;
                }
            }

            @Override
            public int nextIndex() {
                return iterator.nextIndex();
            }

            @Override
            public int previousIndex() {
                return iterator.previousIndex();
            }

            @Override
            public void remove() {
                // The delegate runs first, so an illegal call such as remove before any next
                // throws before anything is signalled.
                iterator.remove();
                signal.raise(Collections.singletonList(new Operation<>(OperationType.REMOVE, cur)));
            }

            @Override
            public void set(T t) {
                iterator.set(t);
                // Raises the replaced and new values as one batch, then makes t the current
                // element so a following set reports t as the one removed.
                signal.raise(Generics.listOf(Operation.operation(OperationType.REMOVE, cur), Operation.operation(OperationType.ADD, t)));
                cur = t;
            }

            @Override
            public void add(T t) {
                // Adds are reported without touching cur; under the ListIterator contract, a
                // remove or set right after add is rejected by the delegate.
                iterator.add(t);
                signal.raise(Collections.singletonList(new Operation<>(OperationType.ADD, t)));
            }
        }
    }

    public static class SignallingSet<T> extends AbstractSignallingCollection<T> implements Set<T> {
        SignallingSet(Collection<T> delegate) {
            super(new HashSet<>(delegate));
        }

        @Override
        public boolean equals(Object o) {
            return o == this || delegate.equals(o);
        }

        @Override
        public int hashCode() {
            return delegate.hashCode();
        }
    }

    /**
     * Keeps the copied delegate and the signal. The inherited AbstractCollection operations run
     * through iterator and add, so remove(Object), removeAll and clear raise one REMOVE per
     * element through the iterator, and addAll raises one ADD per element.
     */
    public static abstract class AbstractSignallingCollection<T> extends AbstractCollection<T> implements SignallingCollection<T> {
        protected final BasicSignal<List<Operation<T>>> signal = new BasicSignal<>();

        @Override
        public Iterator<T> iterator() {
            final Iterator<T> delIter = delegate.iterator();
            return new Iterator<T>() {
                private T cur;
                @Override
                public boolean hasNext() {
                    return delIter.hasNext();
                }

                @Override
                public T next() {
                    T next;
                    try {
                        next = delIter.next();
                        cur = next;
                        return next;
                    } catch (NoSuchElementException e) {
                        cur = null;
                        throw e;
                    }
                }

                @Override
                public void remove() {
                    delIter.remove();
                    signal.raise(Collections.singletonList(new Operation<>(OperationType.REMOVE, cur)));
                }
            };
        }

        protected final Collection<T> delegate;

        AbstractSignallingCollection(Collection<T> delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean add(T t) {
            // Only a real change signals: adding an element a set already holds returns false and
            // raises nothing, while an ArrayList accepts every add and so always signals.
            boolean add = delegate.add(t);
            if (add) {
                signal.raise(Collections.singletonList(new Operation<>(OperationType.ADD, t)));
            }
            return add;
        }

        @Override
        public int size() {
            return delegate.size();
        }

        @Override
        public StickySignal<List<Operation<T>>> notify(Consumer<List<Operation<T>>> callback) {
            return notify(false, callback);
        }

        /**
         * With immediate true, the callback first gets one batch with an ADD for each current
         * element, so a new subscriber can rebuild the contents and then follow later batches; an
         * empty collection gives an empty batch.
         */
        @Override
        public StickySignal<List<Operation<T>>> notify(boolean immediate, Consumer<List<Operation<T>>> callback) {
            if (immediate) {
                List<Operation<T>> out = new ArrayList<>(delegate.size());
                for (T t : delegate) {
                    out.add(new Operation<>(OperationType.ADD, t));
                }
                callback.accept(out);
            }
            this.signal.notify(callback);
            return this;
        }
    }
}
