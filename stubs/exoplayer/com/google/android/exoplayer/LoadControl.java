// Stand-in for ExoPlayer v1's LoadControl, written from this project's calls.
package com.google.android.exoplayer;

/** Shares buffer space between the sources that load media. This stand-in loads no chunks, so there is none to share. */
public interface LoadControl {
}
