package com.syrovia.wtonative.content.delegates;

/**
 * Play control of a piece of media. Each call returns false when it changes nothing.
 */
public interface IPlayable {

    enum PlayState {
        RESET,
        PLAYING,
        PAUSED
    }

    boolean play();

    boolean pause();

    boolean reset();

    void release();

    boolean changeVolume(float volume);

    float getVolume();

    PlayState getPlayState();
}
