/*
 * Serves folio preview bitmaps by pairing each request future with one shared RequestFulfiller per
 * PreviewDescriptor, so concurrent requests for the same preview share one load. Each load goes
 * through the memory cache, the disk cache and the remote provider, limited by two prioritized
 * schedulers of two slots each. Callers build a RequestFuture with getPreviewFuture and pass it to
 * submit; the fulfiller completes it through setFinalResult. When a fulfiller finishes, its bitmap
 * is written to the memory or disk cache in the background if its folio is on that cache's list
 * and its width matches the configured width for its orientation. The synchronized setters hold
 * orientation, widths and folio lists, and restart the prefetchers whenever they change.
 */
package com.syrovia.wtonative.library.preview;

import static com.syrovia.wtonative.debug.log.DpsLogCategory.PREVIEW_IMAGES;

import android.os.Process;

import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.LoadReason;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator;
import com.syrovia.wtonative.library.preview.RequestFulfiller.Result;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.signal.SignalFactory.SignalImpl;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.concurrent.PrioritizedTaskScheduler;
import com.syrovia.wtonative.utils.concurrent.PrioritizedTaskScheduler.PreemptionOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import net.jcip.annotations.GuardedBy;

@Singleton
public class FolioPreviewProvider {
    /**
     * Used as the slot count of _remoteLoadScheduler in the constructor; the disk limit below
     * plays the same role for _diskLoadScheduler.
     */
    private static final int MAX_SIMULTANEOUS_REMOTE_LOADS = 2; // Only allow 2 downloads at a time
    private static final int MAX_SIMULTANEOUS_DISK_LOADS = 2; // Only allow 2 loads into memory from disk at a time

    /**
     * Current prefetcher per cache, null until a reset first meets the start conditions; a reset
     * cancels the old one and may leave the field pointing at it if the new conditions fail.
     */
    @GuardedBy("this")
    private PreviewPrefetcher _memoryCachePrefetcher;
    @GuardedBy("this")
    private PreviewPrefetcher _diskCachePrefetcher;
    /**
     * Null means no list was ever set, and the done handler then caches nothing for that cache;
     * stopCachingAndClearMemoryCache uses an empty list instead of null.
     */
    @GuardedBy("this")
    private List<Folio> _foliosToCacheInMemory = null;
    @GuardedBy("this")
    private List<Folio> _foliosToCacheOnDisk = null;
    /**
     * Zero means no width is set; the prefetcher guards need at least one of the two widths above
     * zero.
     */
    @GuardedBy("this")
    private int _portraitWidth = 0;
    @GuardedBy("this")
    private int _landscapeWidth = 0;
    /**
     * While null, neither prefetcher can start, whatever lists and widths are set.
     */
    @GuardedBy("this")
    private Orientation _highPriorityOrientation = null;

    /**
     * A FutureTask whose callable only returns a bitmap pushed in from outside; running it
     * completes the future, and done() then fires the done signal to listeners such as the
     * provider's cleanup handler.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap> {
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalImpl<RequestFuture> _doneSignal;
        private volatile RequestCallable _callable;

        RequestFuture(RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority,
                SignalFactory signalFactory) {
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }

        /**
         * Must be called at most once: _callable is cleared after the run, so a second call would
         * have nothing to store the bitmap in.
         */
        public void setFinalResult(RefCountedBitmap bitmap) {
            _callable.setFinalResult(bitmap);
            // Running the task here on the caller's thread makes get() return the bitmap just
            // stored.
            run();
            _callable = null;
        }

        public PreviewLoadPriority getPriority() {
            return _priority;
        }

        public PreviewDescriptor getDescriptor() {
            return _descriptor;
        }

        public Signal<RequestFuture> getDoneSignal() {
            return _doneSignal;
        }

