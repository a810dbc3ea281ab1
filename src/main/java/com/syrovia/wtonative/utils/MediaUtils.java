package com.syrovia.wtonative.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Gives media overlays the system audio manager and their players.
 */
@Singleton
public class MediaUtils {
    private final Context _context;

    @Inject
    public MediaUtils(Context context) {
        _context = context;
    }

    public AudioManager getAudioManager() {
        return (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * A new, unprepared player on every call.
     */
    public MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }
}
