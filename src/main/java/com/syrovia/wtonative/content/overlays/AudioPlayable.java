package com.syrovia.wtonative.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.IPlayableContent;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.delegates.ContentPlayDelegate;
import com.syrovia.wtonative.content.delegates.IPlayable;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.AudioOverlay;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.utils.MediaUtils;

/**
 * Plays and pauses the given audio overlay.
 */
public class AudioPlayable implements IPlayableContent, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		AudioManager.OnAudioFocusChangeListener {
	/**
	 * Null until the first play, and null again after release. A non-null player may still be
	 * preparing.
	 */
	private MediaPlayer _mediaPlayer = null;
	private boolean _hasDeviceAudioFocus = false;
	private boolean _isMediaPlayerPrepared = false;

	private final MediaUtils _mediaUtils;
	private final AudioManager _audioManager;
	private final MediaPlaybackManager _mediaPlaybackManager;
	private final InstantViewingUtils _instantViewingUtils;
	private final AudioOverlay _audioOverlay;
	private final IPlayable _playDelegate;

	public AudioPlayable(final AudioOverlay audioOverlay, final MediaUtils mediaUtils,
			final MediaPlaybackManager mediaPlaybackManager, final InstantViewingUtils instantViewingUtils) {
		_mediaUtils = mediaUtils;
		_audioManager = _mediaUtils.getAudioManager();
		_mediaPlaybackManager = mediaPlaybackManager;
		_instantViewingUtils = instantViewingUtils;
		_audioOverlay = audioOverlay;

		_playDelegate = new ContentPlayDelegate() {
			@Override
			public boolean play() {
				if (!super.play()) {
					return false;
				}

				if (_mediaPlayer == null) {
					try {
						DpsLog.d(DpsLogCategory.AUDIO,
								"Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s",
								_audioOverlay.continuePlayingInBackground, _audioOverlay.id);

						// Registers this instance as the focus content before the player exists,
						// which is what lets AudioOverlayView reuse it.
						_mediaPlaybackManager.setFocusContent(AudioPlayable.this,
								_audioOverlay.continuePlayingInBackground);
						_mediaPlayer = _mediaUtils.getMediaPlayer();
						_mediaPlayer.setOnCompletionListener(AudioPlayable.this);
						_mediaPlayer.setOnErrorListener(AudioPlayable.this);
						_mediaPlayer.setOnPreparedListener(AudioPlayable.this);
						_mediaPlayer.setDataSource(MainApplication.getAppContext(),
								_instantViewingUtils.getRemoteUriIfNecessary(_audioOverlay.uri));
						_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						// Playback does not start here. onPrepared starts it only if the state is
						// still PLAYING.
						_mediaPlayer.prepareAsync(); // prepare async to not block main thread
					} catch (final Exception e) {
						DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
						// Pause before release, so the state no longer says PLAYING. Release nulls
						// the player, so the next play retries from scratch.
						pause();
						release();
					}
				} else {
					// While still preparing, nothing is done here; onPrepared starts the audio
					// instead.
					if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
						gainFocusAndStartPlaying();
					}
				}

				return true;
			}

			@Override
			public boolean pause() {
				if (!super.pause()) {
					return false;
				}
				
				// Only a playing player is paused. During preparation the state change alone stops
				// onPrepared from starting playback.
				if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
					_mediaPlayer.pause();
				}
				
				return true;
			}
			
			@Override
			public void release() {
				super.release();
				if (_mediaPlayer != null) {
					_mediaPlayer.release();
					_mediaPlayer = null;
					_isMediaPlayerPrepared = false;
					// Focus is given up only when a player existed.
					abandonFocus();
				}
			}
			
			@Override
			public boolean reset() {
				if (!super.reset()) {
					return false;
				}
				
				// A reset player is idle with no data source, so it is released and the next play
				// prepares a new one.
				release();
				return true;
			}
			