        /**
         * FutureTask calls done() on normal completion, on failure and on cancellation, so a
         * cancel also reaches the done signal.
         */
        @Override
        protected void done() {
            super.done();
            _doneSignal.dispatch(this);
        }
    }

    /**
     * Runs once per fulfiller when it finishes. It detaches itself and drops the map entry. It
     * then writes a non-null bitmap to the caches whose lists include the folio.
     */
    private Signal.Handler<Result> _fulfillerDoneHandler = new Signal.Handler<Result>() {
        @Override
        public void onDispatch(Result fulfillerDonePayload) {
            RequestFulfiller fulfiller = fulfillerDonePayload.fulfiller;
            PreviewDescriptor descriptor = fulfiller.getDescriptor();
            RefCountedBitmap bitmap = fulfillerDonePayload.previewBitmap;

            fulfiller.getDoneSignal().remove(this);
            // The two-argument remove only deletes the entry if it still maps to this fulfiller,
            // so a newer fulfiller registered for the same descriptor is kept.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);
            if (bitmap != null) {
                // Holds this handler's own reference while deciding. Each cache write retains
                // again in cacheInBackgroundThread, so the release below only drops this one. If
                // both lists hold the folio, the count goes +1 here, +2 for the tasks, -1 here,
                // and each task releases when done.
                bitmap.retain();

                // Reads the widths and lists under the provider lock so they are consistent with
                // the synchronized setters.
                synchronized (FolioPreviewProvider.this) {
                    // Skips previews whose size is no longer configured. For example, if the
                    // portrait width changed from 768 to 1024 while a 768-wide load was in flight,
                    // that result is not cached.
                    if (descriptorMatchesCurrentConfiguration(descriptor)) {
                        if (_foliosToCacheInMemory != null
                                && _foliosToCacheInMemory.contains(descriptor.folio)) {
                            cacheInBackgroundThread(bitmap, descriptor, _memoryCache);
                        }
                        if (_foliosToCacheOnDisk != null
                                && _foliosToCacheOnDisk.contains(descriptor.folio)) {
                            cacheInBackgroundThread(bitmap, descriptor, _diskCache);
                        }
                    }
                }
                bitmap.release();
            }
        }
    };

    /**
     * Acts only on cancelled futures: it asks the fulfiller now mapped to the descriptor to drop
     * the future. If no fulfiller is mapped any more, there is nothing to undo.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>() {
        @Override
        public void onDispatch(RequestFuture future) {
            if (future.isCancelled()) {
                PreviewDescriptor descriptor = future.getDescriptor();
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(descriptor);

                if (fulfiller != null) {
                    fulfiller.removeRequestFuture(future);
                }
            }
        }
    };

    // Class Properties
    // -----------------------------------------------------------------------

    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();

    /**
     * Package-private and kept after construction; the factory is used again each time a
     * prefetcher is created.
     */
    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;

    // construction and initialization
    // ------------------------------------------------------

    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    /**
     * Both schedulers are shared by every fulfiller, so the two-slot limits apply across all
     * descriptors, not per request.
     */
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;

    /**
     * Creates the caches and remote provider once from the factory; both schedulers run their
     * tasks on the same injected executor.
     */
    @Inject
    FolioPreviewProvider(FolioPreviewProviderDependencyFactory dependencyFactory,
            SignalFactory signalFactory, BackgroundExecutor backgroundThreadExecutor) {
        _dependencyFactory = dependencyFactory;
        _signalFactory = signalFactory;
        _executor = backgroundThreadExecutor;
        _memoryCache = _dependencyFactory.createMemoryCache();
        _diskCache = _dependencyFactory.createDiskCache();
        _remoteProvider = _dependencyFactory.createRemotePreviewProvider();
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                MAX_SIMULTANEOUS_REMOTE_LOADS, PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor,
                MAX_SIMULTANEOUS_DISK_LOADS, PreemptionOptions.ALLOWED);
    }

    // Public Methods
    // -----------------------------------------------------------------------

    public RequestFuture getPreviewFuture(PreviewDescriptor descriptor,
            PreviewLoadPriority priority) {
        // Only builds the future, with its own callable and done signal; nothing loads until it is
        // passed to submit.
        return new RequestFuture(new RequestCallable(), descriptor, priority,
                _signalFactory);
    }

    public void submit(RequestFuture future) {
        // Attached before the future is registered, so a cancel at any time after submit reaches
        // the cleanup handler.
        future.getDoneSignal().add(_requestFutureCleanupHandler);

        PreviewDescriptor descriptor = future.getDescriptor();
        boolean futureAdded = false;
        RequestFulfiller fulfiller = null;

        // Retries until the future is attached to a fulfiller that is still running. Each pass
        // either reuses the mapped fulfiller or races to publish a new one.
        while (!futureAdded) {
            while (fulfiller == null) {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);

                if (fulfiller == null) {
                    // Built before knowing whether it will win the race; it is discarded below if
                    // another thread published first.
                    fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache,
                            _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler,
                            _signalFactory);
                    DpsLog.d(PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                            Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                    // The done handler is attached before publishing, so a fulfiller that finishes
                    // right after putIfAbsent still reports back.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    RequestFulfiller currentFulfiller = _descriptorToFulfillerMap
                            .putIfAbsent(descriptor, fulfiller);

                    // A non-null return means another thread's fulfiller won; this one is detached
                    // and dropped, and the inner loop picks up the winner on its next get.
                    if (currentFulfiller != null) {
                        DpsLog.d(PREVIEW_IMAGES,
                                "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                                Process.myTid(), descriptor,
                                System.identityHashCode(currentFulfiller));
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                } else {
                    DpsLog.d(PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                            Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                }
            }

            // addRequestFuture returning false means the fulfiller already finished. The loop then
            // starts over and finds either no entry, because the done handler removed it, or a
            // newer fulfiller.
            futureAdded = fulfiller.addRequestFuture(future);

            if (!futureAdded) {
                DpsLog.d(
                        PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
            } else {
                DpsLog.d(PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                        Process.myTid(), descriptor, System.identityHashCode(fulfiller));
            }
        }
    }

    // synchronized API
    // ------------------------------------------------------

    public synchronized void setHighPriorityPrefetchingOrientation(Orientation newOrientation) {
        // Restarts both prefetchers even when the orientation is unchanged.
        _highPriorityOrientation = newOrientation;

        resetBothPrefetchers();
    }

    public synchronized void setPortraitWidthToCache(int newWidth) {
        // Setting the same positive width does nothing, but zero always counts as a change. For
        // example, 768 then 768 does not reset, while 0 then 0 resets both prefetchers again.
        if (_portraitWidth == 0 || _portraitWidth != newWidth) {
            _portraitWidth = newWidth;
            resetBothPrefetchers();
        }
    }

    public synchronized void setLandscapeWidthToCache(int newWidth) {
        if (_landscapeWidth == 0 || _landscapeWidth != newWidth) {
            _landscapeWidth = newWidth;
            resetBothPrefetchers();
        }
    }

    public synchronized void setFoliosToCacheInMemory(List<Folio> folios) {
        // Collections.synchronizedList returns a view backed by the caller's list, so later
        // changes the caller makes show through here and in the done handler's contains checks.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);

        // Only the memory prefetcher restarts; the disk side is untouched.
        resetMemoryPrefetcher();
    }

    public synchronized void setFoliosToCacheOnDisk(List<Folio> folios) {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);

        resetDiskPrefetcher();
    }
    
    public synchronized void stopCachingAndClearMemoryCache() {
        // Only the memory list is emptied; the disk list stays, although both prefetchers are
        // cancelled.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }
        
        // This will basically remove all Folios not in list, which is all of them.
        try {
            // An interrupt during trimming is caught here, so the method returns normally.
            _memoryCache.trimCache(_foliosToCacheInMemory);
        } catch (InterruptedException ignored) {}
    }

    // private methods
    // ------------------------------------------------------

    private synchronized void resetMemoryPrefetcher() {
        // Cancels the old prefetcher first so two prefetchers never work on the memory cache
        // together.
        if (_memoryCachePrefetcher != null) {
            _memoryCachePrefetcher.cancel();
        }

        // Starts only with an orientation, a non-empty list and at least one positive width. For
        // example, three folios with portrait 768 and landscape 0 start it, while both widths at 0
        // do not.
        if (_highPriorityOrientation != null && _foliosToCacheInMemory != null
                && !_foliosToCacheInMemory.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            // The prefetcher receives this provider and the live synchronized list; its priorities
            // are tagged with the MEMORY_PRE_CACHE reason.
            _memoryCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_memoryCache, this,
                    new PreviewLoadPriorityGenerator(LoadReason.MEMORY_PRE_CACHE),
                    _portraitWidth, _landscapeWidth, _foliosToCacheInMemory,
                    _highPriorityOrientation);
            _memoryCachePrefetcher.start();
        }
    }

    private synchronized void resetDiskPrefetcher() {
        // Same cancel-then-maybe-restart pattern as the memory side, for the disk cache.
        if (_diskCachePrefetcher != null) {
            _diskCachePrefetcher.cancel();
        }

        if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null
                && !_foliosToCacheOnDisk.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0)) {
            // Priorities are tagged with DISK_PRE_CACHE, so the schedulers can rank these loads
            // apart from memory prefetches.
            _diskCachePrefetcher = _dependencyFactory.createPreviewPrefetcher(_diskCache, this,
                    new PreviewLoadPriorityGenerator(LoadReason.DISK_PRE_CACHE), _portraitWidth,
                    _landscapeWidth, _foliosToCacheOnDisk, _highPriorityOrientation);
            _diskCachePrefetcher.start();
        }
    }

    /**
     * Memory first, then disk; both calls happen under the same reentrant lock.
     */
    private synchronized void resetBothPrefetchers() {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }

    private synchronized boolean descriptorMatchesCurrentConfiguration(
            PreviewDescriptor descriptor) {
        // Height is ignored. A portrait descriptor 768 wide matches only when _portraitWidth is
        // 768, and any orientation other than PORTRAIT or LANDSCAPE never matches.
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
                || (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }

    private synchronized void cacheInBackgroundThread(final RefCountedBitmap bitmap,
            final PreviewDescriptor descriptor, final PreviewCache cache) {
        // Keeps the bitmap alive until the task ends. done() releases it whether the write
        // succeeded, threw or was cancelled, which balances this retain.
        bitmap.retain();

        _executor.execute(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                cache.cachePreview(bitmap, descriptor);

                return null;
            }
        }) {
            @Override
            protected void done() {
                bitmap.release();
            }
        });
    }

    /**
     * Returns whatever bitmap was set, or null if run first; the field is volatile so a value set
     * on one thread is seen by a call on another.
     */
    static class RequestCallable implements Callable<RefCountedBitmap> {
        private volatile RefCountedBitmap _refCountedBitmap = null;

        @Override
        public RefCountedBitmap call() throws Exception {
            return _refCountedBitmap;
        }

        public void setFinalResult(RefCountedBitmap refCountedBitmap) {
            _refCountedBitmap = refCountedBitmap;
        }
    }
}
