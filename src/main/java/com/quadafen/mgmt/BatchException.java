/*
 * Bundles several throwables into one unchecked exception. It uses the first throwable as the
 * standard cause and keeps a copy of all of them for getAllCauses.
 */
package com.quadafen.mgmt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

public class BatchException extends RuntimeException {
    private static final long serialVersionUID = 4886597397119141951L;

    private final Collection<Throwable> causes;

    public BatchException(Throwable... causes) {
        this(null, Arrays.asList(causes));
    }

    public BatchException(Collection<Throwable> causes) {
        this(null, causes);
    }

    public BatchException(String detailMessage, Throwable... causes) {
        this(detailMessage, Arrays.asList(causes));
    }

    public BatchException(String detailMessage, Collection<Throwable> causes) {
        // A null or empty collection leaves the cause null; otherwise the iterator's first element
        // becomes the cause.
        super(detailMessage, causes == null || causes.isEmpty() ? null : causes.iterator().next());
        // Copies the given collection so later changes by the caller do not alter the stored
        // causes.
        this.causes = causes == null ? new ArrayList<>() : new ArrayList<>(causes);
    }

    public Collection<Throwable> getAllCauses() {
        return Collections.unmodifiableCollection(causes);
    }
}
