/*
 * Plays one orientation's frame assets as a sequence in an image view. Frames are rendered in the
 * constructor and again on attach when none are held, and released on detach. Playing posts a
 * runnable on the view's queue once per frame interval; each run shows the next frame, wraps to
 * the first when the overlay loops, or stops at the end. A tap toggles play and stop, and the
 * lifecycle delegate plays on auto start and stops on unfocus and when the content leaves the far
 * range.
 */
package com.syrovia.wtonative.content.overlays;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.content.RendererFactory;
import com.syrovia.wtonative.content.delegates.IContentLifecycle;
import com.syrovia.wtonative.foliomodel.Asset;
import com.syrovia.wtonative.foliomodel.ImageSequenceOverlay;
import com.syrovia.wtonative.foliomodel.Overlay;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.utils.ActivityLifecycleService;
import com.syrovia.wtonative.utils.BitmapUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * Shows the frames of an image sequence in turn, at the overlay's frame rate, from the first frame
 * to the last, or round again when it loops. It starts by itself when the overlay auto starts;
 * otherwise a tap starts and stops it. It stops when its article loses the focus. The frames are
 * loaded while the view is attached.
 */
public class ImageSequenceOverlayView extends ImageView implements IOverlayView {

    @Inject BackgroundExecutor _executor;
    @Inject RendererFactory _rendererFactory;

    private final Article _article;
    private final ImageSequenceOverlay _overlay;
    private final List<Asset> _assets;
    private final List<RefCountedBitmap> _frames = new ArrayList<RefCountedBitmap>();
    private final OverlayLifecycleDelegate _lifecycle;
    /**
     * Index of the frame shown; it survives a detach, so frames loaded again resume there, clamped
     * to the new frame count.
     */
    private int _frame = 0;
    /**
     * Set between play and stop; play checks it so the frame runnable is never posted twice.
     */
    private boolean _playing = false;

    private final Runnable _nextFrame = new Runnable() {
        @Override
        public void run() {
            // With 3 frames, runs from frames 0 and 1 advance; at frame 2 a looping overlay shows
            // frame 0 and any other stops, posting nothing more; with no frames it always stops.
            if (_frame + 1 < _frames.size()) {
                showFrame(_frame + 1);
            } else if (_overlay.loop && !_frames.isEmpty()) {
                showFrame(0);
            } else {
                stop();
                return;
            }
            // Reposts itself only after showing a frame, so one chain of callbacks runs at a time.
            postDelayed(this, frameMillis());
        }
    };

    public ImageSequenceOverlayView(Article article, ImageSequenceOverlay overlay, Context context, Orientation orientation,
            BitmapUtils bitmapUtils, ActivityLifecycleService activityLifecycleService) {
        super(context);
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _article = article;
        _overlay = overlay;
        _assets = orientation == Orientation.PORTRAIT ? overlay.portraitAssets : overlay.landscapeAssets;
        setScaleType(ImageView.ScaleType.FIT_XY);
        setContentDescription(overlay.contentDescriptionForAutomation);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_playing) stop(); else play();
            }
        });
        // Built after injection so the executor passed in is set.
        _lifecycle = new OverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _executor, activityLifecycleService) {
            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Play is posted so it runs on the view's thread, whatever thread calls
                // onAutoStart.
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
                stop();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                stop();
            }
        };
        // Frames are loaded before attach, so the first attach finds them held and skips loading.
        loadFrames();
    }

    private int frameMillis() {
        // Integer division: 24 fps gives 41 ms a frame, and 0 or a negative rate is treated as 1,
        // giving 1000 ms.
        return 1000 / Math.max(1, _overlay.fps);
    }

    /**
     * Plays from the first frame when the sequence has ended, else from the frame shown.
     */
    public void play() {
        // With fewer than 2 frames there is nothing to animate, so play does nothing and the view
        // stays stopped.
        if (_playing || _frames.size() < 2) {
            return;
        }
        // Restarts at the first frame when on the last: with 3 frames stopped at frame 2, frame 0
        // is shown now and frame 1 on the first tick.
        if (_frame + 1 >= _frames.size()) {
            showFrame(0);
        }
        _playing = true;
        // The first tick waits one interval, so the frame shown now stays its full time.
        postDelayed(_nextFrame, frameMillis());
    }

    public void stop() {
        _playing = false;
        // Removing the pending tick makes stop take effect even when a tick is already queued.
        removeCallbacks(_nextFrame);
    }

    public int getFrame() {
        return _frame;
    }

    private void showFrame(int frame) {
        _frame = frame;
        // The index must be within the loaded frames; callers check the size before calling.
        setImageBitmap(_frames.get(frame).getBitmap());
    }

    /**
     * Frames that do not render are left out.
     */
    private void loadFrames() {
        // Returns when frames are held, so constructor and attach do not load twice.
        if (!_frames.isEmpty()) {
            return;
        }
        for (Asset asset : _assets) {
            _rendererFactory.rendererForAsset(_article, asset).render(0, 0, new RendererFactory.Renderer.Callback() {
                @Override
                public void onRendered(RefCountedBitmap bitmap) {
                    // Only a bitmap delivered before render returns is kept, and null ones are
                    // skipped, so a frame index need not match its asset's position.
                    if (bitmap != null) _frames.add(bitmap);
                }
            });
        }
        if (!_frames.isEmpty()) {
            // Clamps a kept index: frame 5 with only 3 frames loaded shows frame 2.
            showFrame(Math.min(_frame, _frames.size() - 1));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        loadFrames();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops before the release so no queued tick shows a released frame.
        stop();
        setImageDrawable(null);
        for (RefCountedBitmap frame : _frames) {
            frame.release();
        }
        // An empty list makes the next attach load the frames again.
        _frames.clear();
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
        int total = 0;
        for (RefCountedBitmap frame : _frames) total += frame.getBitmap().getByteCount();
        return total;
    }

    @Override
    public void postInitialize() {
    }

    @Override
    public void resetToInitialState() {
        // Stops and shows the first frame; with no frames loaded it only stops.
        stop();
        if (!_frames.isEmpty()) {
            showFrame(0);
        }
    }

    @Override
    public boolean setLayerType(int layerType) {
        return false;
    }
}
