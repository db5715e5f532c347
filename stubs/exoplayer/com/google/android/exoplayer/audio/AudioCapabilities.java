// Stand-in for ExoPlayer v1's AudioCapabilities: what an HDMI audio plug offers.
package com.google.android.exoplayer.audio;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;

import java.util.Arrays;

/**
 * Unlike ExoPlayer's class, this stub has no supportsEncoding or getMaxChannelCount, so the values
 * it keeps are used only by equals and hashCode.
 */
public final class AudioCapabilities {

    /** Without HDMI audio: 16-bit PCM in stereo. */
    public static final AudioCapabilities DEFAULT = new AudioCapabilities(new int[]{AudioFormat.ENCODING_PCM_16BIT}, 2);

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    /** From an {@link AudioManager#ACTION_HDMI_AUDIO_PLUG} intent, or null for none. */
    static AudioCapabilities of(Intent intent) {
        if (intent == null || intent.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return DEFAULT;
        }
        final int[] encodings = intent.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings == null ? new int[0] : encodings,
                intent.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 0));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AudioCapabilities && maxChannelCount == ((AudioCapabilities) o).maxChannelCount
                && Arrays.equals(supportedEncodings, ((AudioCapabilities) o).supportedEncodings);
    }

    @Override
    public int hashCode() {
        return 31 * maxChannelCount + Arrays.hashCode(supportedEncodings);
    }
}
