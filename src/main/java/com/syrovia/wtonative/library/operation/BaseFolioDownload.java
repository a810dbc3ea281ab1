package com.syrovia.wtonative.library.operation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.syrovia.wtonative.LibraryActivity;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.R;
import com.syrovia.wtonative.ViewerException;
import com.syrovia.wtonative.ViewerExceptionCode;
import com.syrovia.wtonative.analytics.TrackerService;
import com.syrovia.wtonative.configuration.SettingsService;
import com.syrovia.wtonative.debug.log.DpsLog;
import com.syrovia.wtonative.debug.log.DpsLogCategory;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.distribution.EntitlementVerificationResponse;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.instantviewing.ContentProviderLocationReponse;
import com.syrovia.wtonative.instantviewing.InstantDownloadUtils;
import com.syrovia.wtonative.instantviewing.InstantViewingUtils;
import com.syrovia.wtonative.library.operation.exceptions.FolioDownloadException;
import com.syrovia.wtonative.library.operation.exceptions.ManifestRetrievalFailedException;
import com.syrovia.wtonative.library.operation.exceptions.MetadataRetrievalFailedException;
import com.syrovia.wtonative.library.operation.exceptions.NetworkUnavailableException;
import com.syrovia.wtonative.library.operation.exceptions.OperationException;
import com.syrovia.wtonative.library.operation.exceptions.SectionDownloadException;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider;
import com.syrovia.wtonative.model.Article;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Section;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.persistence.Persistable;
import com.syrovia.wtonative.persistence.PersistenceManager;
import com.syrovia.wtonative.persistence.PostConstruct;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.collection.SignalingArrayList;
import com.syrovia.wtonative.utils.AlertUtils;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.NetworkUtils;
import com.syrovia.wtonative.utils.NotificationHelper;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Abstract class that downloads an entire {@link com.syrovia.wtonative.model.Folio} by managing
 * its association {@link com.syrovia.wtonative.model.Section}s.
 *
 * @see BaseSectionDownload
 *
 */
