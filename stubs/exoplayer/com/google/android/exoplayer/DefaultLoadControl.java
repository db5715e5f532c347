// Stand-in for ExoPlayer v1's DefaultLoadControl, written from this project's calls.
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.DefaultAllocator;

/** Would hand out the allocator's buffers to loading sources; this stand-in loads no chunks. */
public class DefaultLoadControl implements LoadControl {

    public DefaultLoadControl(DefaultAllocator allocator) {
    }
}
