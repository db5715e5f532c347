// Stand-in for ExoPlayer v1's TextRenderer, written from this project's calls.
package com.google.android.exoplayer.text;

import java.util.List;

/** Shows the cues that are current. */
public interface TextRenderer {
    void onCues(List<Cue> cues);
}
