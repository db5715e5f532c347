// Stand-in for ExoPlayer v1's DefaultAllocator, written from this project's calls.
package com.google.android.exoplayer.upstream;

/** Would allocate the buffers media chunks load into, each of the given size; this stand-in loads no chunks. */
public final class DefaultAllocator {

    /**
     * Ignores the size.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
