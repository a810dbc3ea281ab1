package com.syrovia.wtonative.library.preview;

import static com.syrovia.wtonative.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.signal.SignalFactory.SignalImpl;
import com.syrovia.wtonative.utils.concurrent.PrioritizedTaskScheduler;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches one preview for all the requests attached to it: from the memory cache, else from the
 * disk cache (through the disk scheduler), else from the remote provider (through the remote
 * scheduler). The work starts with the first request and runs at the most urgent priority of the
 * requests. The done signal dispatches once, before any request is refused, then each live request
 * gets the bitmap with a reference of its own. When every request is detached before the end, the
 * work is cancelled and the done signal carries no bitmap.
 */
public class RequestFulfiller {

    public static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private final SignalImpl<Result> _doneSignal;

    private final List<RequestFuture> _futures = new ArrayList<RequestFuture>();
    private boolean _started = false;
    private boolean _ending = false;
    private boolean _finished = false;
    private PreviewLoadPriority _priority = null;
    private PrioritizedTaskScheduler<PreviewLoadPriority>.ScheduledTask _task = null;

    public RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache,
            PreviewProvider remoteProvider, PrioritizedTaskScheduler<PreviewLoadPriority> diskLoadScheduler,
            PrioritizedTaskScheduler<PreviewLoadPriority> remoteLoadScheduler, SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskLoadScheduler = diskLoadScheduler;
        _remoteLoadScheduler = remoteLoadScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /**
     * False when this fulfiller has already finished and dispatched its done signal; the caller
     * then needs a new one.
     */
    public boolean addRequestFuture(RequestFuture future) {
        boolean start = false;
        PrioritizedTaskScheduler<PreviewLoadPriority>.ScheduledTask raise = null;
        synchronized (this) {
            if (_finished) {
                return false;
            }
            if (future.isCancelled()) {
                return true;
            }
            _futures.add(future);
            if (_priority == null || future.getPriority().compareTo(_priority) > 0) {
                _priority = future.getPriority();
                raise = _task;
            }
            if (!_started) {
                _started = true;
                start = true;
            }
        }
        if (raise != null) {
            raise.setPriority(future.getPriority());
        }
        if (start) {
            start();
        }
        return true;
    }

    public void removeRequestFuture(RequestFuture future) {
        PrioritizedTaskScheduler<PreviewLoadPriority>.ScheduledTask task;
        synchronized (this) {
            if (!_futures.remove(future) || _ending || !_futures.isEmpty()) {
                return;
            }
            _ending = true;
            _finished = true;
            task = _task;
            DpsLog.d(PREVIEW_IMAGES, "[Fulfiller] [%s] every request detached, cancelling", _descriptor);
            // Held until the signal is out, so a request that comes now is refused only after it.
            _doneSignal.dispatch(new Result(this, null));
        }
        if (task != null) {
            task.cancel();
        }
    }

    private void start() {
        RefCountedBitmap bitmap = null;
        try {
            bitmap = _memoryCache.getPreview(_descriptor);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (bitmap != null) {
            finish(bitmap);
            return;
        }
        schedule(_diskLoadScheduler, new PrioritizedTaskScheduler.Task() {
            @Override
            public void run() throws InterruptedException {
                RefCountedBitmap bitmap = _diskCache.getPreview(_descriptor);
                if (bitmap != null) {
                    finish(bitmap);
                } else {
                    schedule(_remoteLoadScheduler, _remoteLoad);
                }
            }
        });
    }

    private final PrioritizedTaskScheduler.Task _remoteLoad = new PrioritizedTaskScheduler.Task() {
        @Override
        public void run() throws InterruptedException {
            RefCountedBitmap bitmap = null;
            try {
                bitmap = _remoteProvider.getPreview(_descriptor);
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                DpsLog.w(PREVIEW_IMAGES, e, "[Fulfiller] [%s] download failed", _descriptor);
            }
            finish(bitmap);
        }
    };

    private synchronized void schedule(PrioritizedTaskScheduler<PreviewLoadPriority> scheduler,
            PrioritizedTaskScheduler.Task task) {
        if (!_finished) {
            _task = scheduler.schedule(_priority, task);
        }
    }

    private void finish(RefCountedBitmap bitmap) {
        synchronized (this) {
            if (_ending) {
                if (bitmap != null) {
                    bitmap.release();
                }
                return;
            }
            _ending = true;
        }
        // Out before requests are refused; one that comes while it runs is still delivered below.
        _doneSignal.dispatch(new Result(this, bitmap));
        List<RequestFuture> futures;
        synchronized (this) {
            _finished = true;
            futures = new ArrayList<RequestFuture>(_futures);
            _futures.clear();
        }
        for (RequestFuture future : futures) {
            if (bitmap != null) {
                bitmap.retain();
            }
            future.setFinalResult(bitmap);
            // A future cancelled in the meantime did not take its reference.
            if (bitmap != null && future.isCancelled()) {
                bitmap.release();
            }
        }
        if (bitmap != null) {
            bitmap.release();
        }
    }
}
