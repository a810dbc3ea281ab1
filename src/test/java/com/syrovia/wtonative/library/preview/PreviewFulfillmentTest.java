package com.syrovia.wtonative.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.LoadReason;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * FolioPreviewProvider and its caches, with a remote provider that waits for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PreviewFulfillmentTest {
    private final ObjectGraph _graph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
    private final CountDownLatch _remoteGate = new CountDownLatch(1);
    private final AtomicInteger _remoteCalls = new AtomicInteger();
    private final CountDownLatch _remoteInterrupted = new CountDownLatch(1);

    @After
    public void closeDatabase() {
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
    }

    static Folio folio(String id) {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = id;
        descriptor.currentServerVersion = 1;
        return new Folio(descriptor);
    }

    static RefCountedBitmap bitmap() {
        return new RefCountedBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
    }

    private FolioPreviewProvider provider() {
        FolioPreviewProviderDependencyFactory factory = new FolioPreviewProviderDependencyFactory(
                _graph.get(SignalFactory.class), _graph.get(BackgroundExecutor.class), _graph.get(FileUtils.class),
                _graph.get(BitmapFactory.class), _graph.get(StreamFactory.class), _graph.get(DistributionService.class)) {
            @Override
            public PreviewCache createDiskCache() {
                return new MemoryPreviewCache();
            }

            @Override
            public PreviewProvider createRemotePreviewProvider() {
                return new PreviewProvider() {
                    @Override
                    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
                        _remoteCalls.incrementAndGet();
                        try {
                            _remoteGate.await();
                        } catch (InterruptedException e) {
                            _remoteInterrupted.countDown();
                            throw e;
                        }
                        return bitmap();
                    }
                };
            }
        };
        return new FolioPreviewProvider(factory, _graph.get(SignalFactory.class), _graph.get(BackgroundExecutor.class));
    }

    private static RequestFuture request(FolioPreviewProvider provider, PreviewDescriptor descriptor) {
        RequestFuture future = provider.getPreviewFuture(descriptor, new PreviewLoadPriority(LoadReason.DISPLAY, 0));
        provider.submit(future);
        return future;
    }

    @Test
    public void requestsForOnePreviewShareOneFulfillerAndACancelledOneIsDetached() throws Exception {
        FolioPreviewProvider provider = provider();
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio("f1"), Orientation.PORTRAIT, 200);
        RequestFuture first = request(provider, descriptor);
        RequestFuture second = request(provider, PreviewDescriptor.forFolio(folio("f1"), Orientation.PORTRAIT, 200));
        RequestFuture third = request(provider, descriptor);
        third.cancel(false);

        _remoteGate.countDown();
        RefCountedBitmap bitmap = first.get(5, TimeUnit.SECONDS);
        assertSame(bitmap, second.get(5, TimeUnit.SECONDS));
        assertEquals(1, _remoteCalls.get());
        assertTrue(third.isCancelled());
        // Each delivered future holds its own reference; the fulfiller let go of its own.
        assertEquals(2, bitmap.getRefCount());
    }

    @Test
    public void cancellingTheOnlyRequestStopsTheDownload() throws Exception {
        FolioPreviewProvider provider = provider();
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio("f2"), Orientation.PORTRAIT, 200);
        RequestFuture future = request(provider, descriptor);
        Thread.sleep(200);
        future.cancel(false);
        assertTrue(_remoteInterrupted.await(5, TimeUnit.SECONDS));
        try {
            future.get();
        } catch (CancellationException expected) {
            // A later request starts over with a new fulfiller.
            request(provider, descriptor);
            Thread.sleep(200);
            assertEquals(2, _remoteCalls.get());
            return;
        }
        throw new AssertionError("The cancelled future delivered");
    }

    @Test
    public void memoryHitNeedsNoDownload() throws Exception {
        FolioPreviewProvider provider = provider();
        Folio folio = folio("f3");
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio, Orientation.PORTRAIT, 200);
        provider.setFoliosToCacheInMemory(new java.util.ArrayList<Folio>(java.util.Collections.singletonList(folio)));
        provider.setPortraitWidthToCache(200);
        RequestFuture future = request(provider, descriptor);
        _remoteGate.countDown();
        RefCountedBitmap fetched = future.get(5, TimeUnit.SECONDS);
        // The finished preview matches the configured width and its folio is listed: it is cached.
        Thread.sleep(300);

        assertSame(fetched, request(provider, descriptor).get(5, TimeUnit.SECONDS));
        assertEquals(1, _remoteCalls.get());
    }

    @Test
    public void newVersionReplacesTheDiskRecord() throws Exception {
        ApplicationOpenHelper helper = _graph.get(ApplicationOpenHelper.class);
        File directory = RuntimeEnvironment.getApplication().getDir("previews-test", 0);
        DiskPreviewCache cache = new DiskPreviewCache(directory, new DiskPreviewCache.RecordManager(helper),
                new FileUtils(), new StreamFactory(), _graph.get(BitmapFactory.class), _graph.get(BackgroundExecutor.class));
        Folio folio = folio("f4");
        PreviewDescriptor v1 = new PreviewDescriptor(folio, Orientation.LANDSCAPE, 300, 0, 1);
        PreviewDescriptor v2 = new PreviewDescriptor(folio, Orientation.LANDSCAPE, 300, 0, 2);
        cache.cachePreview(bitmap(), v1);
        File v1File = helper.getDao(FolioPreviewRecord.class).queryForAll().get(0).cachedImageFile;
        cache.cachePreview(bitmap(), v2);

        List<FolioPreviewRecord> records = helper.getDao(FolioPreviewRecord.class).queryForAll();
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).version);
        assertNull(cache.getPreview(v1));
        assertNotNull(cache.getPreview(v2));
        Thread.sleep(200);
        assertFalse(v1File.exists());
    }
}
