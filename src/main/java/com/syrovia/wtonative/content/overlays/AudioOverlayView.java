/*
 * A view with no drawing of its own that serves as the tap target for an audio overlay, toggling
 * playback through an AudioPlayable's play delegate. On construction it reuses the playable that
 * the media playback manager holds as focus content when it belongs to this same overlay object,
 * so an overlay that is already playing keeps its player; otherwise it builds a new one. An
 * OverlayLifecycleDelegate gates input: taps act only while the lifecycle state is IN_VIEW, and
 * auto-start plays through the same delegate as a tap.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.syrovia.wtonative.content.IPlayableContent;
import com.syrovia.wtonative.content.MediaPlaybackManager;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.delegates.IPlayable;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.foliomodel.AudioOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.folioview.gesture.HasOnDoubleTapListener;
import com.syrovia.wtonative.folioview.gesture.HasOnGestureListener;
import com.syrovia.wtonative.folioview.gesture.OnGestureListener;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.MediaUtils;

import java.util.concurrent.Executor;

public class AudioOverlayView extends View implements IOverlayView,
		HasOnGestureListener, HasOnDoubleTapListener {
	private final Article _article;
	private final AudioOverlay _overlay;
	private final OverlayLifecycleDelegate _lifecycle;
	private final OnGestureListener.SimpleOnGestureListener _gestureListener;
	private final AudioPlayable _audioPlayable;

	public AudioOverlayView(final Context context, final Article article,
			final AudioOverlay audioOverlay, final Orientation orientation,
			final OverlayBindingActionService overlayBindingActionService,
			final Executor lifecycleExecutor,
			final ActivityLifecycleService activityLifecycleService,
			final MediaUtils mediaUtils,
			final MediaPlaybackManager mediaPlaybackManager,
			final InstantViewingUtils instantViewingUtils) {
		super(context);
		_article = article;
		_overlay = audioOverlay;
		
		setContentDescription(_overlay.contentDescriptionForAutomation);
		
		// Restore the audio that is currently playing in the media manager, if it is this overlay
		final IPlayableContent focusContent = mediaPlaybackManager.getFocusContent();
		// The comparison is by reference, so only the identical AudioOverlay instance matches; an
		// equal but distinct model object gets a fresh AudioPlayable.
		if (focusContent instanceof AudioPlayable && 
				((AudioPlayable) focusContent).getAudioOverlay() == _overlay) {
			_audioPlayable = (AudioPlayable) focusContent;
		} else {
			_audioPlayable = new AudioPlayable(_overlay, mediaUtils, mediaPlaybackManager, instantViewingUtils);
		}
		
		_lifecycle = new OverlayLifecycleDelegate(this, overlayBindingActionService,
				_overlay.autoStart, _overlay.autoStartDelay,
				lifecycleExecutor, activityLifecycleService) {
			@Override
			public void onAutoStart() {
				super.onAutoStart();
				// The superclass runs first, then playback starts without the IN_VIEW check that
				// the tap path applies.
				_audioPlayable.getPlayDelegate().play();
			}

			@Override
			public boolean isReadyToDisplay() {
				// Nothing has to load before display, because AudioPlayable prepares its player on
				// the first play call.
				return true;
			}
		};

		_gestureListener = new OnGestureListener.SimpleOnGestureListener() {
			@Override
			public boolean onDown(final MotionEvent e) {
				// Claims the touch only while the overlay is in view, matching the check in
				// onSingleTapConfirmed.
				return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
			}

			@Override
			public boolean onSingleTapConfirmed(final MotionEvent e) {
				if (_lifecycle.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
					return false;
				}
				// The lifecycle is marked as started by the user before toggling, whatever the
				// current play state is.
				_lifecycle.manuallyStart();
				
				final IPlayable playable = _audioPlayable.getPlayDelegate();
				// PAUSED and RESET both lead to play. A RESET playable has no player, so play
				// creates and prepares one asynchronously, and sound begins only once preparing
				// finishes. Any other state throws.
				switch(playable.getPlayState()) {
				case PAUSED:
				case RESET:
					DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
					playable.play();
					break;
					
				case PLAYING:
					DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
					playable.pause();
					break;
					
				default:
					throw new IllegalStateException("Unhandled play state: " + playable.getPlayState());
				}

				return true;
			}
		};
	}

	@Override
	public IContentLifecycle getLifecycleDelegate() {
		return _lifecycle;
	}

	@Override
	public int getMemoryEstimate(final IContentLifecycle.LifecycleState state) {
		// Zero for every state; this view keeps no content of its own to count.
		return 0;
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public Article getArticle() {
		return _article;
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void postInitialize() {

	}

	@Override
	public void resetToInitialState() {

	}

	@Override
	public boolean setLayerType(final int layerType) {
		// Always returns false and leaves the layer type unchanged.
		return false;
	}

	@Override
	public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
		// The same listener object fills both roles, so double-tap and gesture handling share one
		// instance.
		return _gestureListener;
	}

	@Override
	public OnGestureListener getOnGestureListener() {
		return _gestureListener;
	}

}