@ThreadSafe
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress>
        implements PostConstruct, Persistable {

    /**
     * Column names for the persisted fields. FOLIO is also the foreign key column that points at
     * the Folio row.
     */
    public static final String FOLIO = "folioId";
    public static final String SERIALIZED_PERSISTENCE_DATA = "serializedPersistenceData";

    /**
     * As a foreign field, only the folio's id is stored and loaded back, which is why _getFolio
     * queries the full Folio again on first use after loading.
     */
    @DatabaseField(columnName = FOLIO, foreign = true)
    @GuardedBy("this")
    private Folio _folio;

    /**
     * Set on the first call of loadSerializedPersistenceData, so the serialized queues are decoded
     * at most once per instance.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

    // Persistance
    private static final int NUM_SIMULTANEOUS_SECTION_DOWNLOADS = 1;
    /**
     * Base64 text holding the section queue and then the active sections, in that order. It is
     * written by persist and read lazily by loadSerializedPersistenceData.
     */
    @DatabaseField(columnName = SERIALIZED_PERSISTENCE_DATA)
    protected String _serializedPersistenceData;
    /** Queue of {@link Section}s that have yet to begin download */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /** Collection of {@link Section}s that are in the middle of downloading */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(NUM_SIMULTANEOUS_SECTION_DOWNLOADS);
    /**
     * False after loading from the database, so the first _getFolio call replaces the id-only
     * folio with the full row. setFolio sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /** The last recorded progress for all active operations */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress =
            new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();

    /** The exception (if any) that is thrown while the folio is downloading */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    /** The object on which we will block to wait for additional work to be done */
    private final Object _workLock = new Object();
    /** Set under _workLock by each wake-up, so one that comes before the wait is not lost */
    private boolean _wakeUpPending = false;
    /** The object we lock on while writing this FolioDownload to the database */
    private final Object _persistenceLock = new Object();
    /** Have we previously been unpersisted? */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * Set only by preDownloadExtra and cleared by resume. While it is false, doWork keeps running
     * preDownload before it hands out any sections.
     */
    protected boolean _preDownloadComplete = false;
    /** The Wifi lock that can be acquired when downloading */
    private WifiManager.WifiLock _wifiLock = null;

    /** A lock object that is used to synchronize the exception handling */
    private final Object _exceptionLock = new Object();

    // Injected data
    @Inject static PersistenceManager _persistenceManager;
    /**
     * These fields are filled by the members injector after construction, so none of them can be
     * used from the constructor.
     */
    @Inject DownloadManager _downloadManager;
    @Inject @GuardedBy("this") DistributionService _distributionService;
    @Inject @GuardedBy("this") OperationFactory _operationFactory;
    @Inject NotificationHelper _notificationHelper;
    @Inject BitmapFactory _bitmapFactory;
    @Inject TrackerService _trackerService;
    @Inject BackgroundExecutor _executor;
    @Inject NetworkUtils _networkUtils;
    @Inject PersistenceUtils _persistenceUtils;
    @Inject AlertUtils _alertUtils;
    @Inject FileUtils _fileUtils;
    @Inject InstantViewingUtils _instantViewingUtils;
    @Inject SettingsService _settingsService;
    @Inject InstantDownloadUtils _instantDownloadUtils;
    @Inject FolioPreviewProvider _folioPreviewProvider;

    /** The {@link EntitlementVerificationResponse} that confirms that this folio can be viewed by the current user */
    protected EntitlementVerificationResponse _er;

    /**
     * Folio downloads can be cancelled, paused and report byte progress.
     */
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }

    /**
     * Resets the folio and completes this operation if it was cancelled
     * @see com.syrovia.wtonative.persistence.PostConstruct#postConstruct()
     */
    @Override
    public void postConstruct() {
        // Runs after this object is restored. A download that was stored as CANCELLED is reset and
        // completed on the background executor instead of being resumed.
        super.postConstruct();
        // if this was cancelled, we need to reset the folio
        if (this.getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    _getFolio().reset(BaseFolioDownload.this._key);
                    try {
                        // Passing true makes triggerCompletion delete this row whatever the
                        // failure state.
                        BaseFolioDownload.this.triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });

        }
    }

    /**
     * Marking the folio as loaded keeps _getFolio from replacing this instance with a database
     * copy. The folio also becomes the owner of this operation.
     */
    public void setFolio(Folio folio) {
        this._folio = folio;
        _haveLoadedFolio.set(true);
        this.setOwner(folio);
    }

    /* (non-Javadoc)
     * @see com.syrovia.wtonative.library.operation.Operation#getProgress()
     */
    @Override
    public FolioDownloadProgress getProgress() {
        // Progress is built lazily under _progressLock, so concurrent callers never each build and
        // set their own.
        synchronized (this._progressLock) {
            if (super.getProgress() == null) {
                this.resetProgress();
            }
            return super.getProgress();
        }
    }

    /* (non-Javadoc)
     * @see com.syrovia.wtonative.library.operation.Operation#doWork()
     */
    @Override
    public void doWork() throws Throwable {
        // Order matters: preconditions, then persist, then a loop that runs until preDownload is
        // complete and both the queue and the active sections are empty. The thread sleeps on
        // _workLock between passes.
        try {
            _downloadManager.monitor(this);
            synchronized (_isFailureTerminalLock) {
                // Each run starts with a non-terminal failure flag, so a flag from an earlier run
                // does not carry into this one.
                this._isFailureTerminal = false;
            }

            // Check that we are online
            if (!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }

            // check that the folio was set
            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }
            // ensure that this viewer can view this folio
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED, "Attempting to downlaod a " + this._getFolio() + " that is newer (V" + _getFolio().getTargetViewerVersion() + ") " + "than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports.");
            }

            // acquire the wifi lock for the duration of the download
            acquireWifiLock();

            // persist
            this.persist();

            this.checkForInterruption(false);

            // record the version that is being installed
            _getFolio().setInstalledVersion(this._key, _getFolio().getCurrentServerVersion());

            // Start time for the total-time log line written after postDownload.
            long start = System.currentTimeMillis();

            // initialize the section queue if necessary
            if (_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // Only a fresh start fills the queue from the folio. Queues restored from
                // serialized data or kept across a resume are left as they are, so no section is
                // queued twice.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }

            boolean instantViewingChecked = false;
            // The loop continues while preDownload is pending or any section is queued or active.
            while (_preDownloadComplete == false || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                this.preDownloadIfNecessary();

                // This runs at most once per doWork call and only after preDownload. Every branch,
                // including an IOException, marks the check as done, so the manifest is never
                // requested again in the same run.
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !instantViewingChecked) {
                    SignalingArrayList<Article> articles = _folio.getArticles();
                    if (articles.size() > 0) {
                        Article article = articles.get(0);
                        if (article != null) {
                            String articleId = article.getServerId();
                            String articleVersion = String.valueOf(article.getCurrentServerVersion());
                            if (articleId != null) {
                                try {
                                    // Only the first article's manifest decides whether the whole
                                    // folio is marked instant viewable.
                                    ContentProviderLocationReponse resp = _instantViewingUtils.downloadManifest(articleId, articleVersion, null);
                                    _folio.setInstantViewable(_key, resp.getInstantViewable());
                                    instantViewingChecked = true;
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                    instantViewingChecked = true;
                                }
                            }
                            else {
                                instantViewingChecked = true;
                            }
                         } else {
                             instantViewingChecked = true;
                        }
                     } else {
                           instantViewingChecked = true;
                     }
                }

                // we want to avoid exiting out of this loop when we are paused
                // so if interrupted, simply keep trying
                if (_preDownloadComplete) {
                    try {
                        this.processQueue();
                    }
                    catch (PausedException e) {
                        // do nothing
                    }
                }
                // The thread waits only when preDownload was paused or a section is still running.
                // Otherwise the loop goes straight back to the queue. doMoreWork (after a section
                // is done or on resume) and cancel wake it.
                if (_preDownloadComplete == false || _getActiveSections().isEmpty() == false) {
                    synchronized (_workLock) {
                        if (!_wakeUpPending) {
                            _workLock.wait();
                        }
                        _wakeUpPending = false;
                    }
                }
                // After waking, a cancel or pause is picked up first. Then any section failure
                // recorded by _doneHandler is rethrown.
                this.checkForInterruption();
                this.checkForFailure();
            }
            // Instant viewable folios also fetch every article on its own before the download is
            // reported complete.
            if (_folio.isInstantViewable()) {
                backgroundDownloadFolio(_getFolio());
            }
            this.postDownload();
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(), System.currentTimeMillis() - start);
        }
        catch (Throwable e) {
            // Only ViewerExceptions mark this as FAILED and may show an alert. Every throwable is
            // rethrown, and the finally block releases the Wi-Fi lock on every path.
            handleDownloadException(e);
            // show any user facing error and then re-throw the exception
            throw e;
        }
        finally {
            // make sure to release the wifi lock
            releaseWifiLock();
        }
    }

    /**
     * Downloads each article that is not yet installed, then gives each failed article one retry.
     * Progress starts from the bytes the section download already counted.
     */
    protected void backgroundDownloadFolio(Folio folio) throws Throwable {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.", folio.getId());
        if (!folio.getArticles().isEmpty()) {
            ArrayDeque<Article> failure = new ArrayDeque<Article>();
            ArrayDeque<Article> pending = new ArrayDeque<Article>();

            pending.addAll(folio.getArticles());

            // initialize the progress bar
            _instantDownloadUtils.initBackgroundDownload(this.getProgress().getBytesDownloaded());
            // While this handler is registered, instant download progress is mirrored into this
            // operation's progress.
            _instantDownloadUtils.getProgressSignal().add(backgroundDownloaderHandler);

            Article article = pending.poll();
            long alreadyDownloaded = 0;
            while (article != null) {
                checkForInterruption();
                if (!article.isInstalled()) {
                    if (!_instantDownloadUtils.backgroundDownloadArticle(folio, article)) {
                        failure.add(article);
                    }
                    else {
                        article.setInstalled(this._key, true);
                        article.persist();
                    }
                }
                else {
                    // Installed articles raise the baseline instead of being downloaded. For
                    // example, installed articles of 100 and 50 bytes reset the baseline to 100
                    // and then to 150.
                    alreadyDownloaded += article.getDownloadSize();
                    _instantDownloadUtils.resetProgress(alreadyDownloaded);
                }
                article = pending.poll();
            }

            // retry each failed article once more before giving up
            int count = failure.size();
            Article retryArticle = failure.poll();
            while (retryArticle != null) {
                checkForInterruption();
                // count starts at the number of first-pass failures, and each retry uses one. For
                // example, with 3 failures A, B and C, where B fails again: B is re-added, and
                // after C the count is 0. Polling B then throws. If every retry succeeds, the
                // queue empties and the loop ends without throwing.
                if (count > 0) {
                    count--;
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.", retryArticle.getServerId());

                    if (!retryArticle.isInstalled()) {
                        if (!_instantDownloadUtils.backgroundDownloadArticle(folio, retryArticle)) {
                            failure.add(retryArticle);
                        }
                        else {
                            retryArticle.setInstalled(this._key, true);
                            retryArticle.persist();
                        }
                    }
                }
                else {
                    throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                            "Articles failed to download.");
                }

                retryArticle = failure.poll();
            }

            _instantDownloadUtils.getProgressSignal().remove(backgroundDownloaderHandler);

        }

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }

    /**
     * Runs {@link #preDownload()} unless it has already completed, ignoring pauses.
     */
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException,
            SectionDownloadException, InterruptedException, IOException {
        // A pause during preDownload is swallowed so doWork waits instead of failing.
        // _preDownloadComplete stays false, so preDownload runs again from the start on the next
        // pass.
        if (!_preDownloadComplete) {
            try {
                this.preDownload();
            }
            catch (PausedException e) {
                // do nothing
            }
        }
    }

    /**
     * Marks this download as failed on a {@link ViewerException} and shows its user facing message, if any.
     */
    private void handleDownloadException(Throwable e) {
        // Other throwables do not change the state here. They are only rethrown by doWork.
        if (e instanceof ViewerException) {
            this.setState(OperationState.FAILED);
            final ViewerException viewerException = (ViewerException) e;
            if (viewerException.getUserFacingErrorMessage() != null) {
                // Alert problems are swallowed, so they never replace the exception that doWork
                // rethrows.
                try {
                    // The library must be in front and allow native alerts. This is checked again
                    // on the UI thread, because the front activity can change before the runnable
                    // runs.
                    Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity
                            && !((LibraryActivity) activity).shouldDisableNativeAlert()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String message = viewerException.getUserFacingErrorMessage();
                                try {
                                    AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
                                    if (builder != null) {
                                        builder.setMessage(message);
                                        builder.setNegativeButton(R.string.ok, null);
                                        AlertDialog dialog = builder.create();
                                        // only show the alert if the library is still in front
                                        if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                            dialog.show();
                                        }
                                    }
                                }
                                catch (Throwable ignored) {
                                    // do nothing
                                }
                            }
                        });
                    }
                }
                catch (Throwable ignored) {
                    // do nothing
                }
            }
        }
    }

    /**
     * Handler for the background instant viewing download.
     */
    private Signal.Handler<InstantDownloadUtils> backgroundDownloaderHandler = new Signal.Handler<InstantDownloadUtils>() {

        // Downloaded, extracted and validated bytes are all set to the same instant download
        // total. The update is applied only while ACTIVE, so a paused or cancelled download keeps
        // its last shown progress.
        @Override
        public synchronized void onDispatch(final InstantDownloadUtils instantDownloadUtils) {
            FolioDownloadProgress progress = getProgress();
            long totalBytes = progress.getTotalBytes();
            long bytesDownloaded = instantDownloadUtils.getBytesDownloaded();
            DpsLog.d(DpsLogCategory.INSTANTVIEWING,"** backgroundDownloadFolioProgress: updating progress bar, bytesDownloaded = " + Long.toString(bytesDownloaded) + " of " + Long.toString(totalBytes));
            progress = progress.cloneForUpdate(totalBytes, null,
                    bytesDownloaded,
                    bytesDownloaded,
                    bytesDownloaded, FolioDownloadProgress.State.DOWNLOADING);

            if (OperationState.ACTIVE.equals(getState())) {
               updateProgress(progress);
            }
        }
    };

    /**
     * Downloads/extracts a section, as well as any metadata (if necessary)
     * @param section
     */
    protected abstract void downloadSection(Section section);

    /**
     * @param section
     * @return <code>true</code> if the given {@link Section} should be downloaded,
     * <code>false</code> otherwise
     */
    protected abstract boolean shouldDownloadSection(Section section);

    /**
     * Event handler for the progress of the active {@link BaseSectionDownload}s
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler =
            new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

        // Each section report adds only its change since that section's previous report. For
        // example, a previous report of 100 bytes and a current one of 300 add 200 to the folio
        // total. The first report uses 0 as its previous value. The handler is synchronized, so
        // two reports cannot apply the same change twice.
        @Override
        public synchronized void onDispatch(final Operation<BaseSectionDownload.Progress> operation) {
            BaseSectionDownload.Progress prevProgress = _operationProgress.get(operation);
            long prevBytesDownloaded = prevProgress == null ? 0L : prevProgress.getBytesDownloaded();
            long prevBytesExtracted = prevProgress == null ? 0L : prevProgress.getBytesExtracted();
            long prevBytesValidated = prevProgress == null ? 0L : prevProgress.getBytesValidated();

            long currBytesDownloaded = operation.getProgress().getBytesDownloaded();
            long currBytesExtracted = operation.getProgress().getBytesExtracted();
            long currBytesValidated = operation.getProgress().getBytesValidated();

            long deltaBytesDownloaded = currBytesDownloaded - prevBytesDownloaded;
            long deltaBytesExtracted = currBytesExtracted - prevBytesExtracted;
            long deltaBytesValidated = currBytesValidated - prevBytesValidated;

            long totalBytesDownloaded = getProgress().getBytesDownloaded() + deltaBytesDownloaded;
            long totalBytesExtracted = getProgress().getBytesExtracted() + deltaBytesExtracted;
            long totalBytesValidated = getProgress().getBytesValidated() + deltaBytesValidated;

            // only update those values that changed
            FolioDownloadProgress progress = getProgress().cloneForUpdate(null, null,
                    totalBytesDownloaded,
                    totalBytesExtracted,
                    totalBytesValidated,
                    null);

            // The baseline is stored after the change is computed, so the next report is measured
            // from this one.
            _operationProgress.put(operation, operation.getProgress());

            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(progress);
            }
        }
    };

    /**
     * Signal that is dispatched once a {@link Section} is done
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler =
            new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {

        // The section's throwable is stored under _exceptionLock. checkForFailure reads it on the
        // doWork thread.
        @Override
        public void onDispatch(final Operation<BaseSectionDownload.Progress> operation) {
            synchronized (_exceptionLock) {
                if (operation.getThrowable() != null) {
                    _executionException = operation.getThrowable();
                }
            }

            // the handlers need to be removed
            operation.getWorkDoneSignal().remove(_doneHandler);
            operation.getProgressSignal().remove(_progressHandler);

            // if this had a terminal failure
            // or if there was no failure, remove the section
            if (operation.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload)operation).getSection());
                _operationProgress.remove(operation);
                // add any failed sectionds back to the queue
                if (_executionException != null) {
                    _getSectionQueue().add((Section)operation.getOwner());
                }
            }

            // Subclass hook, run before the doWork thread is woken.
            onSectionDownloadDone(operation);

            // this one is done, let's do more work
            doMoreWork();
        }
    };

    /**
     * Handles anything that needs to be done after a section download operation is done
     * @param operation
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);

    /* (non-Javadoc)
     * @see com.syrovia.wtonative.library.operation.Operation#cancel()
     */
    @Override
    public boolean cancel() {
        // Child operations are cancelled, and the doWork thread is woken so its interruption check
        // sees the cancel, even if it was waiting while paused.
        final boolean cancelled = super.cancel();
        if (cancelled) {
            // cancel all the active sections
            for (Section section : this._getActiveSections()) {
                Operation<?> op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.cancel();
                }
            }

            // the thread may be paused, so we wake it up to attempt to do more work
            synchronized (_workLock) {
                _wakeUpPending = true;
                _workLock.notifyAll();
            }
            trackCancel();
        }
        return cancelled;
    }

    /**
     * @see com.syrovia.wtonative.library.operation.Operation#suspend()
     */
    @Override
    public boolean suspend() {
        // Only the child operations are suspended. The doWork thread is not woken.
        boolean suspended = super.suspend();
        if (suspended) {
            // suspend the active sections
            for (Section section : this._getActiveSections()) {
                Operation<?> op = section.getCurrentStateChangingOperation();

                if (op != null) {
                    op.suspend();
                }
            }
        }
        return suspended;
    }

    /**
     * When pausing the download operation, we just need to pause each active {@link Section} download.
     * The {@link #processQueue()} will handle the rest.
     *
     * @see com.syrovia.wtonative.library.operation.Operation#pause()
     */
    @Override
    public boolean pause() {
        // checkForFailure pauses with _executionException set, so failures are not tracked as
        // pauses. Tracking happens before super.pause, even if the pause does not succeed.
        boolean paused = false;
        // only track the pause when it was not caused by a failure
        if (_executionException == null) {
            this.trackPaused();
        }
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", this.getId(), _getActiveSections().size());
            for (Section section : _getActiveSections()) {
                Operation<?> op = section.getCurrentStateChangingOperation();
                if (op != null) {
                    op.pause();
                }
            }
            // The paused queues are saved so the download can continue after a restart.
            this.persistIfStarted();
            paused = true;
        }
        return paused;
    }

    /**
     * When resuming the download operation, we just need to resume each active {@link Section} download
     *
     * @see com.syrovia.wtonative.library.operation.Operation#resume()
     */
    @Override
    public boolean resume() {
        // These fields are cleared before super.resume, even if it fails. This makes quota,
        // entitlement, manifest and metadata run again, and stops checkForFailure from rethrowing
        // the old section failure.
        boolean resumed = false;
        // we need to reset some fields
        _preDownloadComplete = false;
        _executionException = null;

        // only resume if it was previously paused
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", this.getId(), _getActiveSections().size());
            // QUOTA_PENDING is shown until preDownload moves the state to QUOTA.
            this.updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            this.persistIfStarted();
            // Wakes the doWork thread that is waiting on _workLock.
            this.doMoreWork();
            resumed = true;
        }
        return resumed;
    }

    /**
     * Attempts to add a {@link Section} to the downloading queue
     * @param section - The section to add to the downlaoding queue
     * @return <code>true</code> if the section was successfully added, <code>false</code> otherwise
     */
    public boolean addSection(Section section) {
        // The section must belong to this folio and must still need downloading.
        // PriorityBlockingQueue accepts duplicates, so added is true whenever both checks pass.
        boolean added = false;
        // before we add the section, let's verif that it's specified by this folio
        if (_getFolio().getSections().values().contains(section)) {
            // and also that this section needs to be downloaded
            if (shouldDownloadSection(section)) {
                synchronized (_getSectionQueue()) {
                    // Queue order follows Section's natural ordering, not the order sections were
                    // added in.
                    added = _getSectionQueue().add(section);
                    // requested bytes will change, we need to update this
                    updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                    persistIfStarted();
                }
            }
        }
        return added;
    }
    /**
     * Attempts to remove a {@link Section} from the downloading queue
     * @param section - The section to remove from the downlaoding queue
     * @return <code>true</code> if the section was successfully removed, <code>false</code> otherwise
     */
    public boolean removeSection(Section section) {
        boolean removed = false;
        // before we remove the section, let's verif that it's specified by this folio
        if (!_getFolio().getSections().values().contains(section)) {
            return removed;
        } else {
            synchronized (_getSectionQueue()) {
                removed  = _getSectionQueue().remove(section);
                if (removed) {
                    updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() - section.getDownloadSize());
                }
                persistIfStarted();
            }
        }
        return removed;
    }

    /**
     * Before persisting this FolioDownload, be sure that we serialize and persist our queues.
     *
     * @see com.syrovia.wtonative.persistence.Persistable#persist()
     */
    @Override
    public void persist() throws SQLException {
        // After unpersist this does nothing, so a late persist cannot recreate the deleted row.
        if (!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", this.getId(), this._folio);
            // Index 0 is the queue and index 1 the active sections. loadSerializedPersistenceData
            // reads them back in the same order.
            List<Collection<?>> toPersist = new ArrayList<Collection<?>>(2);

            // add sections to the list
            toPersist.add(0, _getSectionQueue());
            toPersist.add(1, _getActiveSections());

            try {
                // If serialization fails, the previous serialized value is kept and the row is
                // still written.
                _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(toPersist);
            }
            catch (IOException e) {
                // try to persist the state without the collections
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", this);
            }

            // _persistenceLock keeps createOrUpdate and delete from running at the same time.
            synchronized (_persistenceLock) {
                // The unchecked cast requires each subclass to use its own type as T.
                this.getInternalDao().createOrUpdate((T)this);
            }
        }
    }

    /**
     * @see com.syrovia.wtonative.persistence.Persistable#unpersist()
     */
    @Override
    public void unpersist() throws SQLException {
        // getAndSet makes the delete happen at most once and blocks all later persist calls.
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                this.getInternalDao().delete((T)this);
            }
        }
    }

    /**
     * @return the {@link Folio} that we use for the download
     */
    public Folio getFolio() {
        return _getFolio();
    }
    /**
     * @return the {@link Folio} that we use for the download
     */
    protected Folio _getFolio() {
        // On the first call after loading, _folio holds only its id, so the full row is queried.
        // If the query fails, the flag is already set and the query is not retried.
        if (!_haveLoadedFolio.getAndSet(true)) {
            try {
                setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s",
                    _folio.getLocalStorageId());
            }
        }

        return _folio;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void cleanUp() {
        // The queues are saved before the folio is reset.
        try {
            this.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        // reset the folio, and store it so that its parts are not installed after a restart either
        _getFolio().reset(_key);
        try {
            _getFolio().persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to store the reset %s", _getFolio());
        }
    }

    @Override
    protected void triggerCompletion(boolean ignorePermfail) throws OperationException {
        // The row is deleted unless the operation failed with a non-terminal failure. That case
        // keeps the row so the download can continue later.
        super.triggerCompletion(ignorePermfail);
        // now we simply unpersist this object
        if (ignorePermfail || this.getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                this.unpersist();
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        // Use these accessors instead of the fields, so the restored queues are loaded before
        // first use.
        this.loadSerializedPersistenceData();
        return _sectionQueue;
    }
    @SuppressWarnings("unchecked")
    protected Collection<Section> _getActiveSections() {
        this.loadSerializedPersistenceData();
        return _activeSections;
    }

    private void loadSerializedPersistenceData() {
        // see if we can read from the serialized data
        if (!_haveLoadedQueues.getAndSet(true)) {
            try {
                // A null or empty string means there is nothing to restore.
                if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                    byte[] serializedData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(serializedData));

                    Queryable<Section> queryable = new Queryable<Section>() {
                        @Override
                        public Section queryForId(String id) throws SQLException {
                            return Section.getDao().queryForId(id);
                        }
                    };

                    // The read order must match the write order in persist: queue first, then
                    // active sections.
                    _persistenceUtils.readPersistedObjectCollection(ois, _sectionQueue, queryable);
                    _persistenceUtils.readPersistedObjectCollection(ois, _activeSections, queryable);

                    ois.close();
                }
            }
            catch (IOException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            }
            catch (SQLException e) {
                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
            }
        }
    }

    /**
     * Acquire a WifiLock for this download
     */
    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        // A new full-mode lock is created on each call, tagged with the download log category
        // name. doWork releases it in its finally block.
        Context context = MainApplication.getAppContext();
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if (_wifiLock.isHeld() == false) {
                    _wifiLock.acquire();
                }
            }
        }
    }
    /**
     * Release the WifiLock that this download is holding
     */
    private void releaseWifiLock() {
        // Release is called only on a held lock, because releasing a lock that is not held throws.
        if (_wifiLock != null && _wifiLock.isHeld()) {
            _wifiLock.release();
        }
    }

    /**
     * Sets up data that has to be downloaded before this download can continue downloading the folio.
     */
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, Operation.PausedException, InterruptedException, IOException {
        // Interruption checks sit between the server calls, so a pause leaves early. The whole
        // sequence then reruns from quota on the next pass.
        this.checkForInterruption(true);
        // first, check if the app can download a folio
        this.updateProgressState(FolioDownloadProgress.State.QUOTA);
        if (!_distributionService.verifyDownloadAllowed()) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
        }

        this.checkForInterruption(true);

        this.updateProgressState(FolioDownloadProgress.State.ENTITLEMENT);

        // next, verify entitlement
        _er = _distributionService.verifyEntitlement(this._getFolio());
        // Without an entitlement response the download fails. postDownload later needs its nonce.
        if (_er == null) {
            throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
        }

        // set some of the required information from the entitlement descriptor
        _getFolio().updateWith(this._key, _er.folioDescriptor);

        //check if the folio format version is parsable
        if(_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
            throw new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED,  "Attempting to downlaod a "+ _folio + "which format version (" + _folio.getFormatVersion() + ") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
        }
        // make sure that we have access to the SD card
        String state = Environment.getExternalStorageState();
        // Content is written to external storage, so it must be mounted and its directory must
        // resolve.
        if (!state.equals(Environment.MEDIA_MOUNTED)) {
            throw new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
        }
        else if(MainApplication.getAppContext().getExternalFilesDir(null) == null) {
            // make sure Android filesystem is good
            throw new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
        }

        // if the temp directory is on a different partition than the application directory we need to check separately
        StatFs localStatFs = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
        StatFs tempStatFs = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());
        // Equal free block counts are taken to mean one partition, which must hold the download
        // size and the uncompressed size together. For example, 1000 blocks of 4096 bytes give
        // 4,096,000 bytes, which must cover 1,000,000 + 3,000,000. The long casts keep blocks
        // times block size from overflowing int.
        if ( localStatFs.getAvailableBlocks() == tempStatFs.getAvailableBlocks() ) {
            // check that enough space is available
            if ( ( (long) localStatFs.getAvailableBlocks()) * ((long) localStatFs.getBlockSize())
                    < _getFolio().getDownloadSize()
                            + _getFolio().calculateUncompressedSize() ) {
                throw new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download "+this._getFolio());
            }
        } else {
            // On separate partitions, the temp side needs the download size and the local side
            // needs the uncompressed size.
            long temporaryAvailable = ( (long) tempStatFs.getAvailableBlocks())
                    * ((long) tempStatFs.getBlockSize());
            long localAvailable = ( (long) localStatFs.getAvailableBlocks())
                    * ((long) localStatFs.getBlockSize());
            if ( (temporaryAvailable < _getFolio().getDownloadSize() ) ||
                 (localAvailable < _getFolio().calculateUncompressedSize() ) ) {
                throw new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + this._getFolio());
            }
        }
        // update the downloadsize metadata
        long totalReqeustedBytes = 0;
        // The requested total from the queue is applied only if none is set yet, because
        // addSection may already have set it. A null argument to cloneForUpdate leaves that value
        // unchanged.
        for (Section section : _getSectionQueue()) {
            totalReqeustedBytes += section.getDownloadSize();
        }

        this.updateProgress(getProgress().cloneForUpdate(_getFolio().getDownloadSize(), getProgress().getTotalRequestedBytes() > 0 ? null : totalReqeustedBytes,
                null, null, null, FolioDownloadProgress.State.METADATA));

        this.checkForInterruption(true);

        // Tracked only once quota, entitlement and space checks have passed.
        this.trackStartResume();

        this.retrieveManifest();

        this.checkForInterruption(true);

        // now we need to download the metadata
        this.retrieveMetadata();

        // A failure to save the folio is only logged. The download continues.
        try {
            // persist the changed folio to the database
            _getFolio().persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
        }
        // An override must still end by setting _preDownloadComplete. Otherwise doWork runs
        // preDownload again on every pass.
        this.preDownloadExtra();
    }

    /**
     * Allows subclasses to do any extra required work during preDownload
     */
    protected void preDownloadExtra() {
        this.updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }

    /**
     * Both thrown failures and a null descriptor are tracked as failures before they propagate. A
     * null descriptor is reported as UNKNOWN_ERROR.
     */
    private void retrieveManifest() throws ManifestRetrievalFailedException {
        //gather the manifest
        FolioDescriptor manifestDescriptor;
        try {
            manifestDescriptor = _distributionService.retrieveManifest(_folio);
        }
        catch (ManifestRetrievalFailedException e) {
            this.trackFailure(e);
            throw e;
        }
        catch (IllegalArgumentException e) {
            this.trackFailure(e);
            throw e;
        }
        if (manifestDescriptor == null) {
            ManifestRetrievalFailedException e = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            this.trackFailure(e);
            throw e;
        }
        // update the folio using the information from the manifest
        _getFolio().updateWith(_key, manifestDescriptor);
    }

    /**
     * Follows the same rules as retrieveManifest: every failure is tracked and then thrown, and a
     * null descriptor becomes UNKNOWN_ERROR.
     */
    private void retrieveMetadata() throws MetadataRetrievalFailedException {
        //gather the metadata
        FolioDescriptor metaDataDescriptor;
        try {
            metaDataDescriptor = _distributionService.retrieveMetadata(_folio);
        }
        catch (MetadataRetrievalFailedException e) {
            this.trackFailure(e);
            throw e;
        }
        catch (IllegalArgumentException e) {
            this.trackFailure(e);
            throw e;
        }
        if (metaDataDescriptor == null) {
            MetadataRetrievalFailedException e = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
            this.trackFailure(e);
            throw e;
        }
        // update the folio using the information from the metadata
        _getFolio().updateWith(_key, metaDataDescriptor);
    }

    /**
     * Now that the download is complete we need to let the server know that it's done,
     * and also mark this folio as installed.
     */
    protected void postDownload() throws FolioDownloadException {
        this.updateProgressState(FolioDownloadProgress.State.NONCE);

        // Uses the nonce from the entitlement response that preDownload stored. If the server
        // rejects it, the folio is not marked installed or viewable.
        if (!_distributionService.sendDownloadComplete(this._getFolio(), this._er.downloadCompleteNonce)) {
            throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED, "Failed to send download complete");
        }

        this.updateProgressState(FolioDownloadProgress.State.COMPLETED);

        this.trackComplete();

        // also mark that this folio will be able to be viewed
        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
        // and store it, so that it is still installed after a restart
        try {
            _getFolio().persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to store the installed %s", _getFolio());
        }
    }

    /**
     * This method will handle passing out the next {@link Section} in the queue to get downloaded.
     * It will only add 1 more {@link Section} each time so that we never donwload more than
     * {@link #NUM_SIMULTANEOUS_SECTION_DOWNLOADS} {@link Section}s at once.
     *
     * @throws InterruptedException If we were interrupted while checking for
     * {@link #checkForInterruption(boolean)} above while downloading is paused
     */
    private void processQueue() throws InterruptedException {
        // The block synchronized on this covers handing sections out. The persist at the end runs
        // outside it.
        this.checkForInterruption(true);
        synchronized (this) {
            // first do the active sections that already exist
            if (!_getActiveSections().isEmpty()) {
                for (Section section : _getActiveSections()) {
                    Operation<?> op = section.getCurrentStateChangingOperation();
                    // An inactive existing operation gets its handlers reattached and is resumed.
                    // In every other case downloadSection is called for the section again.
                    if (op != null && op.isActive() == false) {
                        watchOperation(section);
                        op.resume();
                    }
                    else {
                        downloadSection(section);
                    }
                }
            }
            // now we add the first sections until the limit is reached
            while (_getActiveSections().size() < NUM_SIMULTANEOUS_SECTION_DOWNLOADS) {
                // check if there is anything to set up
                Section section = null;
                synchronized (_getSectionQueue()) {
                    // poll rather than peek, so that the same section is never handed to
                    // downloadSection twice while a previous call is still in progress
                    section = _getSectionQueue().poll();
                }

                // break when there's nothing left to add
                if (section == null) {
                    break;
                }
                else if(!shouldDownloadSection(section)) {
                    // A section that no longer needs downloading is dropped from the queue without
                    // being re-added.
                    continue;
                }
                else {
                    // The active collection is bounded by NUM_SIMULTANEOUS_SECTION_DOWNLOADS, and
                    // add throws when it is full. The loop condition keeps it below that bound.
                    _getActiveSections().add(section);

                    Operation<?> op = section.getCurrentStateChangingOperation();
                    if (op != null) {
                        watchOperation(section);
                        op.resume();
                    }
                    else {
                        downloadSection(section);
                    }
                }
            }
        }
        // let's just try to persist this queue to the database before we do any more work
        try {
            this.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", this);
        }

    }

    /**
     * Attaches handlers to the section's operation to follow its progress and completion
     */
    protected void watchOperation(Section section) {
        Operation<?> op = section.getCurrentStateChangingOperation();
        // Only BaseSectionDownload operations get the progress and done handlers.
        if (op instanceof BaseSectionDownload) {
            BaseSectionDownload sectionDownload = ((BaseSectionDownload)op);
            sectionDownload.getProgressSignal().add(_progressHandler);
            sectionDownload.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * Does more work by reviving the FolioDownload thread.
     */
    private void doMoreWork() {
        // Only the doWork thread waits on _workLock, so a single notify is enough.
        synchronized (_workLock) {
            _wakeUpPending = true;
            _workLock.notify();
        }
    }

    /**
     * Updates the byte counts of this download from the given progress.
     * @param progress
     */
    private void updateDownloadProgress(DownloadProgress progress) {
        synchronized (_progressLock) {
            this.updateProgress(this.getProgress().cloneForUpdate(progress.getTotalBytes(), null,
                    progress.getBytesDownloaded(),
                    progress.getBytesExtracted(),
                    progress.getBytesValidated(),
                    null));
        }
    }

    /**
     * Sets the internal state for this download.
     * @param state
     */
    protected void updateProgressState(FolioDownloadProgress.State state) {
        synchronized (_progressLock) {
            this.updateProgress(this.getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }

    /**
     * Updates the requested number of bytes
     * @param requestedBytes
     */
    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized (_progressLock) {
            this.updateProgress(this.getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }

    /**
     * Checks to see if the current download has failed.
     * @throws Throwable the exception that a section download failed with
     */
    private void checkForFailure() throws Throwable {
        // A FAILED state seen while this thread is still looping is treated as illegal.
        if (this.getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }
        synchronized (_exceptionLock) {
            // A recoverable section failure pauses the whole folio download, including its
            // sections, and is rethrown out of doWork. resume clears it.
            if (_executionException != null) {
                // let's pause all downloads
                this.pause();
                this.trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Resets the state of the {@link FolioDownloadProgress} object
     */
    private void resetProgress() {
        // The baseline is the bytes of active section operations plus the sizes of installed
        // sections. For example, one active operation at 200 bytes and installed sections of 500
        // and 300 give 1000. Seeding _operationProgress makes later deltas start from these
        // values.
        FolioDownloadProgress progress = new FolioDownloadProgress(_getFolio().getDownloadSize());

        long bytesDownloaded = 0;
        // continue each active download
        for (Section section : _getActiveSections()) {
            // The folio is associated before the section's operation is read.
            section.associateFolio(_getFolio());

            if (section.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload op = (BaseSectionDownload)section.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress sp = op.getProgress();
                bytesDownloaded += sp.getBytesDownloaded();
                _operationProgress.put(op, sp);
            }
        }

        for (Section section : _getFolio().getSections().values()) {
            if (section.isInstalled()) {
                bytesDownloaded += section.getDownloadSize();
            }
        }

        // restore the bytes downloaded
        progress.setBytesDownloaded(bytesDownloaded);
        this.setProgress(progress);
    }

    /**
     * If this operation has been started and is being managed by the {@link DownloadManager}
     * the this will save any state that was previously cached
     */
    protected void persistIfStarted() {
        // Before start, this object is not yet being tracked, so nothing is saved.
        if (_started.get()) {
            try {
                this.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }
    /**
     * @return an instance of {@link Dao} for this object type
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    /**
     * Returns a string to be shown in the notification bar
     * @return
     */
    public String getFolioName() {
       // Formatted as "title: productId: issueId".
       return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

    /**
     * Log the event that the download has been paused due to a conflict between two downloads
     */
    protected abstract void trackPausedByAnotherDownload();
    /**
     * Log the event that the download has been paused
     */
    protected abstract void trackPaused();
    /**
     * Log the event that the file has started or resumed downloading
     */
    protected abstract void trackStartResume();
    /**
     * Log the event that the file has failed tracking some recoverable error
     */
    protected abstract void trackRecoverableError(Throwable t);
    /**
     * Log the event that the file has completed
     */
    protected abstract void trackComplete();
    /**
     * Log the event that the file has been cancelled
     */
    protected abstract void trackCancel();

    /**
     * Log the event that the file has been failed tracking some terminal error
     */
    protected abstract void trackFailure(Throwable t);
}
