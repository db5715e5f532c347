// Stand-in for ExoPlayer v1's AudioCapabilitiesReceiver, written from this project's calls.
package com.google.android.exoplayer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/** Watches HDMI audio plugs, and tells its listener when the audio capabilities change. */
public final class AudioCapabilitiesReceiver {

    public interface Listener {
        void onAudioCapabilitiesChanged(AudioCapabilities audioCapabilities);
    }

    private final Context context;
    private final Listener listener;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast()) {
                changed(AudioCapabilities.of(intent));
            }
        }
    };
    private AudioCapabilities audioCapabilities;

    public AudioCapabilitiesReceiver(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    /** @return the capabilities now */
    public AudioCapabilities register() {
        // This stub always registers for the HDMI plug broadcast; ExoPlayer registers only from
        // API level 21 and returns DEFAULT below it.
        audioCapabilities = AudioCapabilities.of(
                context.registerReceiver(receiver, new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG)));
        return audioCapabilities;
    }

    public void unregister() {
        // Unlike ExoPlayer, which skips this below API level 21, the stub always unregisters.
        context.unregisterReceiver(receiver);
    }

    private void changed(AudioCapabilities newCapabilities) {
        if (!newCapabilities.equals(audioCapabilities)) {
            audioCapabilities = newCapabilities;
            listener.onAudioCapabilitiesChanged(newCapabilities);
        }
    }
}
