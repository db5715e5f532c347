// Stand-in for ExoPlayer v1's Cue: a piece of subtitle text.
package com.google.android.exoplayer.text;

public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
