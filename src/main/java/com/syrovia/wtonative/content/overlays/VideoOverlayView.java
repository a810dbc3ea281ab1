package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.content.overlays.binding.OverlayBindingActionService;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.foliomodel.VideoOverlay;
import com.syrovia.wtonative.folioview.model.VideoOverlayViewModel;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import javax.inject.Inject;

/**
 * Plays the video of a video overlay in its bounds. A tap starts it; the platform's media controls
 * then pause it when the overlay shows controls, else a tap does. It starts by itself when the overlay
 * auto starts, and pauses when its article loses the focus. The position is kept in the view model.
 */
public class VideoOverlayView extends FrameLayout implements IOverlayView {

    @Inject BackgroundExecutor _executor;

    private final Article _article;
    private final VideoOverlayViewModel _viewModel;
    private final VideoOverlay _overlay;
    private final VideoView _videoView;
    private final OverlayLifecycleDelegate _lifecycle;
    private boolean _videoSet = false;

    public VideoOverlayView(Context context, Article article, VideoOverlayViewModel viewModel, Orientation orientation,
            OverlayBindingActionService bindingService, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _viewModel = viewModel;
        _overlay = viewModel.getOverlay();
        setContentDescription(_overlay.contentDescriptionForAutomation);

        _videoView = new VideoView(context);
        addView(_videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (_overlay.showControls) {
            MediaController controller = new MediaController(context);
            controller.setAnchorView(this);
            _videoView.setMediaController(controller);
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isPlaying()) play(); else if (!_overlay.showControls) pause();
            }
        });

        _lifecycle = new OverlayLifecycleDelegate(this, bindingService, _overlay.autoStart, _overlay.autoStartDelay,
                _executor, activityLifecycleService) {
            @Override
            public void onAutoStart() {
                super.onAutoStart();
                post(new Runnable() {
                    @Override
                    public void run() {
                        play();
                    }
                });
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                pause();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                pause();
                _videoView.stopPlayback();
                _videoSet = false;
            }
        };
    }

    /**
     * Starts from the position the view model holds.
     */
    public void play() {
        if (!_videoSet) {
            if (_overlay.uri == null) {
                return;
            }
            _videoView.setVideoURI(_overlay.uri);
            _videoView.seekTo(_viewModel.getPosition());
            _videoSet = true;
        }
        _videoView.start();
    }

    public void pause() {
        if (_videoSet) {
            _viewModel.setPosition(_videoView.getCurrentPosition());
            _videoView.pause();
        }
    }

    public boolean isPlaying() {
        return _videoView.isPlaying();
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
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return 0;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        _viewModel.setPosition(0);
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
