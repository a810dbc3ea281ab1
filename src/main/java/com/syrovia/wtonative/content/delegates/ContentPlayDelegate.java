package com.syrovia.wtonative.content.delegates;

/**
 * Keeps the play state and volume of a piece of media. Subclasses call these first and do their
 * own work only when the call returns true. Calls may come from an executor thread.
 */
public class ContentPlayDelegate implements IPlayable {

    private IPlayable.PlayState _playState = IPlayable.PlayState.RESET;
    private float _volume = 1.0f;

    @Override
    public synchronized boolean play() {
        if (_playState == IPlayable.PlayState.PLAYING) {
            return false;
        }
        _playState = IPlayable.PlayState.PLAYING;
        return true;
    }

    @Override
    public synchronized boolean pause() {
        if (_playState != IPlayable.PlayState.PLAYING) {
            return false;
        }
        _playState = IPlayable.PlayState.PAUSED;
        return true;
    }

    @Override
    public synchronized boolean reset() {
        if (_playState == IPlayable.PlayState.RESET) {
            return false;
        }
        _playState = IPlayable.PlayState.RESET;
        return true;
    }

    /**
     * Releasing keeps the state, so a paused media plays again from a new player.
     */
    @Override
    public void release() {
    }

    @Override
    public synchronized boolean changeVolume(float volume) {
        if (volume == _volume) {
            return false;
        }
        _volume = volume;
        return true;
    }

    @Override
    public synchronized float getVolume() {
        return _volume;
    }

    @Override
    public synchronized IPlayable.PlayState getPlayState() {
        return _playState;
    }
}
