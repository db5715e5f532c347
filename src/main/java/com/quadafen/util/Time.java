package com.quadafen.util;

/**
 * Singletons for statically providing time sources.
 */
public final class Time {

    /**
     * Returns a {@link JavaTimeSource} that utilizes {@link System#currentTimeMillis()}.
     */
    public static JavaTimeSource javaTimeSource() {
        // Each call returns a new source with no shared state.
        return new JavaTimeSource() {

            @Override
            public long getJavaTime() {
                return System.currentTimeMillis();
            }

        };
    }

    /**
     * Returns a {@link DeltaTimeSource} that utilizes the given {@link JavaTimeSource}.
     * 
     * @param timeSource the time source used internally to retrieve relative time differences.
     */
    public static DeltaTimeSource deltaTimeSourceFor(JavaTimeSource timeSource) {
        return new DeltaTimeSourceImpl(timeSource);
    }

    private Time() {
    }

    private static class DeltaTimeSourceImpl implements DeltaTimeSource {

        private final JavaTimeSource timeSource;

        private long lastInvocation;

        private DeltaTimeSourceImpl(JavaTimeSource timeSource) {
            this.timeSource = timeSource;
            // The baseline is taken at construction, so the first getDeltaTime measures from
            // creation.
            lastInvocation = timeSource.getJavaTime();
        }

        @Override
        public long getDeltaTime() {
            long newTime = timeSource.getJavaTime();
            // finally stores newTime only after the difference is computed, so each call measures
            // from the previous one. Example: created at 1000, calls at 1250 and 1300 return 250
            // and 50.
            try {
                return newTime - lastInvocation;
            }
            finally {
                lastInvocation = newTime;
            }
        }

    }

}
