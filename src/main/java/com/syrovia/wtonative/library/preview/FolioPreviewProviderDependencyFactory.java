/*
 * Builds the collaborators FolioPreviewProvider needs: a memory cache, a disk cache stored in a
 * private app directory with a database record manager, a remote provider and prefetchers. Each is
 * handed the shared services this factory was built with. _helper arrives by field injection after
 * construction, so createDiskCache works only once injection has completed.
 */
package com.syrovia.wtonative.library.preview;

import android.content.Context;

import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.library.preview.DiskPreviewCache.RecordManager;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.PreviewLoadPriorityGenerator;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {
    /**
     * Passed to Context.getDir together with MODE_PRIVATE to name the disk cache directory.
     */
    private static final String DISK_CACHE_DIRECTORY_NAME = "FolioPreviewProviderCache";

    // Class Properties
    // -----------------------------------------------------------------------

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    /**
     * Set after the constructor by the injector; createDiskCache reads it when building the record
     * manager.
     */
    @Inject ApplicationOpenHelper _helper;

    // construction and initialization
    // ------------------------------------------------------

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory,
            BackgroundExecutor executor, FileUtils fileUtils, BitmapFactory bitmapFactory,
            StreamFactory streamFactory, DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    // Public Methods
    // -----------------------------------------------------------------------

    private static File getCacheDirectory() {
        // getDir creates the directory if it is missing.
        return MainApplication.getAppContext().getDir(DISK_CACHE_DIRECTORY_NAME, Context.MODE_PRIVATE);
    }

    public PreviewCache createDiskCache() {
        // Each call builds a new disk cache with its own RecordManager; FolioPreviewProvider calls
        // it once, in its constructor.
        return new DiskPreviewCache(getCacheDirectory(), new RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
    }

    public PreviewCache createMemoryCache() {
        // Each call returns a new, separate memory cache.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider() {
        // The remote provider downloads through the distribution service and decodes with the
        // shared bitmap factory.
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    public PreviewPrefetcher createPreviewPrefetcher(PreviewCache cache,
            FolioPreviewProvider previewProvider,
            PreviewLoadPriorityGenerator priorityGenerator, int portraitWidth, int landscapeWidth,
            List<Folio> folios, Orientation orientation) {
        // The caller supplies the cache, widths, folios and orientation; this factory adds its own
        // signal factory and executor.
        return new PreviewPrefetcher(cache, previewProvider, priorityGenerator, portraitWidth,
                landscapeWidth, folios, orientation, _signalFactory, _executor);
    }
}
