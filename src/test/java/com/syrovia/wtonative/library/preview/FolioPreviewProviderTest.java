/*
 * Tests FolioPreviewProvider's request futures, the sharing and cancelling of downloads, and
 * caching, plus DiskPreviewCache's versioned records. Most tests use providerWithWaitingDownloads.
 * Its remote provider blocks on _remoteGate, counts calls in _remoteCalls and counts down
 * _remoteInterrupted when interrupted, so a test can hold a download in flight and then release or
 * cancel it. One test uses the app's own provider with the sample server, then initialises the
 * application again to show a disk hit. tearDown stops any server and releases the ORMLite helper
 * and DAO cache, so the next test opens the database afresh.
 */
package com.syrovia.wtonative.library.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.syrovia.wtonative.MainApplication;
import com.syrovia.wtonative.NativeLibraryTest;
import com.syrovia.wtonative.distribution.DistributionService;
import com.syrovia.wtonative.image.BitmapFactory;
import com.syrovia.wtonative.image.RefCountedBitmap;
import com.syrovia.wtonative.library.preview.FolioPreviewProvider.RequestFuture;
import com.syrovia.wtonative.library.preview.PreviewLoadPriority.LoadReason;
import com.syrovia.wtonative.model.Folio;
import com.syrovia.wtonative.model.Orientation;
import com.syrovia.wtonative.model.vo.FolioDescriptor;
import com.syrovia.wtonative.persistence.ApplicationOpenHelper;
import com.syrovia.wtonative.signal.Signal;
import com.syrovia.wtonative.signal.SignalFactory;
import com.syrovia.wtonative.utils.FileUtils;
import com.syrovia.wtonative.utils.concurrent.BackgroundExecutor;
import com.syrovia.wtonative.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FolioPreviewProviderTest {
    /**
     * One gate serves every download. A single count-down releases all waiting calls and every
     * later one.
     */
    private final CountDownLatch _remoteGate = new CountDownLatch(1);
    /**
     * Counts calls to the remote provider, including calls still blocked on the gate.
     */
    private final AtomicInteger _remoteCalls = new AtomicInteger();
    /**
     * Counted down when a waiting download is interrupted, which proves that cancelling stopped
     * the fulfiller.
     */
    private final CountDownLatch _remoteInterrupted = new CountDownLatch(1);
    private StubServer _server;

    @After
    public void tearDown() {
        if (_server != null) {
            _server.stop();
        }
        // Drops the open database helper and cached DAOs so that no test reuses another's.
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
    }

    private static ObjectGraph graph() {
        return MainApplication.getApplication().getApplicationGraph();
    }

    private static Folio folio(String id) {
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = id;
        descriptor.currentServerVersion = 1;
        return new Folio(descriptor);
    }

    private static RefCountedBitmap bitmap() {
        // Each call makes a new 20x30 bitmap, so assertSame checks that a single instance was
        // really shared.
        return new RefCountedBitmap(Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888));
    }

    private static RequestFuture request(FolioPreviewProvider provider, PreviewDescriptor descriptor) {
        // Every request uses DISPLAY priority 0. submit is a separate step after the future is
        // obtained.
        RequestFuture future = provider.getPreviewFuture(descriptor, new PreviewLoadPriority(LoadReason.DISPLAY, 0));
        provider.submit(future);
        return future;
    }

    /** A provider whose disk cache stays empty and whose downloads wait for the test. */
    private FolioPreviewProvider providerWithWaitingDownloads() {
        ObjectGraph g = graph();
        return new FolioPreviewProvider(new FolioPreviewProviderDependencyFactory(g.get(SignalFactory.class),
                g.get(BackgroundExecutor.class), g.get(FileUtils.class), g.get(BitmapFactory.class),
                g.get(StreamFactory.class), g.get(DistributionService.class)) {
            @Override
            public PreviewCache createDiskCache() {
                // An in-memory cache takes the disk cache's place, so these providers leave no
                // database records.
                return new MemoryPreviewCache();
            }

            @Override
            public PreviewProvider createRemotePreviewProvider() {
                return new PreviewProvider() {
                    @Override
                    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
                        // Counted before waiting, so a call blocked on the gate already shows up
                        // in the count.
                        _remoteCalls.incrementAndGet();
                        try {
                            _remoteGate.await();
                        } catch (InterruptedException e) {
                            _remoteInterrupted.countDown();
                            // Rethrown after counting so the provider still sees the interruption.
                            throw e;
                        }
                        return bitmap();
                    }
                };
            }
        }, g.get(SignalFactory.class), g.get(BackgroundExecutor.class));
    }

    @Test
    public void downloadIsCachedThenFoundInMemoryAndOnDiskAfterANewStart() throws Exception {
        _server = StubServer.start(new File("stubs/folios"), 0);
        NativeLibraryTest.pointConfigurationAt("http://127.0.0.1:" + _server.getPort() + "/config");
        Folio folio = folio("spring");
        FolioPreviewProvider provider = graph().get(FolioPreviewProvider.class);
        // The portrait width matches the descriptor's width of 120, and the folio is listed for
        // both memory and disk caching.
        provider.setPortraitWidthToCache(120);
        provider.setFoliosToCacheInMemory(new ArrayList<Folio>(Arrays.asList(folio)));
        provider.setFoliosToCacheOnDisk(new ArrayList<Folio>(Arrays.asList(folio)));
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio, Orientation.PORTRAIT, 120);

        RefCountedBitmap downloaded = request(provider, descriptor).get(10, TimeUnit.SECONDS);
        assertNotNull(downloaded);
        Dao<FolioPreviewRecord, Integer> dao = graph().get(ApplicationOpenHelper.class).getDao(FolioPreviewRecord.class);
        // The disk record may appear after the download returns. This polls up to 50 times at 100
        // ms, about five seconds, until the table has a row.
        for (int i = 0; i < 50 && dao.countOf() == 0; i++) {
            Thread.sleep(100);
        }
        // The same instance comes back, so the second request was answered from memory without a
        // new download.
        assertSame(downloaded, request(provider, descriptor).get(10, TimeUnit.SECONDS));
        FolioPreviewRecord record = dao.queryForAll().get(0);
        assertEquals("spring", record.folioId);
        assertTrue(record.cachedImageFile.exists());

        // A new start with no server: only the disk cache can answer.
        _server.stop();
        _server = null;
        // Releasing the helper and DAO cache, then calling MainApplication's private init by
        // reflection, builds a new graph the way a fresh start does.
        OpenHelperManager.releaseHelper();
        DaoManager.clearCache();
        Method init = MainApplication.class.getDeclaredMethod("init");
        init.setAccessible(true);
        init.invoke(MainApplication.getApplication());
        // Configuration now points where no server runs, so a preview can only come from the disk
        // cache.
        NativeLibraryTest.pointConfigurationAt("http://127.0.0.1:1/config");
        assertNotNull(request(graph().get(FolioPreviewProvider.class), descriptor).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void requestsForOnePreviewShareOneDownload() throws Exception {
        FolioPreviewProvider provider = providerWithWaitingDownloads();
        RequestFuture first = request(provider, PreviewDescriptor.forFolio(folio("f1"), Orientation.PORTRAIT, 200));
        RequestFuture second = request(provider, PreviewDescriptor.forFolio(folio("f1"), Orientation.PORTRAIT, 200));
        RequestFuture cancelled = request(provider, PreviewDescriptor.forFolio(folio("f1"), Orientation.PORTRAIT, 200));
        // Cancelled before the gate opens, so it should get nothing and hold no reference.
        cancelled.cancel(false);

        _remoteGate.countDown();
        RefCountedBitmap bitmap = first.get(5, TimeUnit.SECONDS);
        assertSame(bitmap, second.get(5, TimeUnit.SECONDS));
        // Three requests for one preview led to a single remote call.
        assertEquals(1, _remoteCalls.get());
        // Each delivered request holds a reference; the fulfiller, once it has finished, and the
        // cancelled one hold none.
        for (int i = 0; i < 100 && bitmap.getRefCount() != 2; i++) {
            Thread.sleep(10);
        }
        // A count of two means the first and second requests hold a reference each.
        assertEquals(2, bitmap.getRefCount());
    }

    @Test
    public void aRequestMadeWhileItsFulfillerFinishesReturnsAndGetsItsPreview() throws Exception {
        final FolioPreviewProvider provider = providerWithWaitingDownloads();
        final PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio("f3"), Orientation.PORTRAIT, 200);
        // A one-element array carries the future out of the inner thread.
        final RequestFuture[] again = new RequestFuture[1];
        final CountDownLatch submitted = new CountDownLatch(1);
        RequestFuture first = request(provider, descriptor);
        // The done handler fires while the first request's fulfiller is finishing. From another
        // thread, it submits a new request for the same descriptor.
        first.getDoneSignal().add(new Signal.Handler<RequestFuture>() {
            @Override
            public void onDispatch(RequestFuture future) {
                Thread other = new Thread() {
                    @Override
                    public void run() {
                        again[0] = request(provider, descriptor);
                        submitted.countDown();
                    }
                };
                // A daemon thread cannot keep the test JVM alive if it gets stuck.
                other.setDaemon(true);
                other.start();
                try {
                    // Keeping the handler here until the other thread's submit has returned places
                    // that request inside the fulfiller's finishing step.
                    submitted.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
        });

        _remoteGate.countDown();
        assertNotNull(first.get(5, TimeUnit.SECONDS));
        assertTrue(submitted.await(5, TimeUnit.SECONDS));
        assertNotNull(again[0].get(5, TimeUnit.SECONDS));
        // A request made after everything has settled also gets a preview.
        assertNotNull(request(provider, descriptor).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancellingTheOnlyRequestDetachesItAndStopsTheDownload() throws Exception {
        FolioPreviewProvider provider = providerWithWaitingDownloads();
        PreviewDescriptor descriptor = PreviewDescriptor.forFolio(folio("f2"), Orientation.PORTRAIT, 200);
        RequestFuture future = request(provider, descriptor);
        // Gives the fulfiller time to reach the gate before the cancel.
        Thread.sleep(200);
        future.cancel(false);
        // Cancelling the only request must interrupt the blocked download.
        assertTrue(_remoteInterrupted.await(5, TimeUnit.SECONDS));

        // A later request starts over with a new fulfiller.
        request(provider, descriptor);
        Thread.sleep(200);
        // The second request caused a new remote call, giving two in total.
        assertEquals(2, _remoteCalls.get());
    }

    @Test
    public void newVersionReplacesTheDiskRecord() throws Exception {
        ApplicationOpenHelper helper = graph().get(ApplicationOpenHelper.class);
        // Builds a DiskPreviewCache directly on the app's "previews" directory, with records kept
        // through the app's database helper.
        DiskPreviewCache cache = new DiskPreviewCache(MainApplication.getAppContext().getDir("previews", 0),
                new DiskPreviewCache.RecordManager(helper), new FileUtils(), new StreamFactory(),
                graph().get(BitmapFactory.class), graph().get(BackgroundExecutor.class));
        // Both descriptors share folio, orientation and width, and differ only in the last
        // argument, which the record check below reads as the version.
        PreviewDescriptor v1 = new PreviewDescriptor(folio("f4"), Orientation.LANDSCAPE, 300, 0, 1);
        PreviewDescriptor v2 = new PreviewDescriptor(folio("f4"), Orientation.LANDSCAPE, 300, 0, 2);
        cache.cachePreview(bitmap(), v1);
        // The first version's image file is kept so its removal can be checked later.
        File v1File = helper.getDao(FolioPreviewRecord.class).queryForAll().get(0).cachedImageFile;
        cache.cachePreview(bitmap(), v2);

        List<FolioPreviewRecord> records = helper.getDao(FolioPreviewRecord.class).queryForAll();
        // Caching the second version replaced the record rather than adding one.
        assertEquals(1, records.size());
        assertEquals(2, records.get(0).version);
        // A lookup for the old version misses, while the new one is found.
        assertNull(cache.getPreview(v1));
        assertNotNull(cache.getPreview(v2));
        // The wait lets the old image file's removal finish before the check.
        Thread.sleep(200);
        assertFalse(v1File.exists());
    }
}