			@Override
			public boolean changeVolume(final float volume) {
				if (!super.changeVolume(volume)) {
					return false;
				}
				
				// Before preparation the volume is only stored; onPrepared applies it.
				if (_mediaPlayer != null && _isMediaPlayerPrepared) {
					_mediaPlayer.setVolume(volume, volume);
				}
				return true;
			}
		};
	}

	/**************************************************************************
	 * Public
	 **************************************************************************/

	public AudioOverlay getAudioOverlay() {
		return _audioOverlay;
	}

	/**************************************************************************
	 * Private
	 **************************************************************************/

	/**
	 * Gain focus and play the media, reverting to a paused state if necessary.
	 */
	private void gainFocusAndStartPlaying() {
		// if we haven't acquired audio focus and don't have it, ask for it.
		if (_hasDeviceAudioFocus) {
			_mediaPlayer.start();
		} else {
			// Gain audio focus so we can start playing.
			if (_audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				// Focus is remembered, so later resumes skip the request. A denied request pauses
				// the delegate instead of leaving it PLAYING in silence.
				_hasDeviceAudioFocus = true;
				_mediaPlayer.start();
			} else {
				// fail to gain focus
				_playDelegate.pause();
			}
		}
	}

	private void abandonFocus() {
		// Guarded so focus is abandoned only once and only if it was held.
		if (_hasDeviceAudioFocus) {
			_hasDeviceAudioFocus = false;
			_audioManager.abandonAudioFocus(this);
		}
	}

	/**************************************************************************
	 * IPlayableContent Interface
	 **************************************************************************/

	@Override
	public IPlayable getPlayDelegate() {
		return _playDelegate;
	}

	/**************************************************************************
	 * MediaPlayer Callback Handlers
	 **************************************************************************/

	/**
	 * Called when the media file is ready for playback.
	 */
	@Override
	public void onPrepared(final MediaPlayer mp) {
		// Ignores callbacks from a player that has since been released or replaced.
		if (mp == null || _mediaPlayer != mp) {
			return;
		}

		DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
		_isMediaPlayerPrepared = true;
		// Applies any volume set while preparing, for example a duck to 0.2.
		_mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

		// A pause during preparation leaves the player prepared but idle until the next play.
		switch (_playDelegate.getPlayState()) {
		case PLAYING:
			gainFocusAndStartPlaying();
			break;
			
		case PAUSED:
		case RESET:
		default:
			break;
		}
	}

	/**
	 * Called when the media file is done playing.
	 */
	@Override
	public void onCompletion(final MediaPlayer mp) {
		if (mp == null || _mediaPlayer != mp) {
			return;
		}

		DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
		// Releasing after completion makes the next play build a fresh player from the start.
		_playDelegate.pause();
		_playDelegate.release();
	}

	@Override
	public boolean onError(final MediaPlayer mp, final int what, final int extra) {
		DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)",
				what, extra, _audioOverlay.id);
		// Returning false makes MediaPlayer call onCompletion next, which pauses and releases.
		return false;
	}

	/**************************************************************************
	 * AudioManager Callback Handlers
	 **************************************************************************/

	/**
	 * Called when the device audio focus changes.
	 */
	@Override
	public void onAudioFocusChange(final int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// Restore the normal volume.
			DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s",
					_audioOverlay.id);
			// Always back to full 1.0, whatever the volume was before the duck.
			_playDelegate.changeVolume(1.0f);
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS:
			// Lost focus for an unbounded amount of time. Pause and release the media player.
			DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
			_playDelegate.pause();
			// The player is freed, so resuming needs a new preparation.
			_playDelegate.release();
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			// Lost focus for a short time. Pause the player only; we don't
			// release it, since we may have focus again in a second.
			DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
			// The focus flag stays true, so the next play calls start without requesting focus
			// again.
			_playDelegate.pause();
			break;
			
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			// Lost focus but can continue to play at reduced volume. Duck!
			DpsLog.d(DpsLogCategory.AUDIO,
					"Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s",
					_audioOverlay.id);
			// Ducks to 20% of full volume.
			_playDelegate.changeVolume(0.2f);
			break;

		default:
			DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
			break;
		}
	}
}
