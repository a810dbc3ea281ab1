/*
 * Shows one folio as a card: bind fills the title, state text, progress bar and one button per
 * action, then asks for the cover at the given width. The cover loads asynchronously: loadCover
 * asks the injected provider for a future, the future's done handler posts back to the view's
 * thread, and showCover puts the bitmap up only if that future is still the current one.
 * _coverDescriptor, _coverFuture and _coverBitmap describe the one cover request the view holds,
 * and clearCover cancels and releases them on a new request and on detach. onFinishInflate must
 * have run before bind, since bind uses the child views it looks up.
 */
package com.syrovia.wtonative.library;

import static com.syrovia.wtonative.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.NativeLibraryFragment.FolioAction;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.library.preview.PreviewDescriptor;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.LoadReason;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.Signal;

import java.util.List;

import javax.inject.Inject;

/**
 * One folio of the native library: its cover (through the FolioPreviewProvider), title, state,
 * download progress and a button for each action its state allows.
 */
public class CoverView extends LinearLayout {

    /**
     * Gets the folio and the action of the tapped button; one listener from bind serves every
     * button.
     */
    public interface ActionListener {
        void onAction(Folio folio, FolioAction action);
    }

    @Inject
    FolioPreviewProvider _previewProvider;

    private ImageView _cover;
    private TextView _title;
    private TextView _state;
    private ProgressBar _progress;
    private LinearLayout _actions;

    /**
     * The descriptor asked for last; an equal request is skipped, so rebinding the same folio at
     * the same width keeps the cover shown.
     */
    private PreviewDescriptor _coverDescriptor;
    /**
     * The only request whose result may be shown; showCover releases the bitmap of any other
     * future.
     */
    private RequestFuture _coverFuture;
    /**
     * The bitmap on screen, whose reference clearCover releases.
     */
    private RefCountedBitmap _coverBitmap;

    public CoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups need the inflated children, so they run here and not in the constructor.
        _cover = (ImageView) findViewById(R.id.cover_image);
        _title = (TextView) findViewById(R.id.cover_title);
        _state = (TextView) findViewById(R.id.cover_state);
        _progress = (ProgressBar) findViewById(R.id.cover_progress);
        _actions = (LinearLayout) findViewById(R.id.cover_actions);
    }

    /**
     * @param progress the download progress in percent, or -1 for none
     */
    public void bind(final Folio folio, String state, int progress, List<FolioAction> actions, int coverWidth,
            final ActionListener listener) {
        // With no magazine title the folio id is shown; with a title and no number, the title
        // alone; otherwise, e.g. "Monthly" and "12" give "Monthly 12".
        _title.setText(folio.getMagazineTitle() == null ? folio.getId()
                : folio.getFolioNumber() == null ? folio.getMagazineTitle()
                        : folio.getMagazineTitle() + " " + folio.getFolioNumber());
        _state.setText(state);
        // A negative progress hides the bar, and Math.max keeps the value at 0 or more, e.g. -1
        // sets 0 while hidden.
        _progress.setVisibility(progress < 0 ? View.GONE : View.VISIBLE);
        _progress.setProgress(Math.max(progress, 0));

        // Buttons from an earlier bind are dropped, so a reused view shows only this folio's
        // actions.
        _actions.removeAllViews();
        for (final FolioAction action : actions) {
            Button button = new Button(getContext());
            button.setText(action.labelId);
            button.setTag(action);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(folio, action);
                }
            });
            _actions.addView(button);
        }

        // The shown width matches the width in the descriptor, so the cover is requested at the
        // size it is drawn.
        _cover.getLayoutParams().width = coverWidth;
        loadCover(PreviewDescriptor.forFolio(folio, Orientation.PORTRAIT, coverWidth));
    }

    private void loadCover(PreviewDescriptor descriptor) {
        // After clearCover the stored descriptor is null, and equals with null is false, so the
        // next request goes ahead.
        if (descriptor.equals(_coverDescriptor)) {
            return;
        }
        // Cancels the old request and releases its bitmap first; the placeholder shows until the
        // new cover arrives.
        clearCover();
        _coverDescriptor = descriptor;
        final RequestFuture future = _previewProvider.getPreviewFuture(descriptor,
                new PreviewLoadPriority(LoadReason.DISPLAY, 0));
        // Stored before the handler is added and before submit, so showCover can compare against
        // it however soon the request finishes.
        _coverFuture = future;
        // The handler may run off the view's thread: cancelled requests are dropped there, and the
        // rest are posted, because showCover touches the ImageView.
        future.getDoneSignal().add(new Signal.Handler<RequestFuture>() {
            @Override
            public void onDispatch(RequestFuture payload) {
                if (future.isCancelled()) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        showCover(future);
                    }
                });
            }
        });
        // Submitted last, once the handler is in place to hear completion.
        _previewProvider.submit(future);
    }

    private void showCover(RequestFuture future) {
        RefCountedBitmap bitmap;
        try {
            // A failed load is logged and returns, leaving the placeholder.
            bitmap = future.get();
        } catch (Exception e) {
            DpsLog.w(PREVIEW_IMAGES, e, "No cover for %s", future.getDescriptor());
            return;
        }
        if (bitmap == null) {
            return;
        }
        // A future replaced since it was posted, by a rebind or a detach, gives its bitmap back at
        // once, so that reference is not held.
        if (future != _coverFuture) {
            bitmap.release();
            return;
        }
        _coverBitmap = bitmap;
        _cover.setImageBitmap(bitmap.getBitmap());
    }

    private void clearCover() {
        if (_coverFuture != null) {
            // cancel(false) does not interrupt a load already running; nulling the field makes a
            // late showCover for it release its bitmap.
            _coverFuture.cancel(false);
            _coverFuture = null;
        }
        _coverDescriptor = null;
        _cover.setImageResource(R.drawable.cover_placeholder);
        if (_coverBitmap != null) {
            _coverBitmap.release();
            _coverBitmap = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the request and releases the bitmap; a reattached view gets a cover again at its
        // next bind.
        clearCover();
        super.onDetachedFromWindow();
    }
}
