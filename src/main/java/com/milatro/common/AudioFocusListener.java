package com.milatro.common;

import android.media.AudioManager;

import java.util.logging.Logger;

/**
 * Told of audio focus changes while MilatroAudioManager holds focus for a call; the call keeps its
 * audio route, so a change is only logged.
 */
public class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public int lastFocusChange;

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Only the latest change is kept; nothing here reacts to it.
        lastFocusChange = focusChange;
        Logger.getLogger(AudioFocusListener.class.getName()).fine("Audio focus change: " + focusChange);
    }
}
