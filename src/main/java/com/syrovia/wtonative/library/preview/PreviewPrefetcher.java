/*
 * Warms one cache with the previews of a folio list on the background executor. start posts
 * prefetch, which copies the list, trims the cache to it, then makes two passes, the high priority
 * orientation first, requesting each preview the cache lacks with ever lower priorities from the
 * generator. Each request is recorded so cancel can stop it; the done handler only logs failures
 * and releases what is delivered. The cancelled flag and the request list are guarded by this
 * object's lock and checked before each request is recorded.
 */
package com.syrovia.wtonative.library.preview;

import static com.syrovia.wtonative.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills one cache with the previews of a folio list: first drops the previews of folios no longer
 * in the list, then requests each missing preview through the FolioPreviewProvider, the high
 * priority orientation first and the folios in list order, with falling priorities. The provider
 * writes the results into the cache.
 */
public class PreviewPrefetcher {
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final PreviewLoadPriorityGenerator _priorityGenerator;
    private final int _portraitWidth;
    private final int _landscapeWidth;
    private final List<Folio> _folios;
    private final Orientation _highPriorityOrientation;
    private final BackgroundExecutor _executor;

    /**
     * Requests recorded and not yet cancelled; guarded by this object's lock together with
     * _cancelled.
     */
    private final List<RequestFuture> _futures = new ArrayList<RequestFuture>();
    private boolean _cancelled = false;

    /**
     * The prefetcher only warms the cache, so it lets go of each delivered bitmap at once.
     */
    private final Signal.Handler<RequestFuture> _futureDoneHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(RequestFuture future) {
            // Cancelled requests are skipped without calling get.
            if (future.isCancelled()) {
                return;
            }
            try {
                RefCountedBitmap bitmap = future.get();
                if (bitmap != null) {
                    bitmap.release();
                }
            } catch (Exception e) {
                // A failed request is only logged; the other folios' requests go on.
                DpsLog.w(PREVIEW_IMAGES, e, "[Prefetcher] %s failed", future.getDescriptor());
            }
        }
    };

    public PreviewPrefetcher(PreviewCache cache, FolioPreviewProvider previewProvider,
            PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> folios, Orientation highPriorityOrientation, SignalFactory signalFactory,
            BackgroundExecutor executor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _priorityGenerator = priorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _folios = folios;
        _highPriorityOrientation = highPriorityOrientation;
        _executor = executor;
    }

    /**
     * Returns at once; the trimming and requests run on the executor, so cancel may come before,
     * during or after them.
     */
    public void start() {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                prefetch();
            }
        });
    }

    /**
     * Stops the requests not yet done. Calling it again does nothing more.
     */
    public void cancel() {
        List<RequestFuture> futures;
        synchronized (this) {
            _cancelled = true;
            // The list is copied and cleared under the lock and the futures are cancelled outside
            // it, so a second call finds nothing left to cancel.
            futures = new ArrayList<RequestFuture>(_futures);
            _futures.clear();
        }
        for (RequestFuture future : futures) {
            future.cancel(false);
        }
    }

    private void prefetch() {
        List<Folio> folios;
        // The caller's list is copied under its own lock, so later changes to it do not affect
        // this run.
        synchronized (_folios) {
            folios = new ArrayList<Folio>(_folios);
        }
        try {
            _cache.trimCache(folios);
        } catch (InterruptedException e) {
            // An interrupt during trimming ends the prefetch with nothing requested.
            return;
        }
        // Any orientation other than PORTRAIT counts as the landscape one, so with LANDSCAPE first
        // the second pass is PORTRAIT.
        Orientation other = _highPriorityOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        for (Orientation orientation : new Orientation[] { _highPriorityOrientation, other }) {
            int width = orientation == Orientation.PORTRAIT ? _portraitWidth : _landscapeWidth;
            // A width of zero or less switches that orientation off; for example a landscape width
            // of 0 prefetches portrait only.
            if (width <= 0) {
                continue;
            }
            for (Folio folio : folios) {
                // The descriptor carries the folio's current server version and height 0, so a
                // cached preview of an older version does not count as present.
                PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio, orientation, width);
                if (_cache.hasPreview(descriptor)) {
                    continue;
                }
                // Each next() is less urgent than the one before, so earlier folios, and the first
                // orientation, run first.
                RequestFuture future = _previewProvider.getPreviewFuture(descriptor, _priorityGenerator.next());
                synchronized (this) {
                    // Checked after the request is made, so a cancel during the loop stops it
                    // before this request is recorded or submitted.
                    if (_cancelled) {
                        return;
                    }
                    _futures.add(future);
                }
                // The handler is attached before submit, so it is in place by the time the request
                // can run.
                future.getDoneSignal().add(_futureDoneHandler);
                _previewProvider.submit(future);
            }
        }
    }
}
